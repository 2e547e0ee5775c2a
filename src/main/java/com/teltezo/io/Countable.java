package com.teltezo.io;

/**
 * Anything that reports its id.
 */
public interface Countable {


  public int getId();
}
