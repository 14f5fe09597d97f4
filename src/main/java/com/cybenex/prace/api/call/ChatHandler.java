package com.cybenex.prace.api.call;

/**
 * This interface defines the callback methods of chat
 */
public interface ChatHandler {

    /**
     * This method is invoked when receiving a chat message
     */
    public void onChatMessage(String jid, String message);

    /**
     * This method is invoked to get old chat messages
     */
    public void onArchiveChatMessage(String archive);

}
