package com.teltezo.client.display;

import com.teltezo.client.Game;
import com.teltezo.client.GameBoard;
import com.teltezo.client.app.ColorReplaceFilter;
import com.teltezo.io.xml.Attributes;
import com.teltezo.io.xml.XmlParser;

import java.awt.Graphics;
import java.awt.Image;

/**
 * Weapon that owns an AttackSprite, places and launches it, and advances and draws it with itself.
 */
public class WeaponSprite extends AnimatedSprite {
	public int ammo;

	private boolean firing;
	private boolean mono;

	private AttackSprite attack;

	public WeaponSprite(int templateId, int id, int color, Game game) {
		super(templateId, id);

		Attributes attr = XmlParser.getById(templateId);
		attr.getInt("strength");
		mono = attr.getBoolean("mono");

		if (attr.getBoolean("audio")) {
			String wavName = attr.getString("name") + ".au";
			sound = game.loadAudio(wavName);
		}

		// Flying weapons start raised by 20 * (1 - weight); a weight of 0.25 gives 15.
		if (flying)
			fz = 20 * (1 - weight);

		// reset our pallette if we're loading mono frames
		if (mono)
			baseFrame = baseFrame << 2;

		// Sets frames and baseFrame, which updateFrames below relies on.
		loadImage(game, color);

		/*
		 * although this is a 'weapon' sprite the canonical 'attack' sprite is
		 * what is moved around, flipped left and right and loaded into the
		 * animator.
		 */
		attack = new AttackSprite(attr.getInt("attack"), id, color, game);
		attack.stop();

		updateFrames();
	}

	public final void loadImage(Game game, int color) {
		// we need to look up our own attributes again
		Attributes attr = XmlParser.getById(definitionId);

		String imgName = attr.getString("name") + ".gif";
		Image image = game.loadImage(imgName);

		// Colour 0 keeps the image as loaded.
		if (color != 0)
			image = ColorReplaceFilter.replaceColor(game, image, color);

		baseFrame = loadFrames(game, image);
	}

	/**
	 * Applies action side effects first, then takes the frame range from direction; mono always
	 * ends at 0..3.
	 */
	public final void updateFrames() {
		// do action NOW so that frames will always be loaded up to date
		switch (action) {
			case 5:
				minFrame = 0;
				maxFrame = 0;
				break;
			case 6:
				// update our attacks position and frame to reflect ours
				attack.setPosition3d(x, y, altitude);
				attack.setAction(direction);
				attack.selectFrames();

				// set it flying off in the direction we're facing
				attack.setVelocityFromAction();

				// make sure to start playing and any special cases
				attack.start();
				attack.playSound();
				// Stopping hides this weapon while the stealthy attack runs.
				if (attack.isStealth()) {
					stop();
				}
				break;
			case 7:
				firing = true;
				// firing makes the next advance refresh player status once.
				ammo--;
				break;
		}

		// Same block layout as AttackSprite.selectFrames.
		switch (direction) {
			case 1:
				direction = 1;
				minFrame = baseFrame + 1;
				maxFrame = (baseFrame << 1) + 1;
				break;
			case 2:
				direction = 2;
				minFrame = 0;
				maxFrame = baseFrame;
				break;
			case 3:
				direction = 3;
				minFrame = (baseFrame << 1) + 2;
				maxFrame = (baseFrame * 3) + 2;
				break;
			case 4:
				direction = 4;
				minFrame = (baseFrame * 3) + 3;
				maxFrame = (baseFrame << 2) + 3;
				break;
		}

		if (mono) {
			minFrame = 0;
			maxFrame = 3;
		}
	}

	public final AttackSprite getAttack() {
		return attack;
	}

	public final void fire() {
		// switch a running attack over to action 7
		if (attack.getAction() != 7 && attack.isPlaying()) {
			attack.setAction((byte) 7);
		}
	}

	// special case, keep firing if the attack is still going
	public void advance(GameBoard board) {
		move();
		oscillate();

		x = (int) fx;
		y = (int) fy;
		altitude = (int) fz;

		// if the attack is still going: keep animating
		if (attack.isStealth() && attack.isPlaying() && !isPlaying())
			start();

		// keep ourselves animating
		super.advance(board);

		// now deal with the attack animating as well
		attack.advance(board);

		// Runs after both sprites have advanced, then clears the flag.
		if (firing) {
			board.showPlayerStatus();
			firing = false;
		}
	}

	/**
	 * The attack is drawn over the weapon.
	 */
	public void draw(Graphics g) {
		super.draw(g);
		attack.draw(g);
	}
}
