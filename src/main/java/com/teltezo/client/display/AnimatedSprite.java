package com.teltezo.client.display;

import com.teltezo.client.Game;
import com.teltezo.client.GameBoard;
import com.teltezo.io.xml.Attributes;
import com.teltezo.io.xml.XmlParser;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;

/**
 * Sprite drawn from a horizontal strip of square frames; advance steps frameIndex through
 * minFrame..maxFrame while playing.
 */
public abstract class AnimatedSprite extends Sprite {
	// bookkeeping for the current frame
	private int frameTicks;
	private int frameIndex;

	private boolean sequence;
	private boolean half;
	private boolean playing = true;

	protected Image[] frames;
	protected int baseFrame;
	protected int minFrame;
	protected int maxFrame;

	public AnimatedSprite(int templateId, int id) {
		super(templateId, id);

		Attributes attr = XmlParser.getById(templateId);
		sequence = attr.getBoolean("sequence");
		half = attr.getBoolean("half");
	}

	/**
	 * Frames are square with side equal to the strip height. A 128x16 strip gives 8 frames and
	 * returns 8/4 - 1 = 1. Pixels past the last whole frame are dropped.
	 */
	protected final int loadFrames(Game game, Image image) {
		// compute frame size
		width = image.getHeight(null);
		height = width;

		// extract multiple images from one strip
		// HACK: we assume that images are the square sizes
		int dx = image.getWidth(null);
		int length = dx / width;

		frames = new Image[length];
		for (int i = 0; i < frames.length; i++) {
			ImageFilter filter = new CropImageFilter(i * width, 0, width, height);
			ImageProducer prod = new FilteredImageSource(image.getSource(), filter);
			frames[i] = game.createImage(prod);
			frames[i] = game.waitForImage(frames[i]);
		}

		/*
		 * the strip holds one block per facing direction; return the last
		 * frame index within a single block.
		 */
		return (frames.length / 4) - 1;
	}

	/**
	 * Flushes every cached frame image; frames must already be loaded.
	 */
	public final void flushImages() {
		// make sure to flush all image resources of this entity
		for (int i = 0; i < frames.length; i++) {
			frames[i].flush();
		}
	}

	public final void stop() {
		// don't draw this entity!
		playing = false;
	}

	public final void start() {
		playing = true;
	}

	public final boolean isPlaying() {
		return playing;
	}

	public void advance(GameBoard board) {
		// Animates only while playing and either moving or flagged as a sequence; otherwise
		// frameIndex and frameTicks hold still.
		if (playing && (isMoving() || sequence)) {
			/*
			 * this algorithm ensures the animation plays at the correct
			 * framerate (rather than a function of the animator package)
			 */
			if (half && (isFacingLeft() || isFacingRight())) {
				// With "half", left and right facings wait more than frame << 1 ticks, so with
				// frame 3 a frame lasts about 7 ticks instead of 4.
				if (frameTicks > frame << 1) {
					frameIndex++;
					frameTicks = 0;
				}
			}
			else {
				if (frameTicks > frame) {
					frameIndex++;
					frameTicks = 0;
				}
			}

			// if the current index is non-sense or above the max, go back
			if (frameIndex < minFrame || frameIndex > maxFrame) {
				frameIndex = minFrame;
			}

			frameTicks++;
		}
	}

	/**
	 * A stopped sprite draws nothing. The image is lifted by altitude while the 16x8 shadow stays
	 * at the ground position.
	 */
	public void draw(Graphics g) {
		if (playing) {
			// make sure to adjust position based on altitude!
			g.drawImage(frames[frameIndex], x, y - altitude, null);

			// draw shadow when our sprite is in the air
			if (altitude != 0) {
				g.drawOval(x, y + 12, 16, 8);
			}
		}
	}
}
