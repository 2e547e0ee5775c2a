package com.teltezo.io;

import java.io.IOException;

/**
 * Allows writing application messages to the connection.
 */
public interface Packet {

  /**
   * Gets the packet's type.
   */
  public byte typeId();

  /**
   * Writes the packet to the connection's output stream.
   */
  public void writeTo(PacketWriter out) throws IOException;
}
