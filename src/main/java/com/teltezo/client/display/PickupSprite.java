/*
 * Board item built from a template: it loads a strip and a sound, and onCollide decides whether a
 * touching player picks it up, pushes it or is blocked. The frame range stays 0..0 until
 * resetFrames widens it to the whole strip, because the block index from loadFrames is discarded.
 */
package com.teltezo.client.display;

import com.teltezo.client.Game;
import com.teltezo.client.GameBoard;
import com.teltezo.client.ServerConnection;
import com.teltezo.io.xml.Attributes;
import com.teltezo.io.xml.XmlParser;

import java.awt.Image;
import java.io.IOException;

public final class PickupSprite extends AnimatedSprite {
	private int itemId;
	private int value;
	private String itemName;

	private boolean pushable;
	private boolean pickable;

	public PickupSprite(int templateId, int id, int value, String itemName, Game game) {
		this(templateId, id, value, game);
		this.itemName = itemName;
	}

	private PickupSprite(int templateId, int id, int value, Game game) {
		super(templateId, id);

		itemId = templateId;
		this.value = value;

		Attributes attr = XmlParser.getById(templateId);
		if (attr.getBoolean("audio")) {
			String wavName = attr.getString("name") + ".au";
			sound = game.loadAudio(wavName);
		}

		String imgName = attr.getString("name") + ".gif";
		Image image = game.loadImage(imgName);

		loadFrames(game, image);

		pickable = attr.getBoolean("pickup");
		pushable = attr.getBoolean("pushable");
	}

	public final void resetFrames() {
		// cycle through every frame of the strip
		minFrame = 0;
		maxFrame = frames.length - 1;
	}

	public final int getValue() {
		return value;
	}

	public final String getItemName() {
		return itemName;
	}

	public final int getItemId() {
		return itemId;
	}

	/**
	 * Returns true only when the item blocks; pickable is checked before pushable, so an item that
	 * is both is always picked up.
	 */
	public final boolean onCollide(LabeledSprite other, GameBoard board,
			ServerConnection server) {
		try {
			if (pickable) {
				// remove the item from the board and report it to the server
				board.removePiece(new Integer(spriteId));
				server.sendPickup(new Integer(spriteId));
				return false;
			}
			else if (pushable) {
				// take over the velocity of whoever pushed us
				vx = other.vx;
				vy = other.vy;
				return false;
			}

			// we are solid to everything else
			return true;
		}
		catch (IOException e) {
			// A failed report is printed and the item counts as passable, although it was already
			// removed from the board.
			e.printStackTrace();
			return false;
		}
	}

	public final void advance(GameBoard board) {
		// While dragging, fx and fy hold the grab offset set by Sprite.mouseDown, so moving then
		// would throw the item to that offset.
		if (pushable && !dragging) {
			move();

			x = (int) fx;
			y = (int) fy;
		}

		super.advance(board);
	}
}
