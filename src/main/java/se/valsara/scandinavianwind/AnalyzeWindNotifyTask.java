/*
 * Walks the service's spot settings on a background thread and resolves each one to a WindSpot.
 * For each spot it scans the measurement list for the first hour whose lower wind bound reaches
 * the setting's minimum from one of the listed directions, and adds one line per matching spot. On
 * the main thread the state is saved, and a notification is shown only when at least one line was
 * built.
 */
package se.valsara.scandinavianwind;

import android.location.Location;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Measures each of my spots off the main thread and notifies of those where the wind reaches the
 * spot's min wind from one of its alert directions, naming the first such hour.
 */
class AnalyzeWindNotifyTask extends AsyncTask<Void,Void,String> {
	private WindService service;

	public AnalyzeWindNotifyTask(WindService service) {
		this.service = service;
	}

	@Override
	protected String doInBackground(Void... voids) {
		WindApp app = (WindApp)service.getApplication();
		String text = "";
		// Without a location fix there is no closest spot yet.
		Location loc = service.getLocation();
		// Iterates over a snapshot of the settings, so additions or removals made during the scan
		// don't reach this loop.
		for (WindSpotSetting wss : new ArrayList<WindSpotSetting>(service.getWindSpotSettings())) {
			// A closest-spot setting resolves to the service's closest spot, or to none without a
			// fix. Any other setting resolves by its id. A spot with no measurements is skipped.
			WindSpot ws = wss.isclosest ? (loc == null ? null : service.getClosestWindSpot()) : service.getWindSpot(wss.id);
			WindMeasList wms = ws == null ? null : ws.getWindMeas(null);
			if (wms == null) continue;
			// alertminwind is in m/s, like the measurements.
			List<String> dirs = Arrays.asList(wss.alertwinddirs.split(","));
			for (WindMeas wm : wms.meas) {
				// Only windfrom, the lower bound, is compared. With a minimum of 8, an hour of
				// 8-10 m/s matches.
				if (wm != null && wm.windfrom >= wss.alertminwind && dirs.contains(wm.getDirStr())) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(wm.timestamp.getDate());
					double windconv = app.getWindConv();
					// Speeds are multiplied by the app's unit factor and rounded to whole numbers,
					// and the hour is the measurement's hour of day in the default time zone.
					// Every line after the first starts with a newline, e.g. "Amager Strand: 8-10
					// m/s from W at 14:00".
					text += String.format("%s%s: %.0f-%.0f %s from %s at %d:00", text.length() > 0 ? "\n" : "", ws.getName(),
							wm.windfrom*windconv, wm.windto*windconv, app.getWindUnit(), wm.getDirStr(), cal.get(Calendar.HOUR_OF_DAY));
					// Only the first matching hour of each spot is reported.
					break;
				}
			}
		}
		return text;
	}

	@Override
	protected void onPostExecute(String text) {
		service.saveState();
		if (text.length() > 0)
			service.showNotification(text, true);
	}
}
