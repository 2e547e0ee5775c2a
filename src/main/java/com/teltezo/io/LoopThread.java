/*
 * Runs a subclass's work on its own thread. start sets running and launches run, which calls init
 * once and then calls processIncoming in a loop until stop clears running. Between passes it
 * sleeps delayMillis when that is positive. A ProtocolException from init ends the thread.
 */
package com.teltezo.io;

/**
 * A continuous loop thread manager.
 */
public abstract class LoopThread implements Runnable {

  private Thread thread;
  private long delayMillis;
  /**
   * Volatile so that a stop called from another thread is seen by the loop.
   */
  private volatile boolean running;
  private boolean yieldEnabled;


  public LoopThread() {
  }


  public LoopThread(long delayMillis) {
    this.delayMillis = delayMillis;
  }


  public final void start() {
    running = true;
    thread = new Thread(this);
    thread.setPriority(Thread.NORM_PRIORITY);
    thread.start();
  }


  public final void stop() {
    running = false;
  }


  public void run() {
    try {
      init();
      while (running) {
        processIncoming();
        if (delayMillis > 0) {
          try {
            Thread.sleep(delayMillis);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        if (yieldEnabled) {
          Thread.yield();
        }
      }
    } catch (ProtocolException e) {
      e.printStackTrace();
    }
  }


  public void init() throws ProtocolException {
  }


  public abstract void processIncoming();
}
