/*
 * Colour picker: the constructor renders an HSV gradient into a pixel array and an image, and a
 * press copies the pixel under the mouse into selected and recolours the child toggle.
 * InteractiveSprite.mouseDown calls connectTo before it stores the new child, so connectTo still
 * sees the old toggle and can switch it off.
 */
package com.teltezo.client.display;

import com.teltezo.client.Game;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;

public final class ColorPalette extends InteractiveSprite {
	private Image image;

	private int[] pixels;
	private int selected;

	public ColorPalette(Game game, int width, int height) {
		this(game, 80, 20, game.nextId());
	}

	/*
	 * columns sweep the hue; the upper rows raise the brightness and the
	 * lower rows lower the saturation.
	 */
	private ColorPalette(Game game, int width, int height, int id) {
		super(id, game);

		this.width = width;
		this.height = height;
		pixels = new int[width * height];

		float h = 0.0f;
		// Example with height 20: row 0 gives value 0.6 at full saturation, row 10 enters the
		// second branch with saturation 1, and row 19 has saturation about 0.7.
		for (int dy = 0; dy < height; dy++, h += (1.0f / height)) {
			float s = 0.0f;
			for (int dx = 0; dx < width; dx++, s += (1.0f / width)) {
				float v = h * 2;
				if (v < 1.0f) {
					pixels[dy * width + dx] = hsvToRgb(s, 1.0f, (v + 1.5f) / 2.5f);
				}
				else {
					v -= 1.0f;
					pixels[dy * width + dx] = hsvToRgb(s, (2.0f + (1.0f - v)) / 3.0f, 1.0f);
				}
			}
		}

		image = game.createImage(new MemoryImageSource(width, height, pixels, 0, width));
	}

	/**
	 * The hue in 0..1 picks one of six sectors and f is the position inside it; p is the floor
	 * channel, q falls and t rises across the sector.
	 */
	private static int hsvToRgb(float h, float s, float v) {

		int r = 0, g = 0, b = 0;
		double hf = 0.0, f = 0.0, p = 0.0, q = 0.0, t = 0.0;
		int i = 0;

		// clamp saturation and value
		if (s > 1.0f)
			s = 1.0f;
		if (v > 1.0f)
			v = 1.0f;

		if (s == 0.0f) {
			r = g = b = (int) (v * 255f);
		}
		else {
			hf = h;
			// Negative hues wrap with floor, so -0.25 becomes 0.75.
			if (hf < 0.0f)
				hf = h - Math.floor(h);
			else
				hf = h - (int) h;

			// Example: h 0.5, s 1, v 1 gives sector 3 with f 0, so p is 0 and q is 255, which
			// yields cyan 0xff00ffff.
			i = (int) (hf * 6.0);
			f = hf * 6 - i;

			// channel values already scaled to 0..255
			p = v * 255.0 * (1.0 - s);
			q = v * 255.0 * (1.0 - s * f);
			t = v * 255.0 * (1.0 - s * (1 - f));

			switch (i) {
				case 0:
					r = (int) (v * 255.0);
					g = (int) t;
					b = (int) p;
					break;
				case 1:
					r = (int) q;
					g = (int) (v * 255.0);
					b = (int) p;
					break;
				case 2:
					r = (int) p;
					g = (int) (v * 255.0);
					b = (int) t;
					break;
				case 3:
					r = (int) p;
					g = (int) q;
					b = (int) (v * 255.0);
					break;
				case 4:
					r = (int) t;
					g = (int) p;
					b = (int) (v * 255.0);
					break;
				case 5:
					r = (int) (v * 255.0);
					g = (int) p;
					b = (int) q;
					break;
			}
		}

		// pack into an opaque ARGB pixel
		return 0xff000000 | (r << 16) | (g << 8) | (b << 0);
	}

	public final void onPress(int x, int y) {
		if (child != null) {
			// clamp the offset to the last pixel
			int offset = ((y - this.y) * width) + (x - this.x);
			// A press on the bottom border row, which contains still accepts, lands past the array
			// and is pulled back to the last pixel.
			if (offset >= pixels.length) {
				offset = pixels.length - 1;
			}

			selected = pixels[offset];
			child.loadImage(game, selected);
		}
	}

	public final void onDrag(int x, int y) {
		// only pick colours while the mouse is over the palette
		if (contains(x, y) && child != null)
			onPress(x, y);
	}

	public final void typeKey(int key) {
		// do nothing
	}

	public final void backspace() {
		// do nothing
	}

	public final void flushImages() {
		image.flush();
	}

	public final void playSound() {
		// the palette makes no sound
	}

	public final String getKey() {
		// selected carries the alpha bits, so the key is negative; opaque cyan gives -16711681.
		return String.valueOf(selected);
	}

	public final void connectTo(Sprite sprite) {
		if (!(sprite instanceof InteractiveSprite))
			return;

		// switch the previously selected toggle off
		if (child != null) {
			// Clicking the toggle that is already active leaves it on and plays no sound.
			if (child.equals(sprite)) {
				return;
			}
			else {
				((ToggleSprite) child).setOn(false);
			}
		}

		ToggleSprite toggle = (ToggleSprite) sprite;
		toggle.playSound();
		toggle.setOn(true);
		toggle.loadImage(game, selected);
	}

	public final synchronized void draw(Graphics g) {
		g.drawImage(image, x, y, null);

		g.setColor(new Color(0xff000000));
		g.drawRect(x, y, width, height);
	}
}
