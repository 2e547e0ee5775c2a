/*
 * Base for everything on the board. Template attributes shape a hitbox that collidesWith tests at
 * the next step's position. mouseDown, mouseDrag and mouseUp drag the sprite, keeping the grab
 * offset in fx and fy. Subclasses supply advance, draw and flushImages. Positions are held both in
 * the int fields used for drawing and in the float fields fx and fy.
 */
package com.teltezo.client.display;

import com.teltezo.client.CellQuery;
import com.teltezo.client.Game;
import com.teltezo.client.GameBoard;
import com.teltezo.io.BaseSprite;
import com.teltezo.io.Mover;
import com.teltezo.io.xml.Attributes;
import com.teltezo.io.xml.XmlParser;

import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Graphics;

public abstract class Sprite extends Mover implements CellQuery {
	private int spanX;
	private int spanY;
	private int offsetX;
	private int offsetY;

	private boolean draggable;

	protected boolean dragging;
	protected AudioClip sound;

	/**
	 * Uses template 0 and reads no attributes: spans and offsets stay 0, so the hitbox equals the
	 * sprite bounds.
	 */
	public Sprite(int id) {
		super(0, id);
	}

	public Sprite(int templateId, int id) {
		super(templateId, id);

		Attributes attr = XmlParser.getById(templateId);
		spanX = attr.getInt("sx");
		spanY = attr.getInt("sy");
		offsetX = attr.getInt("tx");
		offsetY = attr.getInt("ty");
	}

	public AttackSprite getAttack() {
		return null;
	}

	public void fire() {
		// virtual method overridden by some subclasses
	}

	public final void setDraggable(boolean drag) {
		draggable = drag;
	}

	public final boolean isFacingLeft() {
		if (direction == 1)
			return true;
		return false;
	}

	public final boolean isFacingRight() {
		if (direction == 2)
			return true;
		return false;
	}

	public boolean mouseDown(int mx, int my) {
		// see if we contain the mouse
		if (contains(mx, my)) {
			if (draggable) {
				// Stores the grab offset: a press at 105 on a sprite at 100 keeps 5, so the sprite
				// does not jump to the cursor.
				fx = (float) mx - x;
				fy = (float) my - y;
				dragging = true;
			}

			return true;
		}

		return false;
	}

	public boolean mouseDrag(int mx, int my) {
		// follow the mouse while dragging
		if (dragging) {
			// go there -- fx and fy calculated when the drag started
			x = mx - (int) fx;
			y = my - (int) fy;

			// keep inside the board
			if (x < 0)
				x = 0;
			if (y < 0)
				y = 0;
			if (x > GameBoard.width - getWidth())
				x = GameBoard.width - getWidth();
			if (y > GameBoard.height - getHeight())
				y = GameBoard.height - getHeight();

		}

		return dragging;
	}

	public boolean mouseUp(int mx, int my) {
		// Release always ends a drag; the result is always true. fx and fy held the grab offset, so
		// they take the dropped position again.
		if (draggable && dragging) {
			dragging = false;
			setPosition(x, y);
		}

		return true;
	}

	public void setPosition(int x, int y) {
		super.setPosition(x, y);
		this.x = x;
		this.y = y;
	}

	public final void setPosition3d(int x, int y, int h) {
		super.setPosition3d(x, y, h);
		this.x = x;
		this.y = y;
		this.altitude = h;
	}

	public Dimension getSize() {
		return new Dimension(width, height);
	}

	public final void alignTo(Sprite sprite) {
		int nx = x;
		int ny = y;

		// Example: y 10 aligned to a sprite at y 20 in action 1 moves to 15; the other axis is
		// kept.
		if (action == 1 || action == 2)
			ny = (y + sprite.y) / 2;
		if (action == 3 || action == 4)
			nx = (x + sprite.x) / 2;

		setPosition(nx, ny);
	}

	public boolean contains(int mx, int my) {
		// Both edges are inclusive, so a 16-wide sprite at x 0 accepts mx 0 through 16.
		if (mx >= x && my >= y) {
			if (mx <= x + width && my <= y + height)
				return true;
		}

		return false;
	}

	public final boolean collidesWith(Sprite sprite) {
		BaseSprite hb1 = sprite.hitBox();
		BaseSprite hb2 = hitBox();
		if (hb1.x < hb2.x + hb2.width && hb1.y < hb2.y + hb2.height
				&& hb1.x + hb1.width > hb2.x && hb1.y + hb1.height > hb2.y) {
			// Heights must differ by less than 5: altitudes 0 and 5 do not collide, while 0 and 4
			// do.
			if (altitude > sprite.altitude - 5 && altitude < sprite.altitude + 5) {
				return true;
			}
		}

		return false;
	}

	public void playSound() {
		if (sound != null) {
			sound.play();
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public abstract void flushImages();

	public void loadImage(Game game, int color) {
		// nothing by default
	}

	private BaseSprite hitBox() {
		// Built at the position one velocity step ahead.
		BaseSprite ch = new BaseSprite((int) (fx + vx), (int) (fy + vy), width, height);

		int dx = spanX;
		int dy = spanY;

		ch.x -= dx;
		// A positive span grows the box to the left and keeps the right edge. A negative span
		// shrinks it on both sides, so width 16 with span -2 gives x plus 2 and width 12.
		if (dx > 0)
			ch.width += dx;
		else
			ch.width += dx << 1;

		ch.y -= dy;
		if (dy > 0)
			ch.height += dy;
		else
			ch.height += dy << 1;

		// adjust by target as well
		dx = offsetX;
		dy = offsetY;
		ch.x += dx;
		ch.y += dy;
		return ch;
	}

	public abstract void advance(GameBoard board);

	public abstract void draw(Graphics g);

	public String toString() {
		StringBuffer buf = new StringBuffer("SPRITE: ");
		buf.append("id=").append(spriteId);
		buf.append(" x=").append(x);
		buf.append(" y=").append(y);
		buf.append(" width=").append(width);
		buf.append(" height=").append(height);
		// dx and dy here print the velocity.
		buf.append(" dx=").append(vx);
		buf.append(" dy=").append(vy);
		return buf.toString();
	}
}
