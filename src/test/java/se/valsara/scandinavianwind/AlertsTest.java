/*
 * Drives the app through Robolectric against the replacement servers to check the alert paths.
 * These are the settings screen and wind unit, the hourly check that notifies when a spot's limits
 * are met, starting the check at boot, and resolving the closest spot from the location fix.
 * Alarms are fired through the shadow alarm manager. Robolectric only records service starts, so
 * the start an alarm causes is delivered to the service by hand.
 */
package se.valsara.scandinavianwind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.afree.chart.AFreeChart;
import org.afree.chart.axis.ValueAxis;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class AlertsTest extends AppTest {

	/**
	 * Adds an own spot with an alert minimum and a direction list, then saves the app state so the
	 * limits are stored with the spot.
	 */
	private WindSpotSetting spotWithLimits(String name, double lat, double lon, float minwind, String dirs) {
		WindSpotSetting wss = addOwnSpot(name, lat, lon);
		wss.setAlertMinWind(minwind);
		wss.setAlertWindDirs(dirs);
		app.saveState();
		return wss;
	}

	/** Fires the service's hourly alarm as the phone does, and runs the service it starts. */
	private void fireAlarm() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires the earliest scheduled alarm, so the service must have scheduled one before this
		// is called.
		shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
		runStartedService();
	}

	private void runStartedService() {
		Intent started = nextWindServiceStart();
		// The alarm must start the service with the checkwind action; that start is then passed to
		// onStartCommand directly.
		assertEquals("se.valsara.scandinavianwind.checkwind", started.getAction());
		service.onStartCommand(started, 0, 1);
	}

	private Notification waitForNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).size() > 0);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// Cancelling leaves no notification behind, so the next wait sees only a new one.
		nm.cancelAll();
		return n;
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void settingsEditPreferencesAndUnitChangesCharts() throws Exception {
		forecast("* 0 9 270");
		addOwnSpot("Amager Strand", 55.66, 12.65);
		MainWindAlertActivity main = Robolectric.buildActivity(MainWindAlertActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertTrue(((CheckBoxPreference) settings.findPreference("windalertservice")).isChecked());
		assertTrue(!((CheckBoxPreference) settings.findPreference("windalertvibrate")).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("windchartannotations")).isChecked());
		((ListPreference) settings.findPreference("windunit")).setValue("knots");

		ViewGroup spots = (ViewGroup) main.findViewById(R.id.spotLayout);
		waitFor(() -> ReflectionHelpers.getField(spots.getChildAt(0), "chart") != null);
		ValueAxis axis = ((AFreeChart) ReflectionHelpers.getField(spots.getChildAt(0), "chart")).getPlot().getRangeAxis();
		assertEquals("Wind [knots]", ((org.afree.chart.axis.Axis) axis).label);
		// An upper bound of 21 in m/s is converted through km/h: 21 × 3.6 / 1.852 ≈ 40.82 knots.
		assertEquals(21 * 3.6 / 1.852, axis.upper, 0.01);
	}

	@Test
	public void hourlyAlarmNotifiesSpotsWhoseLimitsTheWindMeets() throws Exception {
		forecast("* 0 9 270");
		// With this forecast the notification names Amager Strand alone, which wants 8 from W or
		// NW. Visby needs 12, and Scheveningen lists only E and N.
		spotWithLimits("Amager Strand", 55.66, 12.65, 8, "W,NW");
		spotWithLimits("Visby", 57.64, 18.29, 12, "W");
		spotWithLimits("Scheveningen", 52.11, 4.27, 4, "E,N");
		fireAlarm();
		Notification n = waitForNotification();
		assertTrue(text(n), text(n).matches("Amager Strand: 8-10 m/s from W at \\d+:00"));
		// With the sound and vibration preferences off the notification has no defaults, and
		// turning both on must set both flags.
		assertEquals(0, n.defaults);

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("windalertsound", true)
				.putBoolean("windalertvibrate", true).commit();
		fireAlarm();
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, waitForNotification().defaults);
	}

	@Test
	public void bootStartsTheCheckUnlessAlertsAreOff() throws Exception {
		// Booting must start the service with the checkwind action.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("se.valsara.scandinavianwind.checkwind", nextWindServiceStart().getAction());

		// With alerts off, neither the boot nor the next scheduled alarm may start the service.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("windalertservice", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
		assertNull(nextWindServiceStart());
	}

	@Test
	public void closestSpotSettingFetchesListAndUsesLocation() throws Exception {
		forecast("* 0 9 270");
		// The fix near Visby makes it the closest listed spot, even though the setting was added
		// with id 1 and Amager's name.
		locateAt(57.5, 18.0);
		addClosestSpot(1, "Amager Strand");
		fireAlarm();
		assertTrue(text(waitForNotification()).startsWith("Visby: 8-10 m/s from W"));
		// The check must have fetched the spot list within the last minute, that is, an age under
		// 60000 ms.
		assertTrue(app.getWindSpotsAge() < 60000);
	}
}
