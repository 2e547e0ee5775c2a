package com.teltezo.client;

/**
 * A widget that takes mouse presses, drags and releases at a point of the game area.
 */
public interface CellQuery {

    public abstract boolean mouseDown(int x,int y);

    public abstract boolean mouseDrag(int x,int y);

    public abstract boolean mouseUp(int x,int y);

}
