/*
 * Keeps the push registration id and the watched spot id, and sends the pair to the server
 * whenever either changes once an id is known. register and unregister start the push service with
 * intents addressed to its package. The REGISTRATION answer must come back through registered,
 * which sends the first report. Incoming messages go to every added handler in the order the
 * handlers were added.
 */
package se.valsara.scandinavianwind;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Registers the app with the phone's push service (C2DM), tells the app's server the registration
 * id and the spot being watched, and hands push messages to the added handlers.
 */
public class C2DMHandler {
	private String sender;
	private Context context;
	/**
	 * Null until registered is called, and while it is null tellServer sends nothing.
	 */
	private String registrationid = null;
	/**
	 * Stays -1 until a spot is set, so a report sent before that carries id -1.
	 */
	private int windspotid = -1;
	private ArrayList<C2DMMessageHandler> handlers = new ArrayList<C2DMMessageHandler>();

	public C2DMHandler(String sender, Context context) {
		this.sender = sender;
		this.context = context;
	}

	/**
	 * The push service answers with a REGISTRATION broadcast, which C2DMReceiver hands to
	 * registered through WindService.
	 */
	public void register() {
		Intent intent = pushServiceIntent("com.google.android.c2dm.intent.REGISTER");
		intent.putExtra("sender", sender);
		context.startService(intent);
	}

	public void unregister() {
		context.startService(pushServiceIntent("com.google.android.c2dm.intent.UNREGISTER"));
	}

	private Intent pushServiceIntent(String action) {
		Intent intent = new Intent(action);
		intent.setPackage("com.google.android.gsf");
		// Tells the push service which app asks.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		return intent;
	}

	public void registered(String registrationid) {
		this.registrationid = registrationid;
		tellServer();
	}

	public void setWindSpot(int windspotid) {
		// Only a real change is sent; setting the same id again sends nothing.
		if (windspotid != this.windspotid) {
			this.windspotid = windspotid;
			tellServer();
		}
	}

	public void addMessageHandler(C2DMMessageHandler handler) {
		// Adding the same handler twice has no effect, so each message reaches it once.
		if (!handlers.contains(handler))
			handlers.add(handler);
	}

	public void removeMessageHandler(C2DMMessageHandler handler) {
		handlers.remove(handler);
	}

	public void message(Intent intent) {
		// Handlers run on the caller's thread, one after another.
		for (C2DMMessageHandler handler : handlers)
			handler.onC2DMMessage(intent);
	}

	private void tellServer() {
		// Without a registration id nothing is sent; a later call to registered sends the spot id
		// current at that time.
		if (registrationid == null) return;
		final String urlstr = "http://windalert.author.example/c2dm.php?action=register&regid="+URLEncoder.encode(registrationid)+"&id="+windspotid;
		// The request runs in the background and its reply is ignored. A failure is only logged
		// and is not retried.
		new AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				try {
					new HttpFetcher().fetchHttpBytes(urlstr);
				}
				catch (IOException e) {
					Log.d("LBWS", "Error in registering for push messages.");
				}
				return null;
			}
		}.execute();
	}
}
