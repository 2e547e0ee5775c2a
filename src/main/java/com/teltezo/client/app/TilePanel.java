/*
 * Shows one clickable tile cell in the editor palette. The constructor looks up the tile
 * definition by id and loads "name.gif", or "name_C.gif" when the definition has "frame" set. It
 * crops a wide image to its leftmost square and sizes the cell 4 pixels larger than the image. A
 * click asks the owner window to select this cell, and paint draws the cell differently depending
 * on the selected flag.
 */
package com.teltezo.client.app;

import com.teltezo.client.Game;
import com.teltezo.io.xml.Attributes;
import com.teltezo.io.xml.XmlParser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;

/**
 * Tile selection panel in the editor window
 */
public final class TilePanel extends Panel {

	public TilePanel(EditorWindow owner, Game game, int tileId) {
		this.owner = owner;
		this.tileId = tileId;
		Attributes attr = XmlParser.getById(tileId);
		String name = attr.getString("name");
		if (attr.getBoolean("frame"))
			name += "_C";
		image = game.loadImage(name+".gif");
		if (image.getWidth(null) > image.getHeight(null)) {
			// A strip wider than it is tall is cut to a square of its height, e.g. 96x32 becomes
			// the left 32x32.
			CropImageFilter filter = new CropImageFilter(0, 0, image.getHeight(null), image.getHeight(null));
			image = game.waitForImage(game.createImage(new FilteredImageSource(image.getSource(), filter)));
		}
		// A 32x32 image gives a 36x36 cell, leaving a 2-pixel margin on each side.
		cellSize = new Dimension(image.getWidth(null)+4, image.getHeight(null)+4);
	}

	public final Dimension size()          {return cellSize;}
	public final Dimension minimumSize()   {return cellSize;}
	public final Dimension preferredSize() {return cellSize;}
	public final int getTileId()           {return tileId;}
	public final void setSelected(boolean b) {
		selected = b;
		repaint();
	}

	public final boolean mouseDown(Event e, int x, int y) {
		owner.selectTile(this);
		// Returning false leaves the event unhandled, so in the AWT 1.0 event model it can go on
		// to the parent window.
		return false;
	}

	public final void paint(Graphics g) {
		if (selected) {
			g.setColor(new Color(0xdddddd));
			g.fillRect(0,0,cellSize.width, cellSize.height);
			g.setColor(Color.black);
			g.drawRect(0,0,cellSize.width, cellSize.height);
			// The selected cell gets a grey fill and a black frame, with the image 1 pixel further
			// in than when unselected.
			g.drawImage(image, 3, 3, null);
		}
		else {
			g.setColor(new Color(0xdddddd));
			g.drawRect(0,0,cellSize.width, cellSize.height);
			g.setColor(Color.black);
			// The black rectangle starts at -1, so only its bottom and right edges fall inside the
			// cell.
			g.drawRect(-1,-1,cellSize.width, cellSize.height);
			g.drawImage(image, 2, 2, null);
		}
	}

	private int tileId;
	private Dimension cellSize;
	private EditorWindow owner;
	private Image image;
	private boolean selected;
}
