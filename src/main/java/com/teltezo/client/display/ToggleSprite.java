/*
 * Two-state button cut from a horizontal strip. The first square frame is shown while off. While
 * on, the last frame is shown, recoloured when a palette calls loadImage. ColorPalette.connectTo
 * switches toggles on and off, and getKey sends the numeric state set by setState.
 */
package com.teltezo.client.display;

import com.teltezo.client.Game;
import com.teltezo.client.app.ColorReplaceFilter;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;

public final class ToggleSprite extends InteractiveSprite {
	private int state;
	private boolean on;

	private Image alternateImage;
	private Image normalImage;
	private Image currentImage;

	public ToggleSprite(Game game, String name) {
		// The toggle takes a fresh id from the game and no template.
		this(game, name, 0, game.nextId());
	}

	private ToggleSprite(Game game, String name, int templateId, int id) {
		super(id, game);

		String imgName = name + ".gif";
		Image image = game.loadImage(imgName);

		loadImages(game, image);

		// the toggle is off by default
		currentImage = alternateImage;
	}

	private void loadImages(Game game, Image image) {
		// compute frame size
		width = image.getHeight(null);
		height = width;

		int dx = image.getWidth(null);
		int length = dx / width;
		for (int i = 0; i < length; i++) {
			ImageFilter filter = new CropImageFilter(i * width, 0, width, height);
			ImageProducer prod = new FilteredImageSource(image.getSource(), filter);
			// The first frame becomes normalImage and each later one overwrites alternateImage, so
			// only the last survives; a one-frame strip leaves alternateImage null.
			if (normalImage == null) {
				normalImage = game.createImage(prod);
				normalImage = game.waitForImage(normalImage);
			}
			else {
				alternateImage = game.createImage(prod);
				alternateImage = game.waitForImage(alternateImage);
			}
		}
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final void onPress(int x, int y) {
		// toggle has no press action
	}

	public final void onDrag(int x, int y) {
		// toggle has no drag action
	}

	public final void setOn(boolean on) {
		this.on = on;
	}

	public final void connectTo(Sprite sprite) {
		// do nothing
	}

	public final void typeKey(int key) {
		// do nothing
	}

	public final void backspace() {
		// do nothing
	}

	public final void loadImage(Game game, int color) {
		// Recolouring always starts from alternateImage, so repeated colour picks do not build on
		// each other.
		currentImage = ColorReplaceFilter.replaceColor(game, alternateImage, color);
	}

	public final void flushImages() {
		if (alternateImage != null) {
			alternateImage.flush();
		}
		if (normalImage != null) {
			normalImage.flush();
		}
		if (currentImage != null) {
			currentImage.flush();
		}
	}

	public final void playSound() {
		game.playSound("thud.au");
	}

	public final String getKey() {
		// the toggle state is sent as the key
		return String.valueOf(state);
	}

	public final synchronized void draw(Graphics g) {
		// The off state never shows a recoloured image.
		if (on)
			g.drawImage(currentImage, x, y, null);
		else
			g.drawImage(normalImage, x, y, null);
	}
}
