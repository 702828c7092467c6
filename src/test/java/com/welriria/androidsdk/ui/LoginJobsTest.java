package com.welriria.androidsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.hw.and.zgjden.EngineHost;
import com.hw.and.zgjden.R;
import com.welriria.androidsdk.util.HttpTool;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.androidsdk.util.ViewUtil;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/**
	 * The cookie field is exactly 32 lowercase hex digits.
	 */
	private static final String COOKIE_RESULT = "loginResult:[0-9a-f]{32}:login";

	private EngineHost host;

	@Before
	public void setUp() throws Exception {
		// A zero balance, as no login path spends points.
		host = new EngineHost(0, 0).initialized();
	}

	@After
	public void tearDown() {
		host.server.stop();
	}

	private String register(String username, String password) throws Exception {
		// The reply's second colon field is the new user id, as the binding test reads it.
		return HttpTool.getRequestInfo(IapUtils.BASE_URL + "sdk.reg.php", Arrays.asList(
				new BasicNameValuePair("username", username), new BasicNameValuePair("password", password)), 1);
	}

	private void type(Activity screen, int id, String text) {
		EditText edit = (EditText) screen.findViewById(id);
		shadowOf(screen).setCurrentFocus(edit);
		edit.setText(text);
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** The welcome screen as ViewUtil.login opens it with no user saved. */
	private LoginWelcomeActivity welcome() {
		// With no saved user, login opens the welcome screen; the last argument is echoed in
		// loginResult.
		host.main.login("1", 0, "login");
		return host.open(LoginWelcomeActivity.class);
	}

	private String quickLogin() {
		// A welcome screen is built directly rather than through login, so each call is one more
		// quick login.
		click(Robolectric.buildActivity(LoginWelcomeActivity.class).setup().get(), R.id.quick_login_button);
		return host.awaitSent("loginResult");
	}

	@Test
	public void initializeSendsStartsResult() {
		// setUp's initialize already sent this, with start as its tag.
		assertEquals("startsResult:ok:start", host.awaitSent("startsResult"));
	}

	@Test
	public void accountLoginSendsTheCookieAndShowsWhyItFails() throws Exception {
		register("player1", "secret1");
		click(welcome(), R.id.account_login_button);
		LoginActivity login = host.open(LoginActivity.class);
		click(login, R.id.login_button);
		// Checks run in order: empty name, empty password, wrong password, then the right one logs
		// in.
		assertTrue(host.awaitToast(R.string.username_not_empty));
		type(login, R.id.account_edittext, "player1");
		click(login, R.id.login_button);
		assertTrue(host.awaitToast(R.string.password_not_empty));
		type(login, R.id.password_edittext, "wrong");
		click(login, R.id.login_button);
		assertTrue(host.awaitToast(R.string.u_p_not_pass));
		type(login, R.id.password_edittext, "secret1");
		click(login, R.id.login_button);
		assertTrue(host.awaitSent("loginResult").matches(COOKIE_RESULT));
		// After login the saved user begins with the account name.
		assertTrue(ViewUtil.sp.getString("currentuser", "").startsWith("player1:"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void registrationLogsInRefusesATakenNameAndCanBeRetriedOrClosed() {
		click(welcome(), R.id.register_button);
		RegisterActivity first = host.open(RegisterActivity.class);
		type(first, R.id.register_password_edittext, "secret1");
		type(first, R.id.register_account_edittext, "newplayer");
		click(first, R.id.register_now_button);
		// Without the terms box ticked, registering only toasts note_of_service.
		assertTrue(host.awaitToast(R.string.note_of_service));
		((CheckBox) first.findViewById(R.id.terms_of_service)).setChecked(true);
		click(first, R.id.register_now_button);
		assertTrue(host.awaitSent("loginResult").matches(COOKIE_RESULT));

		RegisterActivity second = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(second, R.id.register_password_edittext, "secret2");
		type(second, R.id.register_account_edittext, "newplayer");
		((CheckBox) second.findViewById(R.id.terms_of_service)).setChecked(true);
		click(second, R.id.register_now_button);
		// The name is already taken, so the second screen toasts username_is_used.
		assertTrue(host.awaitToast(R.string.username_is_used));
		host.server.stop();
		click(second, R.id.register_now_button);
		// With the server stopped the request fails, the screen toasts network_not_good and makes
		// its button clickable again.
		assertTrue(host.awaitToast(R.string.network_not_good));
		assertTrue(second.findViewById(R.id.register_now_button).isClickable());
		click(second, R.id.image_close_register);
		// Closing registration sends loginResult:fail with the login tag.
		assertEquals("loginResult:fail:login", host.awaitSent("loginResult"));
	}

	/** A login reply that is empty or lacks fields is a failure: the screen stays, and nothing crashes. */
	@Test
	public void loginRepliesLackingFieldsAreFailures() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The button is disabled first so the test sees the handler enable it again on an empty
		// reply.
		register.findViewById(R.id.register_now_button).setClickable(false);
		register.handler.obtainMessage(4, "").sendToTarget();
		EngineHost.idle();
		assertTrue(register.findViewById(R.id.register_now_button).isClickable());
		BindFinishActivity finish = Robolectric.buildActivity(BindFinishActivity.class).setup().get();
		// "ok:10001" lacks fields and "fail" fails; neither closes the screen nor sends
		// loginResult.
		finish.handler.obtainMessage(1, "ok:10001").sendToTarget();
		finish.handler.obtainMessage(1, "fail").sendToTarget();
		BindEmailActivity bind = Robolectric.buildActivity(BindEmailActivity.class).setup().get();
		bind.handler.obtainMessage(2, "").sendToTarget();
		EngineHost.idle();
		assertFalse(finish.isFinishing() || bind.isFinishing());
		assertTrue(host.sent().stream().noneMatch(sent -> sent.startsWith("loginResult")));
	}

	@Test
	public void quickLoginOpensEmailBindingAtTheThirdTime() {
		// Quick login shows by default and saves a user whose name begins with kuaike.
		assertEquals(View.VISIBLE, welcome().findViewById(R.id.quick_login_button).getVisibility());
		assertTrue(quickLogin().matches(COOKIE_RESULT));
		assertTrue(ViewUtil.sp.getString("currentuser", "").startsWith("kuaike"));
		quickLogin();
		// The second quick login starts no screen; the third opens email binding for that user.
		assertNull(host.nextStarted());
		quickLogin();
		BindEmailActivity bind = host.open(BindEmailActivity.class);
		assertTrue(((TextView) bind.findViewById(R.id.account_textview_bind_email)).getText().toString()
				.startsWith("kuaike"));
	}

	@Test
	public void quickLoginIsHiddenUnlessTheFlagsAllowIt() {
		// A flags object with kuaike false hides the quick login button.
		ViewUtil.login("1", "{\"kuaike\":false}", "login");
		assertEquals(View.GONE, host.open(LoginWelcomeActivity.class).findViewById(R.id.quick_login_button)
				.getVisibility());
	}

	@Test
	public void loginAgainUsesTheSavedUser() throws Exception {
		// The cookie is the second field of loginResult; login again must send the same one.
		String cookie = quickLogin().split(":")[1];
		host.main.login("1", 0, "login");
		LoginAgainActivity again = host.open(LoginAgainActivity.class);
		assertTrue(((TextView) again.findViewById(R.id.login_again_username)).getText().toString().startsWith("kuaike"));
		click(again, R.id.enter_game_button);
		assertEquals("loginResult:" + cookie + ":login", host.awaitSent("loginResult"));
		assertTrue(again.isFinishing());
	}

	@Test
	public void loginAgainWithAnExpiredCookieShowsCookieFail() {
		// A saved user whose cookie the server does not know: entering toasts cookie_fail, and
		// changing account goes back to welcome.
		ViewUtil.sp.edit().putString("currentuser", "player1:nosuchcookie:10001").commit();
		host.main.login("1", 0, "login");
		LoginAgainActivity again = host.open(LoginAgainActivity.class);
		click(again, R.id.enter_game_button);
		assertTrue(host.awaitToast(R.string.cookie_fail));
		click(again, R.id.change_account_button);
		host.open(LoginWelcomeActivity.class);
	}

	private BindEmailActivity bindScreen(String loginResult) {
		String[] fields = loginResult.split(":");
		// The binding screen gets the cookie from the login result and the user id from the saved
		// user's third field.
		Intent intent = new Intent().putExtra("cookie", fields[1])
				.putExtra("userid", ViewUtil.sp.getString("currentuser", "").split(":")[2]).putExtra("username", "guest");
		return Robolectric.buildActivity(BindEmailActivity.class, intent).setup().get();
	}

	@Test
	public void emailBindingChecksTheEmailAndCanBeIgnored() throws Exception {
		String userid = register("binder", "secret1").split(":")[1];
		HttpTool.getRequestInfo(IapUtils.BASE_URL + "sdk.quickbind.php", Arrays.asList(
				new BasicNameValuePair("userid", userid), new BasicNameValuePair("email", "taken@example.com")), 1);
		String login = quickLogin();
		BindEmailActivity bind = bindScreen(login);
		click(bind, R.id.bind_email_button);
		assertTrue(host.awaitToast(R.string.email_illegal));
		// An empty email and a malformed one both toast email_illegal; clearing toasts between
		// them makes the second check count.
		ShadowToast.reset();
		type(bind, R.id.email_edittext_bind_email, "not-an-email");
		click(bind, R.id.bind_email_button);
		assertTrue(host.awaitToast(R.string.email_illegal));
		type(bind, R.id.email_edittext_bind_email, "taken@example.com");
		click(bind, R.id.bind_email_button);
		assertTrue(host.awaitToast(R.string.email_has_binded));
		click(bind, R.id.ignore_button_bind_email);
		// Ignoring the binding still logs in with the quick login's cookie.
		assertEquals("loginResult:" + login.split(":")[1] + ":login", host.awaitSent("loginResult"));
	}

	@Test
	public void afterBindingResendAndEnterGame() {
		String login = quickLogin();
		BindEmailActivity bind = bindScreen(login);
		type(bind, R.id.email_edittext_bind_email, "guest@example.com");
		click(bind, R.id.bind_email_button);
		SubmitBindEmailActivity submit = host.open(SubmitBindEmailActivity.class);
		assertTrue(((TextView) submit.findViewById(R.id.email_has_send2)).getText().toString()
				.startsWith("guest@example.com"));
		click(submit, R.id.not_receive_email_textview);
		// Asking for the email again toasts bind_success, and entering the game sends the login
		// with the same cookie.
		assertTrue(host.awaitToast(R.string.bind_success));
		click(submit, R.id.go_in_game_submit_bind_email_button);
		assertEquals("loginResult:" + login.split(":")[1] + ":login", host.awaitSent("loginResult"));
	}

	@Test
	public void forgotPasswordOpensFromLoginAndItsArrowClosesIt() {
		click(welcome(), R.id.account_login_button);
		click(host.open(LoginActivity.class), R.id.login_forgot_password);
		ForgotPasswordActivity forgot = host.open(ForgotPasswordActivity.class);
		click(forgot, R.id.forgot_password_return_arrow);
		// The return arrow finishes the forgot-password screen.
		assertTrue(forgot.isFinishing());
	}

	@Test
	public void logoutForgetsTheUser() {
		quickLogin();
		host.main.logout("10001", "1", "bye");
		// logoutResult carries ok and the tag; afterwards login opens the welcome screen because
		// the user is forgotten.
		assertEquals("logoutResult:ok:bye", host.awaitSent("logoutResult"));
		// Drops one queued started screen so that open below checks the one login starts.
		host.nextStarted();
		host.main.login("1", 0, "login");
		host.open(LoginWelcomeActivity.class);
	}
}
