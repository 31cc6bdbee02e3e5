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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppTest {

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void startShowsHintIntroOnceAndAboutFromMenu() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		service.showNotification("Amager Strand: 8-10 m/s", true);
		MainWindAlertActivity activity = Robolectric.buildActivity(MainWindAlertActivity.class).setup().get();
		waitFor(() -> shadowOf(nm).size() == 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.addHintTextView).getVisibility());
		AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(intro).contains("Danish Metrological Institute"));
		assertEquals("About", shadowOf(intro).getTitle().toString());
		intro.dismiss();

		MainWindAlertActivity again = Robolectric.buildActivity(MainWindAlertActivity.class).setup().get();
		assertSame(intro, ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(again).clickMenuItem(R.id.menu_about);
		assertNotSame(intro, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("Copyright"));
	}
}
