/*
 * Reads the spot id from the host of the launching intent's data URI, titles the screen with the
 * spot's name and starts a single "get" request for at most maxposts messages. The task then calls
 * onChatMessagesUpdated, which replaces the shown list.
 */
package se.valsara.scandinavianwind;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;

/**
 * Shows the chat of the spot given as spot://<id>.
 */
public class ChatActivity extends SherlockActivity implements ChatMessageHandler {
	private int maxposts = 50;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		WindApp app = (WindApp)getApplication();
		WindSpot ws = app.getWindSpot(Integer.parseInt(getIntent().getData().getHost()));
		setTitle(ws.getName());
		new ChatMessagesTask(ws, this, "get", "", "", maxposts, "").execute();
	}

	@Override
	public void onChatMessagesUpdated(ArrayList<String> msgs) {
		LinearLayout ll = (LinearLayout)findViewById(R.id.chatMessages);
		// Cleared first so the view shows exactly the received messages rather than adding to the
		// old ones.
		ll.removeAllViews();
		for (String msg : msgs) {
			TextView tv = new TextView(this);
			tv.setText(msg);
			tv.setTextColor(Color.BLACK);
			ll.addView(tv);
		}
	}
}
