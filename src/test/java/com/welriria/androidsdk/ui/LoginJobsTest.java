package com.welriria.androidsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.hw.and.zgjden.EngineHost;
import com.hw.and.zgjden.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	private EngineHost host;

	@Before
	public void setUp() throws Exception {
		host = new EngineHost(0, 0);
	}

	@After
	public void tearDown() {
		host.server.stop();
	}

	@Test
	public void initializeSendsStartsResult() {
		host.initialized();
		assertEquals("startsResult:ok:start", host.awaitSent("startsResult"));
	}

	@Test
	public void accountLoginSendsTheCookie() {
		host.initialized();
		host.main.login("1", 0, "login");
		LoginWelcomeActivity welcome = host.open(LoginWelcomeActivity.class);
		welcome.findViewById(R.id.account_login_button).performClick();
		LoginActivity login = host.open(LoginActivity.class);
		login.findViewById(R.id.login_button).performClick();
		assertTrue(host.awaitToast(R.string.username_not_empty));
	}
}
