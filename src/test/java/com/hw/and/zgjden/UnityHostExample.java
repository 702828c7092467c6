package com.hw.and.zgjden;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.mobvista.Tracker;
import com.welriria.sdkserver.TrackingServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program as the Unity engine does, with Robolectric as the Android host: the SDK server
 * stand-in on the base_url port, the Play billing stand-in, MainActivity, then MainActivity's methods
 * called by name from -Dunity.calls ("name arg ...;name arg ...", '' for an empty argument).
 * "conversionTrack CAMPAIGN" is the engine's own call to Tracker.conversionTrack, answered by the
 * tracking host stand-in; it prints what the tracker stored.
 * Run: mvn -B test -Dtest=UnityHostExample -Dunity.calls="initialize 1 1.0 key start;login 1 0 login"
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		String calls = System.getProperty("unity.calls", "initialize 1 1.0 key start;login 1 0 login");
		// The server listens where the configured base_url points, because here initialize arrives
		// as an ordinary call and BASE_URL is never redirected.
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort();
		EngineHost host = new EngineHost(port, 0);
		TrackingServer trackingHost = null;
		try {
			for (String call : calls.split(";")) {
				List<String> words = new ArrayList<String>();
				// Trimmed first, so spaces after ';' do not yield an empty method name.
				for (String word : call.trim().split("\\s+")) {
					// Splitting on whitespace cannot produce an empty word, so '' is how an empty
					// argument is written.
					words.add("''".equals(word) ? "" : word);
				}
				System.out.println("Unity calls " + call.trim());
				if ("conversionTrack".equals(words.get(0))) {
					if (trackingHost == null) {
						trackingHost = new TrackingServer();
						trackingHost.start();
					}
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.main);
					// A conversionTrack call needs a campaign word after the name.
					Tracker.conversionTrack(host.main, words.get(1));
					// Only install_info is awaited; retent and date are read once it is there.
					System.out.println("Tracker stored install_info " + EngineHost.await(() -> prefs.getString("install_info", null))
							+ ", retent " + prefs.getInt("retent", 0) + ", date " + prefs.getString("date", null));
					continue;
				}
				// Counted before the call, so only messages the call produced end the wait.
				final int sent = host.sent().size();
				invoke(host.main, words.get(0), words.subList(1, words.size()));
				try {
					// Either a message or a started screen counts as an answer. A ten-second
					// timeout is reported, not treated as a failure.
					host.await(() -> host.sent().size() > sent || shadowOf(host.app).peekNextStartedActivity() != null);
				} catch (AssertionError nothingYet) {
					System.out.println("(nothing came back)");
				}
				// Drains every started screen, so the next call's check is not met by an old
				// intent.
				for (Intent screen = host.nextStarted(); screen != null; screen = host.nextStarted()) {
					System.out.println("Screen started: " + screen.getComponent().getShortClassName());
				}
			}
		} finally {
			// Stopped in finally, so a failing call does not leave the port bound.
			host.server.stop();
			if (trackingHost != null) {
				trackingHost.stop();
			}
		}
	}

	private static void invoke(MainActivity main, String name, List<String> args) throws Exception {
		for (Method method : MainActivity.class.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++) {
					boolean isInt = method.getParameterTypes()[i] == int.class;
					// Only int parameters are parsed; any other parameter gets the word as a
					// String. The first public method with that name and argument count is used.
					values[i] = isInt ? (Object) Integer.parseInt(args.get(i)) : args.get(i);
				}
				method.invoke(main, values);
				return;
			}
		}
		throw new IllegalArgumentException("MainActivity has no method " + name + " taking " + args.size() + " arguments");
	}
}
