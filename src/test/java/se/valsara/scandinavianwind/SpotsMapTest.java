package se.valsara.scandinavianwind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.Servers;

public class SpotsMapTest extends AppTest {

	private WindSpotsActivity openMap() {
		WindSpotsActivity activity = Robolectric.buildActivity(WindSpotsActivity.class).setup().get();
		// The server has four spots, three active and one new, as the overlay sizes show.
		waitFor(() -> app.getWindSpots().size() == 4);
		return activity;
	}

	/** Centres the map on the point and touches it: a tap, or a long press. */
	private static void touch(WindSpotsActivity activity, double lat, double lon, boolean longPress) {
		MapView mv = (MapView) activity.findViewById(R.id.mapview);
		GeoPoint gp = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
		// Centres the map on the point, so the touch lands in the view's middle whatever the view
		// size.
		mv.getController().animateTo(gp);
		Point p = mv.getProjection().toPixels(gp, null);
		long t = SystemClock.uptimeMillis();
		// Just above the point: the marker stands on it.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 8, 0));
		// For a long press, holding for a second lets long-press detection fire before the up
		// event. A plain tap sends both events at once within the touch slop, so MapView treats it
		// as a tap.
		if (longPress)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y - 8, 0));
		// Runs whatever the touch posted to the main thread before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns null while the name is not on the server's list, which the waitFor calls poll on.
	 */
	private static Servers.Spot serverSpot(Servers servers, String name) {
		for (Servers.Spot s : servers.spots)
			if (s.name.equals(name))
				return s;
		return null;
	}

	/** Opens the new-spot screen that the map started, leaves it and comes back, and chooses Add. */
	private NewWindSpotActivity addOnNewSpotScreen(WindSpotsActivity map, String name) {
		Intent started = shadowOf(map).getNextStartedActivity();
		// The map must have started the new-spot screen, not some other screen.
		assertEquals(NewWindSpotActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<NewWindSpotActivity> c = Robolectric.buildActivity(NewWindSpotActivity.class, started).setup();
		NewWindSpotActivity screen = c.get();
		// A null name keeps whatever the screen filled in.
		if (name != null)
			((EditText) screen.findViewById(R.id.windSpotNameText)).setText(name);
		// Leaving and coming back must not add a second marker overlay.
		c.pause().stop().restart().resume();
		assertEquals(1, ((MapView) screen.findViewById(R.id.newWindMapView)).getOverlays().size());
		shadowOf(screen).clickMenuItem(R.id.menu_addspot);
		return screen;
	}

	@Test
	public void mapShowsActiveAndNewSpotsAndRegionOutlines() {
		WindSpotsActivity activity = openMap();
		List<?> overlays = ((MapView) activity.findViewById(R.id.mapview)).getOverlays();
		// From bottom to top: the gesture detector, the three active spots, the one new spot, then
		// the region outlines.
		assertTrue(overlays.get(0) instanceof MapGestureDetectorOverlay);
		assertEquals(3, ((ItemizedOverlay<?>) overlays.get(1)).size());
		assertEquals(1, ((ItemizedOverlay<?>) overlays.get(2)).size());
		assertTrue(overlays.get(3) instanceof MapBoundaryOverlay);
	}

	@Test
	public void tappingActiveSpotAddsItToMySpots() {
		WindSpotsActivity activity = openMap();
		touch(activity, 57.64, 18.29, false);
		// Tapping Visby's marker adds it to my spots as id 2 and closes the map.
		assertTrue(activity.isFinishing());
		List<WindSpotSetting> mine = app.getWindSpotSettings();
		assertEquals(1, mine.size());
		assertEquals(2, mine.get(0).id);
		assertEquals("Visby", mine.get(0).name);
	}

	@Test
	public void closestSpotAsksToWaitThenAddsTheClosest() {
		locateAt(52.0, 4.5);
		String port = System.getProperty("http.proxyPort");
		// No spot list while the server can't be reached.
		System.setProperty("http.proxyPort", "1");
		WindSpotsActivity activity = Robolectric.buildActivity(WindSpotsActivity.class).setup().get();
		// With no spot list yet, the menu asks the user to wait instead of choosing a spot.
		shadowOf(activity).clickMenuItem(R.id.menu_addclosestspot);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Please wait"));

		// Back on the normal port the list loads, and the spot closest to the location,
		// Scheveningen with id 3, is offered.
		System.setProperty("http.proxyPort", port);
		activity = openMap();
		shadowOf(activity).clickMenuItem(R.id.menu_addclosestspot);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("'Scheveningen'"));
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		WindSpotSetting closest = app.getWindSpotSettings().get(0);
		assertTrue(closest.isclosest);
		assertEquals(3, closest.id);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void longPressInRegionAddsOwnSpotAndSubmitsIt() {
		WindSpotsActivity map = openMap();
		// A long press inside a region leaves the map for the new-spot screen.
		touch(map, 56.5, 11.5, true);
		assertTrue(map.isFinishing());
		addOnNewSpotScreen(map, "Anholt");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		WindSpotSetting own = app.getWindSpotSettings().get(0);
		assertEquals("Anholt", own.name);
		// An own spot gets a negative id and the pressed position, and is sent to the server with
		// status new.
		assertTrue(own.own && own.id < 0);
		assertEquals(56.5, own.lat, 0.1);
		waitFor(() -> serverSpot(servers, "Anholt") != null);
		assertEquals("new", serverSpot(servers, "Anholt").status);
		assertEquals(11.5, serverSpot(servers, "Anholt").lon, 0.1);
	}

	@Test
	public void longPressOutsideRegionsSaysNoForecast() {
		WindSpotsActivity map = openMap();
		// Helsinki lies outside every region, so only an alert shows and no screen is started.
		touch(map, 60.15, 24.95, true);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("no wind forecast"));
		assertEquals(null, shadowOf(map).getNextStartedActivity());
	}

	@Test
	public void reviewingNewSpotActivatesOrDeletesIt() {
		WindSpotsActivity map = openMap();
		// A plain tap on the new spot at this point opens the new-spot screen for review;
		// answering positive activates it under the entered name.
		touch(map, 57.72, 10.6, false);
		addOnNewSpotScreen(map, "Skagen Nord");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> serverSpot(servers, "Skagen Nord") != null);
		Servers.Spot skagen = serverSpot(servers, "Skagen Nord");
		assertEquals("active", skagen.status);

		// Puts the spot back to new for a second review. Answering negative then deletes it on the
		// server and adds nothing to my spots.
		skagen.status = "new";
		skagen.name = "Skagen";
		map = openMap();
		touch(map, 57.72, 10.6, false);
		addOnNewSpotScreen(map, null);
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		// skagen is the same object the fake server holds, so status changes made there show up
		// here.
		waitFor(() -> skagen.status.equals("deleted"));
		assertEquals(0, app.getWindSpotSettings().size());
	}
}
