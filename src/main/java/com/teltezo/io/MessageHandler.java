package com.teltezo.io;

import java.io.IOException;

/**
 * Message handling strategy interface.
 */
public interface MessageHandler {

  /**
   * Called by Connection.processIncoming after the type byte is read. onText cannot throw
   * IOException.
   */
  public void onHandshake() throws IOException;
  public void onSay() throws IOException;
  public void onJoin() throws IOException;
  public void onStory() throws IOException;
  public void onSync() throws IOException;
  public void onRemoveEntity() throws IOException;
  public void onEntityState() throws IOException;
  public void onPieceTaken() throws IOException;
  public void onAddPiece() throws IOException;
  public void onRemovePiece() throws IOException;
  public void onText();
  public void onStatus() throws IOException;
}
