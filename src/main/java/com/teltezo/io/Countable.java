package com.teltezo.io;

/**
 * Anything that reports how many elements it holds.
 */
public interface Countable {


  public int size();
}
