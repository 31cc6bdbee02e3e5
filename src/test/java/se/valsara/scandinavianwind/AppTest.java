package se.valsara.scandinavianwind;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		servers = new Servers(Paths.get("stubs/forecast.txt"), Paths.get("stubs/windspots.txt"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + servers.start(0));
		app = (WindApp) RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(WindService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WindService.class), service.onBind(null));
	}

	@After
	public void stopServers() {
		servers.stop();
	}

	/** Serves a forecast of the given lines. */
	protected void forecast(String... lines) throws IOException {
		Path file = Files.createTempFile("forecast", ".txt");
		Files.write(file, String.join("\n", lines).getBytes());
		servers.setForecast(file);
	}

	/** Runs the main looper, while background tasks work, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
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
