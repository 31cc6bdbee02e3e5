/*
 * Follows push from start to end. Starting the app sends REGISTER to the push service, and a
 * REGISTRATION broadcast passes the id to the server together with the spot of the open spot
 * screen. A chat push message then makes that screen reload its chat. C2DMReceiver turns the
 * broadcasts into WindService starts, and the helper delivers those starts by hand.
 */
package se.valsara.scandinavianwind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

	private void pushBroadcast(String action, String extra, String value) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent." + action).addCategory("se.valsara.scandinavianwind").putExtra(extra, value));
		// The start made by C2DMReceiver is delivered to the test's service instance.
		Intent started = nextWindServiceStart();
		service.onStartCommand(started, 0, 1);
	}

	@Test
	public void registrationReachesServerAndMessageReloadsOpenSpotsChat() {
		// The first recorded start is the registration the app made when it started.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("c2dm-sender@mail.example", register.getStringExtra("sender"));
		assertNotNull((PendingIntent) register.getParcelableExtra("app"));

		WindSpotsActivity map = Robolectric.buildActivity(WindSpotsActivity.class).setup().get();
		// The map screen fetches the spot list, and spot 2 must be known before it can be added.
		waitFor(() -> app.getWindSpot(2) != null);
		WindSpotSetting wss = new WindSpotSetting("Visby");
		wss.setId(2);
		map.addWindSpotSetting(wss);
		MainWindAlertActivity main = Robolectric.buildActivity(MainWindAlertActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.spotLayout)).getChildAt(0).performClick();
		WindSpotActivity screen = Robolectric.buildActivity(WindSpotActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		pushBroadcast("REGISTRATION", "registration_id", "reg-1");
		waitFor(() -> servers.registrations.containsKey("reg-1"));
		// The server records spot 2, the spot whose screen is open.
		assertEquals(Integer.valueOf(2), servers.registrations.get("reg-1"));

		// Posted by someone else after the screen loaded its chat.
		waitFor(() -> servers.chats.containsKey(2));
		// Idling lets the screen's own chat load finish first, so the added line can arrive only
		// through the push.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		servers.chats.get(2).add("anna: Gusty");
		pushBroadcast("RECEIVE", "message", "chat");
		LinearLayout msgs = (LinearLayout) screen.findViewById(R.id.chatMsgsLayout);
		// Exactly one row is shown, because the reload replaced the list with the server's
		// messages.
		waitFor(() -> msgs.getChildCount() == 1);
		assertEquals("anna: Gusty", ((TextView) msgs.getChildAt(0)).getText().toString());
	}
}
