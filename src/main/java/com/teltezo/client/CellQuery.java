package com.teltezo.client;

/**
 * Per-cell questions about a grid addressed by column and row.
 */
public interface CellQuery {

    public abstract boolean isWalkable(int column,int row);

    public abstract boolean isBlocked(int column,int row);

    public abstract boolean isVisible(int column,int row);

}
