/*
 * Keeps the app's in-memory wind spots and the user's spot settings, and stores the settings in a
 * private SharedPreferences file as flat indexed keys. Settings are loaded lazily by
 * getWindSpotSettings, and every load or save first reconciles the spot list with them. Spot state
 * flows both ways: loading copies saved state into matching spots, and saving copies each spot's
 * current state back into its setting before writing. It also converts wind speeds to the chosen
 * unit and finds the spot nearest a location.
 */
package se.valsara.scandinavianwind;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;

public class WindApp extends Application {
	
	private ArrayList<WindSpot> windspots;
	/**
	 * Milliseconds timestamp of the last replace or merge of the spot list; it stays 0 until then,
	 * so getWindSpotsAge starts out very large.
	 */
	private long windspotupdatetime = 0;
	public String WS_SETTINGS_NAME = "WindSpotsSettings";
	private ArrayList<WindMap> windmaps = null;
	/**
	 * Stays null until getWindSpotSettings or setWindSpotSettings runs; addWindSpotSetting and
	 * saveState use it directly, so one of those must be called first.
	 */
	private ArrayList<WindSpotSetting> windspotsettings = null;

	
	public WindApp() {
	    windmaps = new ArrayList<WindMap>();
	    windmaps.add(new WindMap("danmark"));
	    windmaps.add(new WindMap("baltic"));
	    windmaps.add(new WindMap("northsea"));
	    windspots = new ArrayList<WindSpot>();
	}
	
	private ArrayList<WindSpotSetting> loadWindSpotSettings() {
		SharedPreferences sp = getSharedPreferences(WS_SETTINGS_NAME, Context.MODE_PRIVATE);
	
		ArrayList<WindSpotSetting> spots = new ArrayList<WindSpotSetting>();
		
		int t = 0;
		// Settings live under ws0_, ws1_, ... and reading stops at the first index with no name
		// key, so only a contiguous run from 0 is loaded.
		while (sp.contains(String.format("ws%d_name", t))) {
			String base = String.format("ws%d_", t);
			String name = sp.getString(base+"name","");
			double lat = sp.getFloat(base+"lat",0);
			double lon = sp.getFloat(base+"lon",0);
			// A stored entry without this key gets a minimum alert wind of 8.
			float alertminwind = sp.getFloat(base+"alertminwind",8);
			int id = sp.getInt(base+"id",-1);
			boolean own = sp.getBoolean(base+"own",false);
			boolean closest = sp.getBoolean(base+"closest",false);
			String alertwinddirs = sp.getString(base+"alertwinddirs", "");
			String statestring = sp.getString(base+"state", "");
			WindSpotSetting ws = new WindSpotSetting(name);
			ws.setPosition(lat, lon);
			ws.setOwnSpot(own);
			ws.setClosestSpot(closest);
			ws.setId(id);
			ws.setState(statestring);
			ws.setAlertMinWind(alertminwind);
			// An empty string leaves the setting's own alert directions untouched.
			if (alertwinddirs.length() > 0)
				ws.setAlertWindDirs(alertwinddirs);
			spots.add(ws);
			t++;
		}
		// Reconciling first makes each setting's id resolve to a spot in the state copy below.
		checkOwnWindSpots(spots);
		
		// Load state into windspots
		for (Iterator<WindSpotSetting> itr=spots.iterator(); itr.hasNext();) {
			WindSpotSetting setting = itr.next();
			WindSpot ws = getWindSpot(setting.id);
			if (ws != null)
				ws.setState(setting.state);
		}
		
		return spots;
	}	
	
	/**
	 * First pass adds a spot for each setting id not yet present; second pass drops only
	 * negative-id spots whose name matches no setting.
	 */
	private void checkOwnWindSpots(ArrayList<WindSpotSetting> wss) {
		// Make sure each spot setting has a matching windspot
		for (Iterator<WindSpotSetting> itr=wss.iterator(); itr.hasNext();) {
			WindSpotSetting setting = itr.next();
			WindSpot ws = getWindSpot(setting.id);
			if (ws == null) {
				ws = new WindSpot(setting.id, setting.name, setting.lat, setting.lon, windmaps);
				windspots.add(ws);
			}

		}
		
		// Remove own windspot that is not in our settings
		for (Iterator<WindSpot> itr=windspots.iterator(); itr.hasNext();) {
			WindSpot ws = itr.next();
			// Negative ids mark own spots (see addWindSpotSetting); spots with id 0 or above are
			// kept even when no setting names them.
			if (ws.getId() < 0) {
				boolean remove = true;
				for (Iterator<WindSpotSetting> itr2=wss.iterator(); itr2.hasNext();) {
					WindSpotSetting setting = itr2.next();
					if (setting.name == null ? ws.getName() == null : setting.name.equals(ws.getName())) {
						remove = false;
						break;
					}
				}
				
				if (remove) {
					itr.remove();
				}
			}
		}
		
	}
	
	public void addWindSpotSetting(WindSpotSetting ws) {
		// Id -1 means unassigned; the new id is one below the smallest, with -1 as the floor, so
		// the first own spot gets -2 and ids 5, -2, -4 give -5.
		if (ws.id == -1) {
			int minid = -1;
			for(Iterator<WindSpotSetting> itr=windspotsettings.iterator(); itr.hasNext();) {
				WindSpotSetting s = itr.next();
				if (s.id < minid)
					minid = s.id;
			}
			ws.id = minid-1;
		}
		
		WindSpot w = getWindSpot(ws.id);
		if (w != null) {
			// A known spot's coordinates replace whatever position the setting carried.
			ws.setPosition(w.getLat(), w.getLon());
		}
		
		windspotsettings.add(ws);
		saveWindSpotSettings(windspotsettings);
	}
	
	public void saveState() {
		saveWindSpotSettings(windspotsettings);
	}
	
	private void saveWindSpotSettings(ArrayList<WindSpotSetting> wss) {
		checkOwnWindSpots(wss);
		SharedPreferences sp = getSharedPreferences(WS_SETTINGS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		int t = 0;
		String base;
		for (Iterator<WindSpotSetting> itr=wss.iterator(); itr.hasNext();) {
			WindSpotSetting ws = itr.next();
			// Update state info
			WindSpot spot = getWindSpot(ws.id);
			if (spot != null) {
				String state = spot.getState();
				ws.setState(state);
			}
			// Keys are numbered by list position, not by id, so reordering the list renumbers the
			// stored entries.
			base = String.format("ws%d_", t);
			edit.putString(base+"name", ws.name);
			edit.putFloat(base+"lat", (float)ws.lat);
			// Coordinates are stored as float, so they come back with reduced precision.
			edit.putFloat(base+"lon", (float)ws.lon);
			edit.putBoolean(base+"own", ws.own);
			edit.putBoolean(base+"closest", ws.isclosest);
			edit.putInt(base+"id", ws.id);
			edit.putString(base+"state",ws.state);
			edit.putFloat(base+"alertminwind", ws.alertminwind);
			edit.putString(base+"alertwinddirs", ws.alertwinddirs);
			t++;
		}
		// Removing the name key one past the end stops the load loop there; for example shrinking
		// from 3 to 2 settings removes ws2_name, leaving older higher keys unreachable.
		base = String.format("ws%d_", t);
		edit.remove(base+"name");
		// commit writes synchronously before returning.
		edit.commit();
	}
	

	
	public double getWindConv() {
		String windunit = getWindUnit();
		double windconv = 1.0;
		// Factor from m/s; any unit other than knots or km/h, including m/s, gives 1.0.
		if (windunit.equals("knots"))
			windconv = 1.94384449244060469;
		if (windunit.equals("km/h"))
			windconv = 3.6;
		return windconv;
	}
	
	public String getWindUnit() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("windunit","m/s");
	}
	
	public ArrayList<WindSpotSetting> getWindSpotSettings() {
		if (windspotsettings == null) {
			windspotsettings = loadWindSpotSettings();
		}
		return windspotsettings;
	}
	
	public void setWindSpotSettings(ArrayList<WindSpotSetting> wss) {
		windspotsettings = wss;
		saveWindSpotSettings(windspotsettings);
	}
	
	public ArrayList<WindMap> getWindMaps() {
		return windmaps;
	}
	
	public void setWindSpots(ArrayList<WindSpot> windspots) {
		this.windspots = windspots;
		windspotupdatetime = System.currentTimeMillis();
	}

	/**
	 * Merges by name: a matched old spot is updated in place, an unmatched new one is appended,
	 * and old spots absent from newspots are kept.
	 */
	public void updateWindSpots(ArrayList<WindSpot> newspots) {

		for (Iterator<WindSpot> itr2=newspots.iterator(); itr2.hasNext();) {
			WindSpot newspot = itr2.next();
			boolean found = false;
			
			// The found flag ends the scan at the first name match.
			for (Iterator<WindSpot> itr=windspots.iterator(); itr.hasNext() && !found;) {
				WindSpot oldspot = itr.next();
				if (newspot.getName().equals(oldspot.getName())) {
					oldspot.updateFrom(newspot);
					found = true;
				}
			}
			if (!found) {
				windspots.add(newspot);
			}
		}
		
		windspotupdatetime = System.currentTimeMillis();
	}
	
	public long getWindSpotsAge() {
		return System.currentTimeMillis() - windspotupdatetime;
	}
	
	public ArrayList<WindSpot> getWindSpots() {
		return windspots;
	}
	
	/**
	 * Linear scan returning the first spot with this id, or null when none matches.
	 */
	public WindSpot getWindSpot(int id) {
		for (Iterator<WindSpot> itr=windspots.iterator(); itr.hasNext();) {
			WindSpot ws = itr.next();
			if (ws.getId() == id)
				return ws;
		}
		return null;
	}
	
	public WindSpot getClosestWindSpot(Location loc) {
		String locationProvider = LocationManager.NETWORK_PROVIDER;
		
		// Sentinel in metres larger than any distance on Earth; with an empty spot list the method
		// returns null.
		double mindist = 1e20;
		WindSpot closest = null;
		for (Iterator<WindSpot> itr = windspots.iterator(); itr.hasNext();) {
			WindSpot ws = itr.next();
			// A Location is built per spot only to use distanceTo, which gives metres; the
			// provider string is just a label.
			Location wsloc = new Location(locationProvider);
			wsloc.setLatitude(ws.getLat());
			wsloc.setLongitude(ws.getLon());
			double dist = wsloc.distanceTo(loc);
			if (dist < mindist) {
				mindist = dist;
				closest = ws;
			}
		}
		return closest;
	}
	
	public Location getLocation() {
		
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String locationProvider = LocationManager.NETWORK_PROVIDER;
		// Returns the last cached network fix without requesting a new one, so it can be null.
		Location loc = locationManager.getLastKnownLocation(locationProvider);
		return loc;
	}

}
