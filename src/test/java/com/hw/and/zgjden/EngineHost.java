package com.hw.and.zgjden;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.LocalBillingService;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.sdkserver.SdkServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the engine's part for the tests and the start example: the SDK server stand-in, the Play
 * billing stand-in handed in for the billing bind intent, and MainActivity as Unity creates it.
 */
public class EngineHost {

	public final Application app = RuntimeEnvironment.getApplication();
	public final SdkServer server;
	public final LocalBillingService billing = new LocalBillingService(app);
	public final MainActivity main;
	private int consumed;

	/** Port 0 takes a free port; BASE_URL then points at it after initialize. */
	public EngineHost(int port, long balance) throws Exception {
		server = new SdkServer(port, balance);
		server.start();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** initialize as the engine calls it, then the SDK's server is this host's stand-in. */
	public EngineHost initialized() {
		main.initialize("1", "1.0", "key", "start");
		// Set after initialize, so whatever initialize leaves in BASE_URL is replaced; with port 0
		// this is the port the server actually took.
		IapUtils.BASE_URL = "http://localhost:" + server.port() + "/";
		return this;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the background threads' results make the condition true. */
	public static <T> T await(Supplier<T> condition) {
		// Ten-second deadline; a condition never met ends in AssertionError, which callers may
		// catch as "nothing came".
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Idling first runs the callbacks that background threads posted to the main thread,
			// which is where the condition's state changes.
			idle();
			T value = condition.get();
			// Null and false both mean "not yet"; any other value counts as met and is returned,
			// so a condition can hand back what it found.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** What MainActivity has sent to Unity so far (it logs each under tag "info"). */
	public List<String> sent() {
		List<String> messages = new ArrayList<String>();
		// Relies on MainActivity logging every message to Unity, in order, under tag "info" with
		// this prefix.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("info")) {
			if (item.msg.startsWith("--------SendMessage():")) {
				messages.add(item.msg.substring("--------SendMessage():".length()));
			}
		}
		return messages;
	}

	/** Waits for the next message to Unity, after those already awaited, that starts with prefix. */
	public String awaitSent(final String prefix) {
		return await(() -> {
			List<String> all = sent();
			// Starts past the last match, so repeated calls with one prefix return successive
			// messages. Unmatched messages before a match are passed over for good, even by a
			// later call with their own prefix.
			for (int i = consumed; i < all.size(); i++) {
				if (all.get(i).startsWith(prefix)) {
					consumed = i + 1;
					return all.get(i);
				}
			}
			return null;
		});
	}

	/** Waits for a toast showing the given string resource. */
	public boolean awaitToast(int stringId) {
		final String text = app.getString(stringId);
		// Matches any such toast since the last ShadowToast.reset, not only one shown after this
		// call.
		return await(() -> ShadowToast.showedToast(text));
	}

	/** The next screen the code started, or null. */
	public Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for the next screen the code starts, which must be of the given class, and opens it. */
	public <T extends Activity> T open(Class<T> screen) {
		// Peek leaves the intent queued, so nextStarted below takes this same one.
		await(() -> shadowOf(app).peekNextStartedActivity());
		Intent intent = nextStarted();
		if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + screen.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
