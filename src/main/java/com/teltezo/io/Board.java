/*
 * Keeps a board as one byte per cell, parsed from a string of digit characters and turned back
 * into one by toString. load converts the string, calls onCellChanged for every cell and then
 * onCellVisited for every cell. Subclasses supply both callbacks. describeCell compares a cell
 * with its four neighbours, and the board runs as a LoopThread with a fixed delay.
 */
package com.teltezo.io;

import com.teltezo.io.xml.XmlParser;

/**
 * A grid-based board.
 */
public abstract class Board extends LoopThread {


  public static int sizeX = 16;
  public static int sizeY = 16;
  public static int cellWidth = 12;
  public static int cellHeight = 12;
  private static String[] dirNames = {
    "C", "S", "E", "SE", "W", "SW", "C",
    "S", "N", "C", "NE", "E", "NW", "W",
    "N", "C",
  };
  private byte[] cells;


  public Board(long delay) {
    super(delay);
  }
  
  
  /**
   * Stores the low byte of value and returns the whole board re-encoded, so the caller gets the
   * new state string at once.
   */
  public final String setCell(int index, int value) {
    cells[index] = (byte)value;
    return toString();
  }


  public final void load(String data) {
    int size = data.length();
    cells = new byte[size];
	// Each char is narrowed to one byte, and subtracting 48 then maps '0'..'9' to 0..9, so "305"
	// becomes 3, 0, 5.
	data.getBytes(0, size, cells, 0);
    for (int i = 0; i < size; i++) {
      cells[i] -= 48;
      int x = i % cellWidth;
      int y = i / cellWidth;
      onCellChanged(i, cells[i], x, y);
    }
    // The visit pass starts only after every cell has been decoded, so callbacks can read any
    // neighbour's final value.
    for (int i = 0; i < size; i++) {
      onCellVisited(i, i % cellWidth, i / cellWidth);
    }
  }


  public abstract void onCellChanged(
    int index, int value, int x, int y);


  public abstract void onCellVisited(
    int index, int x, int y);


  public final String describeCell(
    int index, int value, boolean withName) {
    // The bits of mod are 1 for up, 2 for left, 4 for right and 8 for down. A bit is set when that
    // neighbour is off the grid or equals value. With equal up and left but differing right and
    // down, mod is 3, which gives "SE".
    byte mod = 0;
    // found ends as the last differing neighbour checked, so down overrides right, right overrides
    // left, and left overrides up. It stays 0 when none differ.
    byte found = 0;
    if (index - cellWidth >= 0 &&
      value != cells[index - cellWidth]) {
      found = cells[index - cellWidth];
    } else {
      mod++;
    }
    if (index % cellWidth != 0 &&
      value != cells[index - 1]) {
      found = cells[index - 1];
    } else {
      mod += 2;
    }
    if ((index + 1) % cellWidth != 0 &&
      index + 1 < cellWidth * cellHeight &&
      value != cells[index + 1]) {
      found = cells[index + 1];
    } else {
      mod += 4;
    }
    if (index + cellWidth < cellWidth * cellHeight &&
      value != cells[index + cellWidth]) {
      found = cells[index + cellWidth];
    } else {
      mod += 8;
    }
    String key = "";
    if (withName) {
      key = XmlParser.getById(found).getString("name") + "_";
    }
    return key + dirNames[mod];
  }


  public String toString() {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < cells.length; i++) {
      // Adds 48 back, which reverses the decoding in load.
      buf.append((char)(cells[i] + 48));
    }
    return buf.toString();
  }
}
