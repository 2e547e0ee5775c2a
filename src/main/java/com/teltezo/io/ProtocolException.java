/*
 * Checked exception through which Connection reports unknown message types and wrapped I/O
 * failures to onError.
 */
package com.teltezo.io;

/** 
 * Thrown when a protocol error occurs.
 */
public final class ProtocolException extends Exception {


  public ProtocolException(String msg) {
    super(msg);
  }

  
  public ProtocolException(Throwable t) {
    super(t);
  }


  public ProtocolException(String msg, Throwable t) {
    super(msg, t);
  }
}
