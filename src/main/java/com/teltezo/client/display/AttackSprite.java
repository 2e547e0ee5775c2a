/*
 * Projectile sprite that a weapon creates once and then restarts for each attack. The constructor
 * reads its template and loads its strip and optional sound. selectFrames picks the frame block
 * for the current action. advance moves it, copies the float position into the drawn coordinates,
 * then lets AnimatedSprite step the animation.
 */
package com.teltezo.client.display;

import com.teltezo.client.Game;
import com.teltezo.client.GameBoard;
import com.teltezo.io.xml.Attributes;
import com.teltezo.io.xml.XmlParser;

import java.awt.Image;

public final class AttackSprite extends AnimatedSprite {
	private int monoLimit;
	private boolean stealthy;

	public AttackSprite(int templateId, int id, int color, Game game) {
		super(templateId, id);

		Attributes attr = XmlParser.getById(templateId);
		stealthy = attr.getBoolean("stealth");
		monoLimit = attr.getInt("mono");
		flying = true; // attacks are considered flying objects

		if (attr.getBoolean("audio")) {
			String wavName = attr.getString("name") + ".au";
			sound = game.loadAudio(wavName);
		}

		String imgName = attr.getString("name") + ".gif";
		Image image = game.loadImage(imgName);
		// baseFrame is the last index of one of four equal blocks, so a 16-frame strip gives 3.
		baseFrame = loadFrames(game, image);

		// HACK: special initialization for mono frames
		if (monoLimit > 0) {
			minFrame = 0;
			maxFrame = monoLimit;
		}
	}

	public final boolean isStealth() {
		return stealthy;
	}

	public final void selectFrames() {
		// no need to consider facing position for mono frames
		if (monoLimit > 0)
			return;

		// With baseFrame 3, action 1 plays 4..7, 2 plays 0..3, 3 plays 8..11 and 4 plays 12..15;
		// any other action keeps the previous range.
		switch (action) {
			case 1:
				minFrame = baseFrame + 1;
				maxFrame = (baseFrame << 1) + 1;
				break;
			case 2:
				minFrame = 0;
				maxFrame = baseFrame;
				break;
			case 3:
				minFrame = (baseFrame << 1) + 2;
				maxFrame = (baseFrame * 3) + 2;
				break;
			case 4:
				minFrame = (baseFrame * 3) + 3;
				maxFrame = (baseFrame << 2) + 3;
				break;
		}
	}

	public final void advance(GameBoard board) {
		move();

		// push positive velocities one pixel further
		if (vx > 0)
			fx++;
		if (vy > 0)
			fy++;

		// The float position is truncated toward zero, so 3.9 draws at 3.
		x = (int) fx;
		y = (int) fy;
		altitude = (int) fz;

		super.advance(board);
	}
}
