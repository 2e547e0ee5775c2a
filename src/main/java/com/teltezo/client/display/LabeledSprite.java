/*
 * Weapon sprite with a name, a score and a white text bubble. Each advance moves the bubble beside
 * the sprite and keeps it on the board, and draw paints it over the sprite.
 */
package com.teltezo.client.display;

import com.teltezo.client.Game;
import com.teltezo.client.GameBoard;

import java.awt.Dimension;
import java.awt.Graphics;

public final class LabeledSprite extends WeaponSprite {
	private String text;

	public int score;
	private TextPanel textBox;

	public LabeledSprite(int templateId, int id, String text, int color, int score, Game game) {
		super(templateId, id, color, game);

		this.text = text;
		this.score = score;

		textBox = new TextPanel(game, 70, 7);
		textBox.setColor(0xFFFFFFFF);
		textBox.setPressed(true);
	}

	public final String getText() {
		return text;
	}

	public final TextPanel getTextBox() {
		return textBox;
	}

	public final void typeSpace() {
		// 32 is the space character.
		textBox.typeKey(32);
	}

	public final void setText(String text, int period) {
		textBox.setPauseFrames(period);
		textBox.setText(text);

		playSound();
	}

	public final void advance(GameBoard board) {
		super.advance(board);

		// make sure the textbox follows us around
		textBox.advance(board);
		Dimension d = textBox.getSize();

		int x = this.x + width + 5;
		int y = this.y;

		// keep the textbox on the board
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		// Near the right edge the bubble flips to the left side: with x 300, width 16, bubble 70
		// and board 320, x goes from 321 to 225, five pixels left of the sprite.
		if (x + d.width > GameBoard.width)
			x -= d.width + width + 10;
		if (y + d.height > GameBoard.height)
			y = GameBoard.height - d.height;

		textBox.setPosition(x, y - altitude);
	}

	public final void draw(Graphics g) {
		super.draw(g);

		// draw the chat dialog
		textBox.draw(g);
	}
}
