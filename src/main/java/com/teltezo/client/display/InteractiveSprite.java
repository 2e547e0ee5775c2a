/*
 * Base for clickable widgets: mouseDown uses Sprite's hit test, links the sprite to its parent
 * widget, asks the game for focus when pressed is set, then calls the subclass onPress. submit
 * sends getKey through the controller.
 */
package com.teltezo.client.display;

import com.teltezo.client.ChatListener;
import com.teltezo.client.Game;
import com.teltezo.client.GameBoard;

public abstract class InteractiveSprite extends Sprite {
	protected boolean locked;
	protected boolean pressed;

	protected Game game;
	protected Sprite child;
	protected ChatListener controller;

	// set through setParent
	private InteractiveSprite parent;

	public InteractiveSprite(int id, Game game) {
		this(id, game, false);
	}

	/**
	 * Uses the id-only Sprite constructor, so no template attributes are read and the hitbox spans
	 * stay 0.
	 */
	private InteractiveSprite(int id, Game game, boolean drag) {
		super(id);

		this.game = game;
		this.pressed = false;
	}

	public final boolean mouseDown(int mx, int my) {
		// see if we contain the mouse
		if (super.mouseDown(mx, my)) {
			// become the child of our parent
			if (parent != null) {
				// connectTo runs before child is replaced, so the parent still sees the previous
				// child and can switch it off.
				parent.connectTo(this);
				parent.child = this;
			}

			if (pressed) {
				// hand pressed sprites over to the game
				Game.requestFocus(this);
			}

			onPress(mx, my);
			return true;
		}

		return false;
	}

	public final boolean mouseDrag(int mx, int my) {
		// let the subclass handle the drag first
		onDrag(mx, my);
		return super.mouseDrag(mx, my);
	}

	public final boolean mouseUp(int mx, int my) {
		super.mouseUp(mx, my);

		// Any drag is ended first, then the result is true only when the release is inside the
		// bounds.
		if (contains(mx, my))
			return true;
		return false;
	}

	public abstract String getKey();

	public abstract void typeKey(int key);

	public abstract void connectTo(Sprite sprite);

	public abstract void onPress(int mx, int my);

	public abstract void onDrag(int mx, int my);

	public abstract void backspace();

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void setController(ChatListener controller) {
		this.controller = controller;
	}

	public final void setParent(InteractiveSprite parent) {
		this.parent = parent;
	}

	public void advance(GameBoard board) {
		// this does nothing!
	}

	public final void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	public final Sprite getChild() {
		return this.child;
	}

	public final boolean isPressed() {
		return pressed;
	}

	public final boolean isLocked() {
		return locked;
	}

	/**
	 * setController must have been called first; the text sent is whatever the subclass returns,
	 * such as a toggle state or a palette colour.
	 */
	public final void submit() {
		// the chat box sends messages that represent button state
		controller.sendChat(getKey());
	}
}
