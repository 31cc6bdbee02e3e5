/*
 * Checks how the main screen starts. An open notification is cleared, the add hint shows while
 * there are no spots, and the About intro appears only on the first start while About stays
 * reachable from the menu. It also checks that a destroyed screen stops reacting when spots are
 * added.
 */
package se.valsara.scandinavianwind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppTest {

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void startShowsHintIntroOnceAndAboutFromMenu() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification shown before the screen opens must be gone once the screen starts.
		service.showNotification("Amager Strand: 8-10 m/s", true);
		MainWindAlertActivity activity = Robolectric.buildActivity(MainWindAlertActivity.class).setup().get();
		waitFor(() -> shadowOf(nm).size() == 0);
		// Visible because this test has added no spots.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.addHintTextView).getVisibility());
		AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(intro).contains("Danish Metrological Institute"));
		assertEquals("About", shadowOf(intro).getTitle().toString());
		intro.dismiss();

		ActivityController<MainWindAlertActivity> again = Robolectric.buildActivity(MainWindAlertActivity.class).setup();
		// The second start shows no new dialog, so the latest one is still the dismissed intro.
		assertSame(intro, ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(again.get()).clickMenuItem(R.id.menu_about);
		assertNotSame(intro, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("Copyright"));

		// Once closed, the screen no longer follows my spots.
		again.pause().stop().destroy();
		addOwnSpot("Anholt", 56.7, 11.5);
		assertEquals(0, ((ViewGroup) again.get().findViewById(R.id.spotLayout)).getChildCount());
	}
}
