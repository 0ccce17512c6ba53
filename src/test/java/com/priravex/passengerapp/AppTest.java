/*
 * Base class for the Robolectric screen tests. Before each test it starts a local passenger server
 * seeded from a JSON file and sets PriravexRestClient.SERVER_PROPERTY to that server's URL. After
 * each test it stops that server and any server made by serveInTurn. Subclasses open activities
 * with start, fill and press them with type and click, then poll with waitFor, awaitAlert or
 * awaitStartedActivity; these idle the main looper so that work posted there gets handled. login
 * stores a real session fetched over HTTP, so a test can open screens that need a logged-in
 * passenger.
 */
package com.priravex.passengerapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.priravex.passengerapp.stub.PassengerServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test gets a fresh passenger server stand-in, seeded from stubs/seed.json, on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected PassengerServer server;
	protected Application application;
	/**
	 * Set only by serveInTurn and null otherwise, which is why stopServer checks it before
	 * stopping.
	 */
	private HttpServer repliesInTurn;

	@Before
	public void startServer() throws Exception {
		server = new PassengerServer(0, "stubs/seed.json");
		// serveInTurn later overwrites this same property, which sends the rest of the test's
		// requests to its own server instead.
		System.setProperty(PriravexRestClient.SERVER_PROPERTY, server.getUrl());
		application = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
		if (repliesInTurn != null) {
			// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
			repliesInTurn.stop(0);
		}
	}

	/**
	 * Points the app at a server that answers its requests in turn with these replies, each
	 * "status body", as a proxy or gateway might; any further request gets a 500.
	 */
	protected void serveInTurn(String... replies) throws IOException {
		// One iterator is shared by every request, so the replies are used up in the order the
		// requests arrive.
		Iterator<String> next = Arrays.asList(replies).iterator();
		repliesInTurn = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		repliesInTurn.createContext("/", exchange -> {
			// Example: with serveInTurn("502 <html>Bad Gateway</html>"), the first request gets
			// status 502 with that HTML body, and the second gets 500 with body "{}".
			String reply = next.hasNext() ? next.next() : "500 {}";
			// The first three characters are the status and the fourth is the separating space, so
			// every reply must begin with a three-digit code and a space; a shorter string throws
			// inside the handler.
			byte[] body = reply.substring(4).getBytes(StandardCharsets.UTF_8);
			// The declared length is the UTF-8 byte count of the body, not its character count, so
			// the client reads exactly the bytes written next.
			exchange.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		repliesInTurn.start();
		// The port is the one picked when binding to port 0. The trailing slash keeps the base URL
		// in the same shape as server.getUrl(), to which login appends its path.
		System.setProperty(PriravexRestClient.SERVER_PROPERTY, "http://localhost:" + repliesInTurn.getAddress().getPort() + "/");
	}

	/** Idles the main looper, where the replies arrive, until the condition holds (10 s at most). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds with a 20 ms sleep give the 10 s bound. Each round first runs the tasks
		// queued on the main looper, so results posted there are handled before the condition is
		// checked.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The sleep gives work running off the main thread time to finish and post its result
			// before the next idle.
			Thread.sleep(20);
		}
		fail("condition not reached");
	}

	protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// its views exist once this returns.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> activityClass) {
		// A null intent lets Robolectric build a default intent for the class.
		return start(activityClass, null);
	}

	/** Logs in through the server's login endpoint and stores the session as the app does. */
	protected JSONObject login(String email, String password) throws Exception {
		// This posts to the seeded server directly, so tests begin already logged in without
		// driving the login screen. The stored session is whatever JSON the endpoint returns.
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "api/passenger/login/").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			// The values are written into the form body without URL encoding, so the credentials
			// passed in must contain no '&', '=' or '+'.
			out.write(("userEmail=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws on an error status, so a wrong password ends the test here and no
		// session is stored.
		JSONObject session = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// Later calls to new SessionManager(application) read the session stored here.
		new SessionManager(application).createLoginSession(session);
		return session;
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static CharSequence errorOf(Activity activity, int id) {
		// The result is null when the field shows no error, so an assertEquals against a message
		// string then fails.
		return ((EditText) activity.findViewById(id)).getError();
	}

	/** Clicks the button showing the given text. */
	protected static void click(Activity activity, int textId) {
		// The search starts at the decor view, so it covers the window's whole view tree. When
		// several buttons share the text, the first one found depth-first wins.
		Button button = findButton(activity.getWindow().getDecorView(), activity.getString(textId));
		if (button == null) {
			// fail throws, so performClick below is never reached with a null button.
			fail("no button " + activity.getString(textId));
		}
		button.performClick();
	}

	private static Button findButton(View view, String text) {
		// contentEquals compares characters whatever the CharSequence type, so a styled label
		// still matches its plain string.
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		// The search recurses into each child in order and returns as soon as a match is found.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button button = findButton(((ViewGroup) view).getChildAt(i), text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	/** Waits for the alert that MyTool shows, closes it and returns its message. */
	protected static String awaitAlert() throws Exception {
		// A ProgressDialog is also an AlertDialog, so it is excluded; otherwise a loading spinner
		// shown during a request would be taken for the message alert.
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissing it makes isShowing false, so a later awaitAlert in the same test waits for a
		// new alert instead of returning this one again.
		alert.dismiss();
		return shadowOf(alert).getMessage().toString();
	}

	protected Intent awaitStartedActivity() throws Exception {
		// The one-element array lets the lambda pass the intent out, because captured locals must
		// be effectively final.
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent from the queue, so each call sees the next
		// started activity. The loop stops at the first one that is not null.
		waitFor(() -> (started[0] = shadowOf(application).getNextStartedActivity()) != null);
		return started[0];
	}
}
