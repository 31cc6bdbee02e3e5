/*
 * Drives the spot screen through Robolectric: a spot is added, opened from the main screen's list,
 * and its chart, map marker, alert limits, removal and chat are then exercised. The helpers build
 * the map, main and spot activities in turn, passing each started Intent on to the next. They keep
 * the spot screen's controller so a test can take it through later lifecycle steps. Results are
 * read from views, from the stored settings of a restarted app and from the fake servers' chat
 * lists.
 */
package se.valsara.scandinavianwind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class SpotScreenTest extends AppTest {
	/**
	 * Set by openFromMainScreen so that tests can pause, restart or destroy the screen it opened.
	 */
	private ActivityController<WindSpotActivity> screenController;

	/** Adds Visby from the server's list and opens its screen from the main screen. */
	private WindSpotActivity openVisby() {
		WindSpotsActivity map = Robolectric.buildActivity(WindSpotsActivity.class).setup().get();
		// The server's spot list loads asynchronously, so Visby (id 2) is added only once the app
		// knows it.
		waitFor(() -> app.getWindSpot(2) != null);
		WindSpotSetting wss = new WindSpotSetting("Visby");
		wss.setId(2);
		map.addWindSpotSetting(wss);
		return openFromMainScreen();
	}

	private WindSpotActivity openFromMainScreen() {
		// Needs at least one stored spot, because the first row of the main screen's list is
		// clicked. The Intent that click starts is the one the spot screen is built from.
		MainWindAlertActivity main = Robolectric.buildActivity(MainWindAlertActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.spotLayout)).getChildAt(0).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		screenController = Robolectric.buildActivity(WindSpotActivity.class, intent).setup();
		return screenController.get();
	}

	/**
	 * Joins the shown chat lines, each followed by |. No lines gives an empty string.
	 */
	private static String chatShown(WindSpotActivity screen) {
		LinearLayout ll = (LinearLayout) screen.findViewById(R.id.chatMsgsLayout);
		String text = "";
		for (int t = 0; t < ll.getChildCount(); t++)
			text += ((TextView) ll.getChildAt(t)).getText() + "|";
		return text;
	}

	@Test
	public void spotScreenShowsNameChartMarkerAndOpensForecastPage() {
		WindSpotActivity screen = openVisby();
		assertEquals("Visby", screen.getTitle().toString());
		View chart = screen.findViewById(WindSpotActivity.WS_ID);
		// The chart is drawn asynchronously, and its private field chart stays null until then.
		waitFor(() -> ReflectionHelpers.getField(chart, "chart") != null);
		MapView mv = (MapView) screen.findViewById(R.id.mapview2);
		// Visby's marker is the only item in the first overlay.
		assertEquals(1, ((ItemizedOverlay<?>) mv.getOverlays().get(0)).size());
		chart.performClick();
		Intent web = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.dmi.dk/hav/udsigter/havprognoser/", web.getDataString());

		// Back from the web page: still one marker. The service went away, then the screen closes.
		screenController.pause().stop().restart().resume();
		assertEquals(1, mv.getOverlays().size());
		// After the service disconnects and the screen is destroyed, the app must hold no binding
		// for the screen.
		screen.onServiceDisconnected(null);
		screenController.pause().stop().destroy();
		assertFalse(shadowOf(app).getBoundServiceConnections().contains(screen));
	}

	@Test
	public void alertLimitsAreShownInUnitStoredAndSurviveRestart() {
		// The unit is set before the screen opens, so the limit text is shown in knots.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("windunit", "knots").commit();
		WindSpotActivity screen = openVisby();
		((SeekBar) screen.findViewById(R.id.windlimitseek)).setProgress(12);
		// Progress 12 is shown as 23 knots, which matches 12 m/s (12 × 1.944 ≈ 23.3). The stored
		// limit stays 12.
		assertEquals("Min wind 23 knots", ((TextView) screen.findViewById(R.id.windlimittext)).getText().toString());
		DirButton n = (DirButton) screen.findViewById(R.id.dirButton0);
		DirButton sw = (DirButton) screen.findViewById(R.id.dirButton225);
		// N starts on, and the two clicks turn N and SW off. That leaves the six directions stored
		// below, in compass order.
		assertTrue(n.getState());
		n.performClick();
		assertTrue(!n.getState() && sw.getState());
		sw.performClick();

		// Nothing is saved explicitly: the restarted app reads the limit and directions that the
		// clicks already stored.
		WindSpotSetting stored = restartedApp().getWindSpotSettings().get(0);
		assertEquals(12, stored.alertminwind, 0);
		assertEquals("NE,E,SE,S,W,NW", stored.alertwinddirs);
		WindSpotActivity again = openFromMainScreen();
		assertEquals(12, ((SeekBar) again.findViewById(R.id.windlimitseek)).getProgress());
		assertTrue(!((DirButton) again.findViewById(R.id.dirButton0)).getState());
		assertTrue(((DirButton) again.findViewById(R.id.dirButton45)).getState());
	}

	@Test
	public void removeAsksThenTakesSpotOffMyList() {
		WindSpotActivity screen = openVisby();
		shadowOf(screen).clickMenuItem(R.id.menu_removespot);
		// Negative keeps the spot; only positive removes it and closes the screen.
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, app.getWindSpotSettings().size());
		shadowOf(screen).clickMenuItem(R.id.menu_removespot);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, app.getWindSpotSettings().size());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void chatShowsLatestPostsAndOpensChatScreen() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
		WindSpotActivity screen = openVisby();
		EditText text = (EditText) screen.findViewById(R.id.chatText);
		View send = screen.findViewById(R.id.chatSendButton);
		text.setText("Waves at the pier");
		send.performClick();
		// Without a nickname, sending shows an alert and the typed text stays for a later try.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("No chat nickname"));
		assertEquals("Waves at the pier", text.getText().toString());

		// Three posts, the last one empty. For the empty post contains("") is true at once, so the
		// wait does not block, and the server list below holds only the first two.
		for (String[] post : new String[][] { { "erik", "Waves at the pier" }, { "anna", "Gusty" }, { "anna", "" } }) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("chatnick", post[0]).commit();
			text.setText(post[1]);
			send.performClick();
			waitFor(() -> chatShown(screen).contains(post[1]));
		}
		// Posts are kept per spot id, each as "nick: text".
		assertEquals(Arrays.asList("erik: Waves at the pier", "anna: Gusty"), servers.chats.get(2));
		assertEquals("erik: Waves at the pier|anna: Gusty|", chatShown(screen));

		// Clicking the chat lines opens the full chat screen for the same spot.
		screen.findViewById(R.id.chatMsgsLayout).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		LinearLayout msgs = (LinearLayout) chat.findViewById(R.id.chatMessages);
		waitFor(() -> msgs.getChildCount() == 2);
		assertEquals("anna: Gusty", ((TextView) msgs.getChildAt(1)).getText().toString());
		assertEquals("Visby", chat.getTitle().toString());
	}

	@Test
	public void ownSpotHasNoChat() {
		addOwnSpot("Anholt", 56.7, 11.5);
		WindSpotActivity screen = openFromMainScreen();
		// The layout is GONE, not just empty, so it takes no space.
		assertEquals(View.GONE, screen.findViewById(R.id.ChatLayout).getVisibility());
	}
}
