package com.teltezo.io;

import java.io.IOException;

/**
 * Message handling strategy interface.
 */
public interface MessageHandler {

  /**
   * Called by Connection.processIncoming after the type byte is read. onQuit cannot throw
   * IOException.
   */
  public void onHandshake() throws IOException;
  public void onLeave() throws IOException;
  public void onJoin() throws IOException;
  public void onReady() throws IOException;
  public void onSync() throws IOException;
  public void onLogin() throws IOException;
  public void onRequestState() throws IOException;
  public void onChat() throws IOException;
  public void onScore() throws IOException;
  public void onReset() throws IOException;
  public void onQuit();
  public void onPong() throws IOException;
}
