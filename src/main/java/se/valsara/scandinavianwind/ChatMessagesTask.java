/*
 * Builds one request carrying the action, spot id, limit, URL-encoded message, device id and
 * nickname. The reply is read as a UTF-8 JSON array of strings, and at most maxposts of them are
 * kept in order. Any failure in fetching, decoding or parsing ends in null, which onPostExecute
 * ignores.
 */
package se.valsara.scandinavianwind;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Gets ("get") or posts to ("post") a spot's chat on the app's server and hands the spot's latest
 * messages, at most maxposts, to the handler on the main thread.
 */
class ChatMessagesTask extends AsyncTask<Void,Void,ArrayList<String>> {
	private WindSpot ws;
	private ChatMessageHandler handler;
	private String action;
	private String message;
	private String deviceid;
	private int maxposts;
	private String nickname;

	public ChatMessagesTask(WindSpot ws, ChatMessageHandler handler, String action, String message, String deviceid, int maxposts, String nickname) {
		this.ws = ws;
		this.handler = handler;
		this.action = action;
		this.message = message;
		this.deviceid = deviceid;
		this.maxposts = maxposts;
		this.nickname = nickname;
	}

	@Override
	protected ArrayList<String> doInBackground(Void... voids) {
		// The text fields are URL-encoded, but action is inserted as given, so it must already be
		// valid in a URL.
		String urlstr = "http://windalert.author.example/chat.php?action="+action+"&id="+ws.getId()+"&max="+maxposts
				+"&msg="+URLEncoder.encode(message)+"&deviceid="+URLEncoder.encode(deviceid)+"&nick="+URLEncoder.encode(nickname);
		try {
			JSONArray ja = new JSONArray(new String(new HttpFetcher().fetchHttpBytes(urlstr), "UTF-8"));
			ArrayList<String> msgs = new ArrayList<String>();
			// The limit is applied here as well, so a longer reply is cut. For example, 60 entries
			// with 50 allowed keeps entries 0 to 49.
			for (int t = 0; t < ja.length() && t < maxposts; t++)
				msgs.add(ja.getString(t));
			return msgs;
		}
		catch (Exception e) {
			Log.d("LBWS", "Error in getting the chat messages.");
		}
		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<String> msgs) {
		// A failure leaves the messages shown as they were.
		if (msgs != null)
			handler.onChatMessagesUpdated(msgs);
	}
}
