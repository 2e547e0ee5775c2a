package com.teltezo.io;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Utility logger.
 */
public final class Log {

  private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private static boolean enabled = true;


  /**
   * Logs a simple message.
   */
  public static void log(Object o) {
    // A null message prints as "WARNING: null." instead of failing.
    if (o == null) {
      o = "" + null + ".";
      print("WARNING: " + o);
    } else {
      print(o);
    }
  }


  /**
   * Prints the given message to the console.
   */
  private static void print(Object o) {
    if (enabled) {
      System.out.println(o);
    }
  }
}
