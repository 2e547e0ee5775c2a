/*
 * Wraps a socket in a PacketReader and a PacketWriter and dispatches received messages to the
 * MessageHandler callbacks. connect must run before send or processIncoming, since it creates both
 * streams. Outgoing packets are written as a type byte followed by the packet body, then flushed.
 * processIncoming reads one type byte per call and calls the matching on-method; LoopThread.run
 * calls it repeatedly. Protocol and I/O failures are routed to onError.
 */
package com.teltezo.io;

import java.io.IOException;
import java.net.Socket;

/**
 * Manages the connection and its message handling strategy.
 */
public abstract class Connection extends LoopThread implements MessageHandler {

  private Socket socket;
  protected PacketReader input;
  protected PacketWriter output;
  protected boolean connected;


  public final void connect(Socket socket) throws IOException {
    this.socket = socket;
    try {
      // Disables Nagle batching so small packets go out at once, and sets a 60-second read
      // timeout. When the timeout expires, the blocked read throws an IOException.
      socket.setTcpNoDelay(true);
      socket.setSoTimeout(60 * 1000);
    } catch (NoSuchMethodError e) {
      System.out.println("WARNING: Nagle's algorithm enabled.");
    }
    input = new PacketReader(socket.getInputStream());
    output = new PacketWriter(socket.getOutputStream());
  }


  public final boolean isConnected() {
    return connected;
  }


  public final void disconnect() {
    try {
      input.close();
      output.close();
      socket.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  /**
   * Synchronized so that the type byte and body of two concurrent sends cannot interleave on the
   * stream.
   */
  public final synchronized void send(Packet packet)
    throws IOException {
    output.writeByte(packet.typeId());
    packet.writeTo(output);
    flush();
  }


  public final synchronized void flush() throws IOException {
    output.flush();
  }


  /** 
   * Called when a protocol error occurs.
   */
  public abstract void onError(ProtocolException err);


  /**
   * Receive messages.
   */
  public final void processIncoming() {
    try {
      synchronized (input) {
        byte msgId;
        // Each on-method is expected to read its own message body from input after the type byte.
        switch (msgId = input.readByte()) {
          case 51:
            onRemoveEntity();
            break;
          case 58:
            onHandshake();
            break;
          case 54:
            onStory();
            break;
          case 59:
            onPieceTaken();
            break;
          case 56:
            onEntityState();
            break;
          case 63:
            onStatus();
            break;
          case 61:
            onRemovePiece();
            break;
          case 53:
            onJoin();
            break;
          case 60:
            onAddPiece();
            break;
          case 55:
            onSync();
            break;
          case 52:
            onSay();
            break;
          case 62:
            onText();
            break;
          // Types 57 and 64 are consumed with no handler and no body read.
          case 57:
            break;
          case 64:
            break;
          default:
            Log.log("Received bad sequence '" + msgId + "'.");
            // An unknown byte raises an error only while connected is false. Otherwise it is
            // logged and skipped, and the next call reads on from there.
            if (!connected) {
              throw new ProtocolException("bad sequence '" + msgId + "'");
            }
        }
      }
    } catch (ProtocolException err) {
      onError(err);
    } catch (IOException e) {
      // End of stream and read timeouts arrive here and are wrapped as a "forced exit" error.
      onError(new ProtocolException("forced exit", e));
    }
  }
}
