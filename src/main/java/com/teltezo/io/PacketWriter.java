package com.teltezo.io;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Writes packets to the connection's output stream.
 */
public final class PacketWriter extends DataOutputStream {

  /**
   * DataOutputStream writes big-endian, so writeShort sends the high byte first.
   */
  public PacketWriter(OutputStream out) {
    super(out);
  }
}
