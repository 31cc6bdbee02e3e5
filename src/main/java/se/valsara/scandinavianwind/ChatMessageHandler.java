/*
 * ChatMessagesTask calls this on the main thread, and only after a successful fetch.
 */
package se.valsara.scandinavianwind;

import java.util.ArrayList;

/**
 * Callback that receives a spot's latest chat messages.
 */
public interface ChatMessageHandler {
	void onChatMessagesUpdated(ArrayList<String> msgs);
}
