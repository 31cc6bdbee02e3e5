/*
 * Sends one change to a wind spot on the server in the background: its name and a status such as
 * active or deleted, together with the user's chat nickname from the default preferences.
 * doInBackground builds the query URL, reads the whole reply into one string and returns null on
 * an I/O error. onPostExecute then parses that reply as a JSON array on the UI thread.
 */
package se.valsara.scandinavianwind;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;

class ModifyWindSpotTask extends AsyncTask<Void,Void,String> {
	private WindApp app = null;
	private String name = "";
	private int id=0; 
	private String status = "active";
	
	public ModifyWindSpotTask(WindApp app,int id,String name,String status){
		this.app = app;
		this.name = name;
		this.id = id;
		this.status = status;
	}
	@Override
	protected void onPreExecute(){
		
	}
	@Override
	protected String doInBackground(Void... voids) {
		String jsonstring=null;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		// If no nickname is set, the nick parameter is sent empty.
		String nickname = sp.getString("chatnick", "");
		
		String urlstr = "http://windalert.author.example/windspots.php?action=modify&name="+URLEncoder.encode(name)+"&id="+id+"&status="+status+"&nick="+URLEncoder.encode(nickname);
		try{
			StringBuilder buf = new StringBuilder();
			HttpURLConnection conn = (HttpURLConnection)(new URL(urlstr)).openConnection();
			conn.setDoInput(true);
			conn.connect();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			// readLine drops line breaks, so the reply is joined into one line; the JSON parse
			// does not need them.
			while((line=reader.readLine()) != null){
				buf.append(line);
			}
			jsonstring = buf.toString();
		}
		catch(IOException e){
			jsonstring = null;
		}
		return jsonstring;
	}
	@Override
	protected void onPostExecute(String jsonstring){
		try{
			// A null reply from a failed request, or a reply that is not an array whose first item
			// is an integer string, lands in the catch and is only logged.
			JSONArray ja = new JSONArray(jsonstring);
			int n = Integer.parseInt(ja.getString(0));
		}
		catch(Exception e){
			Log.d("LBWS","Error in parsing json string.");
		}
	}
}
