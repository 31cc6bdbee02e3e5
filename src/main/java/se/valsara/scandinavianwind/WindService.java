/*
 * Runs in the background to keep wind alerts and home-screen widgets current. onCreate registers
 * for preference changes and a location fix, starts push registration, and sets an hourly wake-up
 * alarm that broadcasts to WindCheckReceiver. Intents that reach onStartCommand are dispatched by
 * action to wind analysis, push registration and messages, or widget redraws. AnalyzeWindNotify
 * refreshes the location when a setting follows the closest spot, and fetches the spot list first
 * if it is over a day old, so the notify task then starts from onWindSpotList. myspots and
 * lastlocation are shared state that the preference and location callbacks replace, and bound
 * clients reach all of this through WindBinder.
 */
package se.valsara.scandinavianwind;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * The service itself is the listener passed to the preference and location registrations, so
 * onDestroy unregisters this same instance from both.
 */
public class WindService extends Service
	implements SharedPreferences.OnSharedPreferenceChangeListener,LocationListener,WindSpotListHandler {

  private WindApp app = null;
	private C2DMHandler c2dmhandler = null;
    private AlarmManager am = null;
   private Location lastlocation = null;
	private NotificationManager nm = null;
	private ArrayList<WindSpot> windspots = null;
	/**
	 * Reloaded from the app on every preference change; AnalyzeWindNotify scans it for entries
	 * flagged as following the closest spot.
	 */
	private ArrayList<WindSpotSetting> myspots = null;



	@Override
	public void onCreate() {
	  app = (WindApp)getApplication();
		SharedPreferences sp = app.getSharedPreferences(app.WS_SETTINGS_NAME,Context.MODE_PRIVATE);
		// Registered on the named private settings file, not the default preferences that
		// showNotification reads, so only changes in this file reload myspots.
		sp.registerOnSharedPreferenceChangeListener(this);

		myspots = app.getWindSpotSettings();


		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        am = (AlarmManager)getSystemService(Service.ALARM_SERVICE);
		c2dmhandler = new C2DMHandler("c2dm-sender@mail.example",this);
		c2dmhandler.register();
        // Seeds lastlocation from the network provider's cached fix and asks for one fresh fix.
        updateLocation();

		Intent intent = new Intent(this,WindCheckReceiver.class);
        PendingIntent pintent = PendingIntent.getBroadcast(this,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
     // Fires every 3600000 ms (one hour), the first time 30000 ms after creation; because the
     // PendingIntent has the same request code and target, creating the service again replaces
     // this alarm instead of adding a second one.
     am.setRepeating(AlarmManager.RTC_WAKEUP,(new Date()).getTime()+30000,1*3600*1000,pintent);
	}

	/**
	 * Hours of the local day as fractions, so 6.5 means 06:30.
	 */
	class SunTimes { public double sunrisehour; public double sunsethour; }

	/**
	 * Calculates sunrise & sunset times
	 * @param lat	Latitude	(deg)
	 * @param lon	Longitude	(deg)
	 * @return sunrise and sunset as local hours of the day
	 */
	public SunTimes calcSunTimes(double lat, double lon) {
		SunTimes suntimes = new SunTimes();

		Calendar gmtcal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		gmtcal.set(Calendar.HOUR_OF_DAY, 12);
		gmtcal.set(Calendar.MINUTE, 0);		gmtcal.set(Calendar.SECOND, 0);

		// Solar noon: 12:00 UTC today shifted by the longitude's share of a day; lon 18 gives
		// 18/360*86400 = 4320 s earlier, which is 10:48 UTC.
		gmtcal.add(Calendar.SECOND, -(int)( (lon/360)*24*3600 ));

		Calendar cal = Calendar.getInstance(); cal.setTime(gmtcal.getTime());
		// Read back in the device's time zone, so in UTC+1 the 10:48 UTC noon becomes sunpeak
		// 11.8.
		double sunpeak = cal.get(Calendar.HOUR_OF_DAY)+ cal.get(Calendar.MINUTE)/60.0 + cal.get(Calendar.SECOND)/3600.0;

		double phi = lat/180*Math.PI;
		// Approximate solar declination as a yearly sine scaled by the tilt; on day 172,
		// (181/365.25-0.25)*2π is about 1.54 rad, giving a declination of about 23.4 degrees.
		double delta = Math.asin(Math.sin(2*Math.PI*((cal.get(Calendar.DAY_OF_YEAR)+9) / 365.25 - 0.25) ) *
				Math.sin(0.40927970959267024)); // axial tilt, 23.45 deg in radians
		// Cosine of the sunset hour angle from the sunrise equation; a value outside [-1,1] means
		// the sun does not cross the horizon that day.
		double cosw0 = (-Math.tan(phi))*Math.tan(delta);
		double sunsethour,sunrisehour;
		// Midnight sun is reported as a day spanning the full 0 to 24 hours.
		if (cosw0 < -1) { // sun always above horizon:
			sunsethour = 24; sunrisehour = 0;
		} else if (cosw0 > 1) { // sun always below horizon:
			// Polar night collapses to a zero-length day at solar noon.
			sunsethour = sunrisehour = sunpeak;
		} else {
			double w0 = Math.acos(cosw0);
			// π radians of hour angle equal 12 hours; at lat 59 with a declination of 23.4
			// degrees, cosw0 is about -0.72 and w0 about 2.37 rad, so sunset falls about 9.07 h
			// after sunpeak and sunrise 9.07 h before it.
			sunsethour = sunpeak+w0/Math.PI*12;
			sunrisehour = sunpeak- w0/Math.PI*12;
		}
		suntimes.sunrisehour = sunrisehour; suntimes.sunsethour = sunsethour;
		return suntimes;
	}

	/**
	 * Null until a fix is cached or arrives.
	 */
	public Location getLocation() { return lastlocation; }
    public void updateLocation() {
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		String locationProvider = LocationManager.NETWORK_PROVIDER;
        // Null when the provider has no cached fix.
        lastlocation = locationManager.getLastKnownLocation(locationProvider);
        // With zero minimum time and distance the first available fix is delivered, and
        // onLocationChanged then removes the listener, so each call is a one-shot request.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
    }

    public void onLocationChanged(Location location) {
       lastlocation = location;
       // Age in seconds is the current time minus the fix's UTC time, divided by 1000.
       Log.d("LBWS",String.format("Latest location %f,  %f, age %d s",lastlocation.getLatitude(),lastlocation.getLongitude(),(new Date().getTime()-lastlocation.getTime())/1000));
       LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
       locationManager.removeUpdates(this);
    }
    public void onStatusChanged(String provider, int status, Bundle extras) {
        
    }
    public void onProviderEnabled(String provider) {
    }
    public void onProviderDisabled(String provider) {
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Reloads on any key, not only spot keys.
		myspots = app.getWindSpotSettings();
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same WindBinder, which hands in-process clients this service
		// instance.
		return binder;
	}

	public WindSpot getWindSpot(int id) {
	  return app.getWindSpot(id);
	}

	public WindSpot getClosestWindSpot() {
	  // Passes lastlocation even when it is still null.
	  return app.getClosestWindSpot(getLocation());
	}

	public ArrayList<WindSpotSetting> getWindSpotSettings() { return myspots; }

	/*
	 * Returns the C2DM handler for requesting registration etc.
	 */
	public C2DMHandler getC2DMHandler() { return c2dmhandler; }

	/*
	 * On receiving message from other components
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted sticky service receives a null intent, and an intent without an action is
		// also ignored; both keep the service sticky.
		if (intent == null) return START_STICKY;
		if (intent.getAction() == null) return START_STICKY;
		String action = intent.getAction();

		if (action.equals("se.valsara.scandinavianwind.checkwind")) {
			AnalyzeWindNotify();
		} else if (action.equals("se.valsara.scandinavianwind.c2dmregister")) {
			if (c2dmhandler != null) c2dmhandler.registered(intent.getStringExtra("registration_id"));
		} else if (action.equals("se.valsara.scandinavianwind.c2dmmessage")) {
			if (c2dmhandler != null) c2dmhandler.message(intent);
		} else if (action.equals("se.valsara.scandinavianwind.updatewidgets")) {
			// Assumes the update intent carries the widget id array.
			int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			SharedPreferences sp = app.getSharedPreferences(app.WS_SETTINGS_NAME,Context.MODE_PRIVATE);
			for (int t=0;t<allWidgetIds.length;t++) {
				// Each widget's spot id and closest flag are stored under keys ending in the
				// widget id, with defaults of 0 and false; widgets whose spot the app no longer
				// knows are skipped.
				int spotid = sp.getInt("widgetWindId"+allWidgetIds[t],0);
				boolean isclosest = sp.getBoolean("widgetIsClosest"+allWidgetIds[t],false);
				WindSpot ws = app.getWindSpot(spotid);
				if (ws == null) continue;
				WindWidget ww = new WindWidget(this,allWidgetIds[t],ws,isclosest,this);
				ww.update();
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// remove the service's notification
		nm.cancel(NOTIFICATION);
		if (c2dmhandler != null) c2dmhandler.unregister();
		// A fix that has not arrived yet would otherwise keep the listener registered.
		((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		app.getSharedPreferences(app.WS_SETTINGS_NAME,Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * A string resource id reused as the notification id, so each alert replaces the previous one
	 * and onDestroy cancels it.
	 */
	private int NOTIFICATION = R.string.local_service_started;

	/**
	 * Tapping opens MainWindAlertActivity; sound and vibration are added to the defaults only when
	 * enabled in the default preferences.
	 */
	public void showNotification(String text,boolean isalarm) {
		PendingIntent contentIntent = PendingIntent.getActivity(this,0,new Intent(this, MainWindAlertActivity.class),0);
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.notification).setTicker(text).setWhen(System.currentTimeMillis())
				.setContentTitle(getText(R.string.app_name)).setContentText(text).setContentIntent(contentIntent).build();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.getBoolean("windalertsound",false)) 				notification.defaults |= Notification.DEFAULT_SOUND;
		if (sp.getBoolean("windalertvibrate",false)) 		notification.defaults |= Notification.DEFAULT_VIBRATE;
		nm.notify(NOTIFICATION,notification);
	}

	/**
	 * cancelAll removes every notification this app has posted, not just NOTIFICATION.
	 */
	public void hideNotifications() { nm.cancelAll(); }

	public void AnalyzeWindChart(WindSpot ws,WindServiceInterface wsi) {
		AnalyzeWindChartTask awct = new AnalyzeWindChartTask(ws,wsi,this);
		awct.execute();
	}

	/**
	 * Schedules a task to update the wind in the background
	 */
	public void AnalyzeWindNotify() {
		boolean starttask = true;

		Iterator<WindSpotSetting> itr = myspots.iterator();
		boolean hasclosest = false;
		while (itr.hasNext()) {
			WindSpotSetting wss = itr.next();
			if (wss.isclosest) hasclosest = true;
		}

		Log.d("LBWS",String.format("Wind spots age %d",app.getWindSpotsAge()));

		// update location if there is any setting for closest wind spot
		if (hasclosest) {
			updateLocation();
			// 86400000 ms is 24 hours; a stale list is fetched first and the notify task starts
			// after it arrives, in onWindSpotList, so it is not also started here. Lists are only
			// refreshed when a setting follows the closest spot.
			if (app.getWindSpotsAge() > 86400000) {
				new GetWindSpotListTask(this,app).execute();
				starttask = false;
			}
		}

		if (starttask) {
			AnalyzeWindNotifyTask awn = new AnalyzeWindNotifyTask(this);
			awn.execute();
		}
	}

	public void onWindSpotList(ArrayList<WindSpot> wss) {
		// The new list is stored before the analysis so the notify task works on the updated
		// spots.
		app.updateWindSpots(wss);
		Log.d("LBWS","Wind spot list updated.");
		AnalyzeWindNotifyTask awn = new AnalyzeWindNotifyTask(this);
		awn.execute();
	}

	/**
	 * Binder through which clients get direct access to the service.
	 */
	public class WindBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can obtain the service this way.
		 */
		WindService getService() {
			return WindService.this;
		}
	}
	private final IBinder binder = new WindBinder();

	public void saveState() {
	  app.saveState();
	}
}
