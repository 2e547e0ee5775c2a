/*
 * Builds a fixed-size editor palette frame holding tile cells, name, value and search fields, two
 * item lists and command buttons, and registers itself as controller for the buttons. Tile cells
 * call selectTile, which keeps one marked tile at a time. Clicks elsewhere go through
 * releaseOthers so that the text fields stop editing. Button presses arrive at sendChat carrying
 * the button text, and there only text beginning "ad" acts: it fills the selected list and sends
 * item lists over the game connection. Key events are forwarded to the game, and closing the
 * window asks the game to hide the palette.
 */
package com.teltezo.client.app;

import com.teltezo.client.ChatListener;
import com.teltezo.client.Game;
import com.teltezo.client.display.PickupSprite;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Editor window
 */
public final class EditorWindow extends Frame implements ChatListener {

	public EditorWindow(String title, Game game) {
		super(title);
		this.game = game;
		// minimumSize, preferredSize and size all return this object, so pack lays the frame out
		// at 145x255 whatever the contents.
		windowSize = new Dimension(145, 255);
		tileItems = new Vector();
		selectedItems = new Vector();
		setLayout(new FlowLayout(FlowLayout.LEFT,5,5));

		ChatPanel tiles = new ChatPanel(this, 45, game);
		tiles.setText("tiles");
		add(tiles);
		// Tile 0 starts out selected, so getSelectedTile returns a panel from construction on.
		selectedTile = new TilePanel(this, game, 0);
		selectedTile.setSelected(true);
		add(selectedTile);
		add(new TilePanel(this, game, 1));
		add(new TilePanel(this, game, 2));
		add(new TilePanel(this, game, 3));
		// Each number is a resource id that TilePanel looks up through XmlParser.getById.
		add(new TilePanel(this, game, 30));
		add(new TilePanel(this, game, 31));
		add(new TilePanel(this, game, 32));
		add(new TilePanel(this, game, 20));
		add(new TilePanel(this, game, 21));
		add(new TilePanel(this, game, 40));

		ChatPanel namelabel = new ChatPanel(this, 40, game);
		namelabel.setText("name");
		add(namelabel);
		nameBox = new ChatPanel(this, 80, game);
		nameBox.setBordered();
		nameBox.activate(true);
		add(nameBox);

		ChatPanel valuelabel = new ChatPanel(this, 40, game);
		valuelabel.setText("value");
		add(valuelabel);
		valueBox = new ChatPanel(this, 80, game);
		valueBox.setBordered();
		valueBox.activate(true);
		add(valueBox);

		ChatPanel roomlabel = new ChatPanel(this, 60, game);
		roomlabel.setText("     room");
		add(roomlabel);
		ChatPanel storylabel = new ChatPanel(this, 60, game);
		storylabel.setText("     story");
		add(storylabel);

		tileList = new ChatPanel(this, 60, 5, game);
		tileList.setItems(tileItems);
		tileList.setBordered();
		add(tileList);
		selectedList = new ChatPanel(this, 60, 5, game);
		selectedList.setItems(selectedItems);
		selectedList.setBordered();
		add(selectedList);

		ChatPanel remove = new ChatPanel(this, 35, game);
		remove.setTintColor(0xffdddddd);
		remove.setText("remove");
		// With a callback and this window as controller, pressing the button passes its text
		// ("remove") to sendChat.
		remove.setCallbackEnabled(true);
		remove.setController(this);
		add(remove);
		ChatPanel add = new ChatPanel(this, 20, game);
		add.setTintColor(0xffdddddd);
		add.setText("add");
		add.setCallbackEnabled(true);
		add.setController(this);
		add(add);
		ChatPanel delete = new ChatPanel(this, 30, game);
		delete.setTintColor(0xffdddddd);
		delete.setText("delete");
		delete.setCallbackEnabled(true);
		delete.setController(this);
		add(delete);

		ChatPanel u = new ChatPanel(this, 10, game);
		u.setTintColor(0xffdddddd);
		u.setText("u");
		u.setCallbackEnabled(true);
		u.setController(this);
		add(u);
		ChatPanel d = new ChatPanel(this, 10, game);
		d.setTintColor(0xffdddddd);
		d.setText("d");
		d.setCallbackEnabled(true);
		d.setController(this);
		add(d);

		ChatPanel searchlabel = new ChatPanel(this, 40, game);
		searchlabel.setText("name");
		add(searchlabel);
		searchBox = new ChatPanel(this, 40, game);
		searchBox.setBordered();
		searchBox.activate(true);
		add(searchBox);

		ChatPanel search = new ChatPanel(this, 35, game);
		search.setTintColor(0xffdddddd);
		search.setText("search");
		search.setCallbackEnabled(true);
		search.setController(this);
		add(search);

		pack();
		pack();
		show();
	}

	public final void addTile(PickupSprite tile) {tileList.addEntry(tile);}

	private void addSelected(PickupSprite tile)                     {selectedList.addEntry(tile);}
	public final void removeTile(PickupSprite tile)                 {tileList.removeEntry(tile);}
	public final void clearTiles()      {tileList.clear();}
	/**
	 * The field is read and then cleared, so each entered name is taken once.
	 */
	public final String getName()                                   {
		String s = nameBox.getText();
		nameBox.clear();
		return s;
	}

	public final int getValue() {
		try {
			// Text such as "12" gives 12 and clears the field, while "abc" or empty text gives 0
			// and skips the clear, so the field keeps its text.
			int i = Integer.parseInt(valueBox.getText());
			valueBox.clear();
			return i;
		}
		catch (NumberFormatException e) {return 0;}
	}

	public final boolean keyDown(Event e, int keyId) {return game.keyDown(e, keyId);}
	public final boolean keyUp(Event e, int keyId)   {return game.keyUp(e, keyId);}
	/**
	 * Passing null as the exclusion makes every editing field release when the frame background is
	 * clicked.
	 */
	public final boolean mouseDown(Event e, int x, int y) {
		releaseOthers(null);
		return true;
	}

	/**
	 * The excluded panel, usually the field just clicked, keeps editing while the other fields are
	 * released and repainted.
	 */
	public final void releaseOthers(ChatPanel exclude) {
		if (nameBox.isEditing() && exclude!=nameBox) {
			nameBox.release(false);
			nameBox.repaint();
		}
		if (valueBox.isEditing() && exclude!=valueBox) {
			valueBox.release(false);
			valueBox.repaint();
		}
		if (searchBox.isEditing() && exclude!=searchBox) {
			searchBox.release(false);
			searchBox.repaint();
		}
	}

	/**
	 * Sets the current tile
	 */
	public final void selectTile(TilePanel tile) {
		if (selectedTile != null)
			selectedTile.setSelected(false);
		selectedTile = tile;
		selectedTile.setSelected(true);
	}

	public final TilePanel getSelectedTile() {return selectedTile;}

	/**
	 * Handle a chat button callback
	 */
	public final void sendChat(String text) {
		// Only the "add" button text matches this prefix; "remove", "delete", "search" and the
		// one-letter buttons reach this method but cause no action.
		if (text.startsWith("ad")) {

			// See if there is a current tile list
			Vector tiles = tileList.filterEntries(tileItems);
			// When the filtered tile list yields nothing, nothing is moved or sent.
			if (!tiles.isEmpty()) {
				try {

					// Move the chosen tiles from the tile list to the selected list
					Vector selected = selectedList.filterEntries(selectedItems);
					// With an empty selected list, each tile is added and sent as a one-element
					// list under its own sprite id.
					if (selectedList.isEmpty()) {
						selectedList.clear();
						Enumeration e = tiles.elements();
						while (e.hasMoreElements()) {
							PickupSprite tile = (PickupSprite)e.nextElement();
							addSelected(tile);
							Vector always = new Vector();
							always.addElement(tile);
							game.getConnection().sendItemList(always, tile.getSpriteId().intValue());
						}
					}
					else if (!selected.isEmpty()) {
						selectedList.clear();
						Enumeration e = tiles.elements();
						while (e.hasMoreElements()) {
							PickupSprite tile = (PickupSprite)e.nextElement();
							addSelected(tile);
							game.getConnection().sendItemList(selected, tile.getSpriteId().intValue());
						}
					}
				}
				catch (IOException ioe) {ioe.printStackTrace();}
			}
		}
	}

	/**
	 * Closing the window only asks the game to hide the palette; the frame itself is not disposed
	 * here.
	 */
	public final boolean handleEvent(Event e) {
		if(e.id == Event.WINDOW_DESTROY)
			game.hidePalette();
		// Events with no target are turned into an F2 key press on the game.
		if (e.target == null)
			game.keyDown(e, Event.F2);
		return super.handleEvent(e);
	}

	public final Dimension minimumSize()   {return windowSize;}
	public final Dimension preferredSize() {return windowSize;}
	public final Dimension size()          {return windowSize;}

	private Game game;
	private Dimension windowSize;
	private TilePanel selectedTile;

	private ChatPanel nameBox;
	private ChatPanel valueBox;
	private ChatPanel searchBox;
	private ChatPanel tileList;
	private ChatPanel selectedList;
	private Vector tileItems;
	private Vector selectedItems;
}
