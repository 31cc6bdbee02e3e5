/*
 * Sends the spot's name and coordinates, with the stored chat nickname, as one request in the
 * background; when no nickname is set an empty one is sent. The reply is ignored and a failure is
 * only logged, so the caller learns nothing of the outcome.
 */
package se.valsara.scandinavianwind;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Submits an own spot to the app's server, with the chat nickname, for others to use.
 */
class PostWindSpotTask extends AsyncTask<Void,Void,Void> {
	private WindApp app;
	private String name;
	private double lat;
	private double lon;

	public PostWindSpotTask(WindApp app, String name, double lat, double lon) {
		this.app = app;
		this.name = name;
		this.lat = lat;
		this.lon = lon;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		String nickname = PreferenceManager.getDefaultSharedPreferences(app).getString("chatnick", "");
		String urlstr = "http://windalert.author.example/windspots.php?action=add&name="+URLEncoder.encode(name)+"&lat="+lat+"&lon="+lon+"&nick="+URLEncoder.encode(nickname);
		try {
			new HttpFetcher().fetchHttpBytes(urlstr);
		}
		catch (IOException e) {
			Log.d("LBWS", "Error in submitting the wind spot.");
		}
		return null;
	}
}
