/*
 * Downloads the list in the background, decodes it as UTF-8 JSON and makes a WindSpot from each
 * object's id, name, lat, lon and status. All the spots share the app's wind maps. The handler is
 * always called on the main thread, with whatever was parsed.
 */
package se.valsara.scandinavianwind;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the shared spot list from the app's server and hands it to the handler on the main
 * thread; the list is empty when the server can't be had.
 */
class GetWindSpotListTask extends AsyncTask<Void,Void,ArrayList<WindSpot>> {
	private WindSpotListHandler handler;
	private WindApp app;

	public GetWindSpotListTask(WindSpotListHandler handler, WindApp app) {
		this.handler = handler;
		this.app = app;
	}

	@Override
	protected ArrayList<WindSpot> doInBackground(Void... voids) {
		ArrayList<WindSpot> spots = new ArrayList<WindSpot>();
		try {
			byte[] json = new HttpFetcher().fetchHttpBytes("http://windalert.author.example/windspots.php?action=list");
			JSONArray ja = new JSONArray(new String(json, "UTF-8"));
			// A malformed entry ends the loop at that point, but the spots parsed before it are
			// still returned.
			for (int t = 0; t < ja.length(); t++) {
				JSONObject jo = ja.getJSONObject(t);
				WindSpot ws = new WindSpot(jo.getInt("id"), jo.getString("name"), jo.getDouble("lat"), jo.getDouble("lon"), app.getWindMaps());
				ws.setStatus(jo.getString("status"));
				spots.add(ws);
			}
		}
		catch (Exception e) {
			Log.d("LBWS", "Error in getting the wind spot list.");
		}
		return spots;
	}

	@Override
	protected void onPostExecute(ArrayList<WindSpot> spots) {
		handler.onWindSpotList(spots);
	}
}
