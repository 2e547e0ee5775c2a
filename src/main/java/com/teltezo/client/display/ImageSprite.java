/*
 * Draws a sprite whose picture comes from a resource definition. loadDefinition stores the
 * definition id and reads the "resistance", "friction" and "altitude" values. On each advance the
 * image is reloaded from the definition name, and for framed or bordered definitions the name
 * comes from the board's description of the cell. draw paints the image and then any border image
 * on top at the same position.
 */
package com.teltezo.client.display;

import com.teltezo.client.GameBoard;
import com.teltezo.io.xml.Attributes;
import com.teltezo.io.xml.XmlParser;

import java.awt.Graphics;
import java.awt.Image;

public final class ImageSprite extends Sprite {

	public ImageSprite(int resId) {super(resId);}

	public int altitude;



	public final void loadDefinition(int resourceId) {
		definitionId = resourceId;
		Attributes attr = XmlParser.getById(resourceId);
		// "resistance" is stored in drag and "friction" in accelRate, each defaulting to 100 when
		// absent.
		drag = attr.getFloat("resistance", 100.0F);
		accelRate = attr.getFloat("friction", 100.0F);
		altitude = attr.getInt("altitude");
	}

	public final void flushImages() {}
	public final void playSound() {}

	public final void advance(GameBoard field) {
		// The definition is looked up again on each advance, so loadDefinition must run first to
		// set definitionId.
		Attributes base = XmlParser.getById(definitionId);
		String imgName = base.getString("name");
		if (base.getBoolean("frame")) {
			// The false flag asks for the frame description, which is appended to the name, e.g.
			// "<name>_<desc>.gif".
			String frameDesc = field.describeCell(spriteId, definitionId, false);
			image = field.getGame().loadImage(imgName+"_"+frameDesc+".gif");
		}
		else
			image = field.getGame().loadImage(imgName+".gif");
		if (base.getBoolean("border")) {
			String tileDesc = field.describeCell(spriteId, definitionId, true);
			borderImage = field.getGame().loadImage("tile/"+tileDesc+".gif");
		}
		else
			borderImage = null;
		// The size is taken from the image; getWidth returns -1 while the image dimensions are not
		// yet known.
		width = image.getWidth(null);
		height = image.getHeight(null);
	}

	public final void draw(Graphics g) {
		if (image != null) {
			g.drawImage(image, x, y, null);
			// The border image is drawn only when a base image exists, over it at the same origin.
			if (borderImage != null)
				g.drawImage(borderImage, x, y, null);
		}
	}

	public final String toString()
	{return definitionId+" "+accelRate+" "+drag;}

	private Image image;
	private Image borderImage;	// For tiles
}
