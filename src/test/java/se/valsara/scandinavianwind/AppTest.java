/*
 * Base class for the app tests. Before each test it starts the replacement servers and points the
 * http proxy at the port they return, so every request the app makes reaches them. It also binds
 * the test's WindService instance, so the app's bind reaches that instance. After each test it
 * waits for queued background tasks before stopping the servers. The helpers set forecasts and
 * locations, add spot settings, answer dialogs, wait on conditions while running the main looper,
 * and rebuild the app as a new process would see it.
 */
package se.valsara.scandinavianwind;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import replacement.Servers;

/**
 * Starts the servers' replacements, reached through the http proxy settings, and plays the
 * phone's part of binding WindService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Servers servers;
	protected WindApp app;
	protected WindService service;

	@Before
	public void startServersAndService() throws IOException {
		// The stub files give the initial forecast and spot list.
		servers = new Servers(Paths.get("stubs/forecast.txt"), Paths.get("stubs/windspots.txt"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + servers.start(0));
		app = (WindApp) RuntimeEnvironment.getApplication();
		// setupService creates the service and runs onCreate. Registering its binder makes a bind
		// from the app reach this same instance, which the tests then drive directly.
		service = Robolectric.setupService(WindService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WindService.class), service.onBind(null));
	}

	@After
	public void stopServers() throws Exception {
		// Lets the background tasks that are left end while the servers are there.
		FutureTask<Void> drained = new FutureTask<Void>(() -> null);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this empty task completes only
		// after every task queued before it. The 120 s limit keeps a stuck task from hanging the
		// run.
		AsyncTask.SERIAL_EXECUTOR.execute(drained);
		drained.get(120, TimeUnit.SECONDS);
		servers.stop();
	}

	/** Serves a forecast of the given lines. */
	protected void forecast(String... lines) throws IOException {
		Path file = Files.createTempFile("forecast", ".txt");
		// Each call writes a new temporary file with the lines joined by newlines and no trailing
		// newline, and it replaces what the servers serve.
		Files.write(file, String.join("\n", lines).getBytes());
		servers.setForecast(file);
	}

	/** Runs the main looper, while background tasks work, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is 120 s. Between checks the main looper is idled so posted results such as
		// onPostExecute are delivered, and the thread sleeps 20 ms so background threads can
		// progress.
		long end = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next action that WindService was started with, null if none; the phone's push service's are skipped. */
	protected Intent nextWindServiceStart() {
		// Idling first delivers pending broadcasts, so a receiver's service start is recorded
		// before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Each start that is read is consumed. Starts whose action lacks the app's prefix, such as
		// REGISTER to the push service, are dropped on the way.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
			if (i.getAction() != null && i.getAction().startsWith("se.valsara.scandinavianwind."))
				return i;
		return null;
	}

	/** Answers the latest dialog with its button. */
	protected static void answerDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new process's app, with my spots loaded from the stored settings. */
	protected WindApp restartedApp() {
		// attachBaseContext is protected, so reflection gives the new app the current base context
		// and with it the same stored preferences. getWindSpotSettings then loads my spots from
		// storage.
		WindApp restarted = new WindApp();
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
				ClassParameter.from(Context.class, app.getBaseContext()));
		restarted.getWindSpotSettings();
		return restarted;
	}

	/** The phone's location fix. */
	protected void locateAt(double lat, double lon) {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/** A closest-spot setting, added when the listed spot was the closest. */
	protected void addClosestSpot(int id, String name) {
		// The setting is built directly with the given id and name, not chosen on the map. The
		// spot it resolves to during a check depends on the location fix at that time.
		WindSpotSetting wss = new WindSpotSetting(name);
		wss.setId(id);
		wss.setClosestSpot(true);
		// Called first so the stored spots are loaded before the new one is added.
		app.getWindSpotSettings();
		app.addWindSpotSetting(wss);
	}

	/** My spot at the position, as an own spot. */
	protected WindSpotSetting addOwnSpot(String name, double lat, double lon) {
		app.getWindSpotSettings();
		WindSpotSetting wss = new WindSpotSetting(name);
		wss.setOwnSpot(true);
		wss.setPosition(lat, lon);
		app.addWindSpotSetting(wss);
		return wss;
	}
}
