package com.teltezo.io;

import java.io.DataInputStream;
import java.io.InputStream;

/** 
 * Reads packets from the connection's input stream. 
 */
public final class PacketReader extends DataInputStream {


  /**
   * DataInputStream reads multi-byte values big-endian, high byte first.
   */
  public PacketReader(InputStream in) {
    super(in);
  }
}
