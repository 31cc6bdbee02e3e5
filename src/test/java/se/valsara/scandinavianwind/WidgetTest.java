/*
 * Checks the home-screen widget: a widget is created as a launcher would create it, the provider's
 * start request is passed to the wind service by the test, and the configure screen picks the spot
 * to draw. The tests check that a choice is ignored until the service is bound, and that the
 * result code and widget id are returned. They also check that an update broadcast yields a new
 * image, that leaving without a choice cancels, and that a closest-spot widget names the spot
 * nearest the current location.
 */
package se.valsara.scandinavianwind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WidgetTest extends AppTest {

	/** Places a widget as a launcher does: the provider updates it, then it is configured; the service is not bound yet. */
	private ActivityController<WindWidgetConfigureActivity> placeWidget(int[] id) {
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// The id goes back through id[0], so callers get it along with the returned controller.
		id[0] = shadowOf(awm).createWidget(WindWidgetProvider.class, R.layout.widget_layout);
		Intent update = nextWindServiceStart();
		assertEquals("se.valsara.scandinavianwind.updatewidgets", update.getAction());
		// The provider only asks for the service; the test passes that request to it directly.
		service.onStartCommand(update, 0, 1);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id[0]);
		// Only create, start and resume are run. The service binds later, which the tests wait for
		// before a choice counts.
		return Robolectric.buildActivity(WindWidgetConfigureActivity.class, configure).create().start().resume();
	}

	private static String widgetName(int id) {
		View widget = shadowOf(AppWidgetManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())).getViewFor(id);
		return ((TextView) widget.findViewById(R.id.widgetWindSpotName)).getText().toString();
	}

	private static Drawable widgetImage(int id) {
		View widget = shadowOf(AppWidgetManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())).getViewFor(id);
		return ((ImageView) widget.findViewById(R.id.widgetWindSpotImage)).getDrawable();
	}

	@Test
	public void configuredWidgetDrawsChosenSpotAndRedrawsOnUpdate() {
		addOwnSpot("Amager Strand", 55.66, 12.65);
		int[] id = new int[1];
		ActivityController<WindWidgetConfigureActivity> c = placeWidget(id);
		ViewGroup spots = (ViewGroup) c.get().findViewById(R.id.spotLayout);
		assertEquals(1, spots.getChildCount());
		spots.getChildAt(0).performClick();
		// The service is not bound yet, so the first click is ignored and the result stays
		// canceled.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
		waitFor(() -> c.get().service != null);
		spots.getChildAt(0).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertEquals(id[0], shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// The image is drawn asynchronously, after the configure screen has returned its result.
		waitFor(() -> widgetImage(id[0]) != null);
		assertEquals("Amager Strand", widgetName(id[0]));
		// Kept to compare by identity, because a redraw yields a new Drawable.
		Drawable first = widgetImage(id[0]);

		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WindWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, id);
		app.sendBroadcast(update);
		// The update broadcast makes the provider start the service again, and the test hands that
		// start to it with a new start id.
		service.onStartCommand(nextWindServiceStart(), 0, 2);
		waitFor(() -> widgetImage(id[0]) != first);
		assertNotNull(widgetImage(id[0]));
	}

	@Test
	public void leavingWithoutChoiceCancels() {
		addOwnSpot("Amager Strand", 55.66, 12.65);
		ActivityController<WindWidgetConfigureActivity> c = placeWidget(new int[1]);
		c.pause().stop().destroy();
		// Destroyed without a choice, the screen leaves the result canceled, so the launcher does
		// not keep the widget.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
	}

	@Test
	public void closestSpotWidgetShowsSpotClosestToLocation() {
		locateAt(57.5, 18.0);
		// The closest-spot setting is stored as Amager Strand, yet the widget names Visby, the
		// spot nearest to 57.5, 18.0.
		addClosestSpot(1, "Amager Strand");
		int[] id = new int[1];
		ActivityController<WindWidgetConfigureActivity> c = placeWidget(id);
		waitFor(() -> c.get().service != null);
		((ViewGroup) c.get().findViewById(R.id.spotLayout)).getChildAt(0).performClick();
		waitFor(() -> widgetImage(id[0]) != null);
		assertEquals("Closest Spot: Visby", widgetName(id[0]));
		assertNotSame(null, app.getWindSpot(2));
	}
}
