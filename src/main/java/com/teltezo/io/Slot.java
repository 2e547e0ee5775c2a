package com.teltezo.io;

/**
 * A sprite holding an index, kept in a {@link Node}.
 */
public final class Slot extends BaseSprite {

  /**
   * index is public and mutable, and nothing here checks its range.
   */
  public int index;


  /**
   * Creates a new slot.
   */
  public Slot(int index) {
    this.index = index;
  }
}
