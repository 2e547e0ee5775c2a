/*
 * Takes one chat message string for delivery; ServerConnection sends the nonempty ones to the
 * server.
 */
package com.teltezo.client;

public interface ChatListener {

    public abstract void sendChat(String message);

}
