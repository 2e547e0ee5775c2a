/*
 * Doubly linked list entry holding one Slot between its next and prev neighbours.
 */
package com.teltezo.io;

public final class Node {

  public Node next;
  public Node prev;
  public Slot value;

  
  public Node(Slot value) {
    this.value = value;  
  }
}
