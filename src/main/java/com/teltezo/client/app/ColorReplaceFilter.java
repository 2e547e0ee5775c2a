package com.teltezo.client.app;

import com.teltezo.client.Game;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

/**
 * Replace a reference color with some other color
 */
public final class ColorReplaceFilter extends RGBImageFilter {

	/**
	 * Creates filter that replaces oldColor with newColor
	 */
	private ColorReplaceFilter(int oldColor, int newColor) {
		targetRgb = oldColor;
		replacement = newColor;
		// The result depends only on colour, not position, so palette entries can be filtered
		// instead of every pixel.
		canFilterIndexColorModel = true;
	}

	/**
	 * Checks for the existence of the target color, and changes it to the replacement color
	 */
	public final int filterRGB(int x, int y, int rgb) {
		// Alpha is ignored in the match. For example, with target 0xff000000, the transparent
		// pixel 0x00000000 also matches, and the replacement is returned with its own alpha.
		red = (rgb>>16 & 0xff);
		green = (rgb>>8 & 0xff);
		blue = (rgb & 0xff);

		// If the current color matches the target, return the replacement, else this color
		if ((red == (targetRgb>>16 & 0xff)) && (green == (targetRgb>>8 & 0xff)) && (blue == (targetRgb & 0xff)))
			return replacement;
		return rgb;
	}

	/**
	 * Change the reference color to another color (newColor) in a valid Image object
	 */
	public static Image replaceColor(Game game, Image in, int newColor) {
		ColorReplaceFilter filter = new ColorReplaceFilter(-509952, newColor);
		Image out = game.createImage(new FilteredImageSource(in.getSource(), filter));
		// Waits so the filtered image is fully produced before the caller uses it.
		game.waitForImage(out);
		return out;
	}

	/**
	 * Changes all black pixels in image to pressColor; tintColor is not used.
	 */
	public static Image tintBlack(Game game, Image image, int tintColor, int pressColor) {
		ColorReplaceFilter filter = new ColorReplaceFilter(Color.black.getRGB(), pressColor);
		Image out = game.createImage(new FilteredImageSource(image.getSource(), filter));
		game.waitForImage(out);
		return out;
	}

	private int red, green, blue;
	private int targetRgb, replacement;
}
