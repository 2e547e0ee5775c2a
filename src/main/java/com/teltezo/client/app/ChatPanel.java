package com.teltezo.client.app;

import com.teltezo.client.ChatListener;
import com.teltezo.client.Game;
import com.teltezo.client.display.PickupSprite;
import com.teltezo.client.display.TextPanel;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Panel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A scrolling text box that lists the names of pickup sprites.
 * The names are displayed in a <tt>TextPanel</tt>, one per line.
 *
 * @see PickupSprite
 * @see TextPanel
 */


public final class ChatPanel extends Panel 
{

    /**
    * Constructs a new <tt>ChatPanel</tt> with the specified number of 
    * columns and one row.
    * @param c the control that is notified of panel events.
    * @param columns the number of columns in the text field.
    * @param game the game that the panel belongs to.
    */
    public ChatPanel(EditorWindow c, int columns, Game game)
    {
        // Default to a single row. 
        this(c, columns, 1, game);

    } // end default constructor


    /**
    * Constructs a new <tt>ChatPanel</tt> with the specified number of 
    * columns and rows.
    * @param c the control that is notified of panel events.
    * @param columns the number of columns in the text field.
    * @param rows the number of rows in the text field.
    * @param game the game that the panel belongs to.
    */
    public ChatPanel(EditorWindow c, int columns, int rows, Game game)
    {
        controller = c;
        entities = new Hashtable();
        input = new TextPanel(game, columns, rows, false, 0);
        // The panel starts inactive, so keyDown passes every key on until activate is called.
        active = false;

    } // end constructor


    /**
    * Processes a key pressed event on a <tt>ChatPanel</tt>.
    * Space and the navigation keys are left to the parent, and the
    * remaining characters are added to the text field.
    * The handler only returns <tt>true</tt> if the panel processed the
    * keystroke itself instead of passing it on to the parent.
    * @param evt the event that contains input information.
    * @param key the character code associated with the key that triggered 
    * the event.
    * @return <tt>true</tt> if the object processed the keystroke.
    */
    public final boolean keyDown(Event evt, int key)
    {
        // Check whether the box is active. 
        if (active) {
            switch (key) {
                // Deletion. 
                case Event.BACK_SPACE:
                {
                    input.backspace();
                    break;
                } // end case

                // Escape key. 
                case Event.ESCAPE:
                {
                    // Generate an event to deactivate the panel. 
                    Event e = new Event(this, Event.WINDOW_DESTROY, null);
                    // Escape is sent to the chat control as a WINDOW_DESTROY event targeted at
                    // this panel, not to the panel's parent.
                    controller.handleEvent(e);
                    break;
                } // end case

                // Space and the up, down, left, and right navigation keys
                // are passed on to the parent. 
                case ' ':
                case Event.UP:
                case Event.DOWN:
                case Event.LEFT:
                case Event.RIGHT:
                {
                    // Returning false leaves space and the arrow keys to the parent even while the
                    // panel is active.
                    return false;
                } // end case

                default:
                {
                    // Skip the characters 35 to 37 and codes from 255 up. 
                    if ((key < 35 || key > 37) && key < 255) {
                        input.typeKey(key);
                    } // end if 

                    break;
                } // end case
            } // end switch

            // Redraw. 
            repaint();
            return true;
        } // end if 

        // Otherwise, let the parent handle the event. 
        return false;

    } // end method


    /** 
    * Sets the typing focus to the <tt>ChatPanel</tt> after an incoming
    * mouse click event.
    * Delegates to the {@link EditorWindow#releaseOthers} method in
    * the caller.
    * @param evt the incoming event.
    * @return <tt>true</tt> if the handler processed the event.
    */
    public final boolean mouseDown(Event evt, int x, int y)
    {
        // Give the text field the focus. 
        input.setLocked(true);

        // Pass the event to the panel. 
        input.onPress(x, y);

        // Notify the control that the focus has changed. 
        controller.releaseOthers(this);
        repaint();
        // The focus is set and the control is notified even when the panel is inactive. The click
        // is still reported as unhandled until activate has been called.
        return active;

    } // end method


    /**
    * Returns the text that is in the scrolling text box.
    * This is the free text input from the user.
    * @return the contents of the text box. 
    */
    public final String getText()
    {
        return input.getText();

    } // end method


    /**
    * Sets the contents of the scrolling text panel.
    * @param string the string to place in the panel.
    */
    public final void setText(String string)
    {
        input.setText(string);
        
    } // end method


    /**
    * Sets the listener of the text panel.
    * @param obj the object that responds to incoming events.
    */
    public final void setController(ChatListener obj)
    { 
        input.setController(obj);

    } // end method


    /**
    * Makes a press send the panel's text to its listener; the argument is not used.
    * @param enabled ignored.
    */
    public final void setCallbackEnabled(boolean enabled)
    {
        input.setCallbackEnabled(true);

    } // end method


    /** 
    * Makes the <tt>ChatPanel</tt> active; the argument is not used.
    * @param b ignored.
    */
    public final void activate(boolean b)
    { 
        active = true;

    } // end method


    /**
    * Sets the list of items that the player is currently set to
    * pick up.
    * @param items the items list to set.
    */
    public final void setItems(Vector items)
    {
        input.setSelectedWords(items);
        
    } // end method


    /**
    * Sets the tint color used for the panel; the argument is not used.
    * @param tint ignored.
    */
    public final void setTintColor(int tint)
    { 
        // The colour is fixed whatever tint is passed.
        input.setColor(0xffdddddd);

    } // end method


    /**
    * Draws a border around the panel.
    */
    public final void setBordered() 
    { 
        input.setBordered(true);

    } // end method


    /**
    * Tests whether the text field within the panel is in a state
    * of edit lock.
    * @return <tt>true</tt> if the text field is edit-locked.
    */
    public final boolean isEditing()
    {
        return input.isLocked();

    } // end method


    /**
    * Takes the focus away from the text field; the argument is not used.
    * @param value ignored.
    */
    public final void release(boolean value) 
    { 
        input.setLocked(false);

    } // end method


    /**
    * Adds a group of lines to the text panel.
    * Assumes that the lines are delimited with newlines.
    */
    private void addWords(String s)
    {
        // Add the words to the text panel. 
        text = "";
        StringTokenizer tokens = new StringTokenizer(s, "\n");
        while (tokens.hasMoreTokens()) {
            appendLine(tokens.nextToken().trim());
        } // end while

    } // end addWords


    /**
    * Adds an item to the scrolling text box.
    * @param sprite the new sprite that was uncovered. 
    */
    public final void addEntry(PickupSprite sprite)
    {
        // Check whether the item already uncovered. 
        if (!entities.containsKey(sprite.getItemName())) {
            // Add the item to the table. 
            entities.put(sprite.getItemName(), sprite);

            // Add the word to the panel. 
            appendLine(sprite.getItemName());
        } // end if 

    } // end method


    /**
    * Adds a line to the scrolling text box.
    * A space and newline are appended to the end of every word.
    * @param word the word to add to the list.
    */
    private void appendLine(String word)
    {
        // text keeps its own copy of every line so that removeEntry can rebuild the panel from it.
        // Each word is stored as word + " \n".
        text = text.concat(word.concat(" \n"));
        input.appendText(word.concat(" \n"));
        repaint();

    } // end appendLine


    /**
    * Filters the hash table entries for words not in the list of words to
    * include. 
    * @param wordList the list of words to filter for. 
    * @return the entries in the hash table which match word strings
    * found in <tt>wordList</tt>.
    */
    public final Vector filterEntries(Vector wordList)
    {
        // Iterate through the items and add back matching entries. 
        Vector e = new Vector();
        // Results follow the Hashtable's enumeration order, not the order in which entries were
        // added. An empty wordList gives an empty vector.
        for (Enumeration nodes = entities.elements();
             nodes.hasMoreElements();) {
            // Get the next node. 
            PickupSprite sprite = (PickupSprite)nodes.nextElement();

            // Check whether the sprite is in the word list. 
            if (wordList.contains(sprite.getItemName())) {
                e.add(sprite);
            } // end if 
        } // end for

        return e;

    } // end filterEntries


    /**
    * Removes an item from the scrolling text box.
    * @param sprite the sprite found in the box.
    */
    public final void removeEntry(PickupSprite sprite)
    {
        // Entries are keyed by item name, so removal works on the name and not on the sprite
        // object passed in.
        if (entities.containsKey(sprite.getItemName())) {
            // Delete the word. 
            String word = sprite.getItemName();
            int start;
            // The word's whole line is found and cut, with its trailing " \n". For example,
            // "axe \nrope \n" with "axe" removed becomes "rope \n", and "rope" removed from
            // "europe \nrope \n" leaves "europe \n".
            if ((start = ("\n" + text).indexOf("\n" + word + " \n")) >= 0) {
                text = text.substring(0, start) + text.substring
                    (start + word.length() + 2);

                // Clear out the text field before adding the words. 
                input.clear();
                // The text panel must be cleared first, because addWords appends every token to it
                // again. addWords also resets text, and appendLine then rebuilds it, so text and
                // the panel match afterwards.
                addWords(text);
                repaint();
            } // end if 

            // Delete the item from the hash table. 
            entities.remove(sprite.getItemName());
        } // end if 

    } // end removeEntry


    /**
    * Returns whether the <tt>ChatPanel</tt> is empty.
    * @return <tt>true</tt> if the table containing items is empty.
    */
    public final boolean isEmpty()
    {
        // This checks only the item table, not the text shown in the panel.
        return entities.isEmpty();

    } // end method


    /**
    * Clears all items and words in the scrolling text box.
    */
    public final void clear()
    {	
        // All three stores are reset together so that the table, the panel and text stay in step.
        entities.clear();
        input.clear();
        text = "";
        repaint();

    } // end clear


    /**
     * All three size methods report the text panel's size, so the layout sizes this panel to fit
     * it.
     */
    public final Dimension size()
    {
        return input.getSize();

    } // end method


    public final Dimension minimumSize()
    {
        return input.getSize();

    } // end method


    public final Dimension preferredSize()
    {
        return input.getSize();

    } // end method


    public final void paint(Graphics graphics)
    {
        // Draw the text field without a board. 
        input.advance(null);
        input.draw(graphics);

    } // end method


    // The chat control. 
    private EditorWindow controller;

    // The text displayed by the panel. 
    private String text = "";

    // The handler for the entities within the panel. 
    private Hashtable entities;

    // The actual text input and display field. 
    private TextPanel input;

    // Whether the panel is active. 
    private boolean active;

} // end class ChatPanel
