package com.teltezo.client.display;

import com.teltezo.client.Alphabet;
import com.teltezo.client.Game;
import com.teltezo.client.GameBoard;
import com.teltezo.client.ServerConnection;
import com.teltezo.client.app.ColorReplaceFilter;
import com.teltezo.io.Node;
import com.teltezo.io.Slot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.IOException;
import java.util.Vector;

/**
 * A text panel on the screen
 */
public final class TextPanel extends InteractiveSprite {

	public TextPanel(Game game, int panelWidth) {
		this(game, panelWidth, 1, false);
	}
	public TextPanel(Game game, int panelWidth, int visibleCells) {
		this(game, panelWidth, visibleCells, true);
	}
	public TextPanel(Game game, int panelWidth, int visibleCells, boolean buffered) {
		this(game, panelWidth, visibleCells, buffered, game.nextId());
	}
	/**
	 * Buffered panels show a cropped copy of the back image that is rebuilt after every change.
	 * Unbuffered panels draw the back image directly at full size.
	 */
	public TextPanel(Game game, int panelWidth, int visibleCells, boolean buffered, int serialNum) {
		super(serialNum, game);
		this.buffered = buffered;
		width = panelWidth;
		// Allows 3 pixels of margin above and below the text cells. For example, with a cellHeight
		// of 10, two visible cells give a height of 26.
		height = visibleCells * Alphabet.cellHeight + 6;
		backImage = game.createImage(panelWidth, height);
		if (backImage != null)
			graphics = backImage.getGraphics();
		if (buffered)
			updateImage();
		else {
			displayImage = backImage;
			pressed = true;
		}
		// This colour becomes the background fill used by clear and backspace, so setting it also
		// wipes the panel.
		setColor(Color.white.getRGB());
	}

	public final void setCallbackEnabled(boolean flag) {hasCallback = flag;}

	/**
	 * True when the panel holds no text, or while it waits out a pause before clearing.
	 */
	public final boolean isFinished() {
		return tail==null || waiting;
	}

	public final void setKeepText(boolean keep) {keepText = keep;}
	public final void setColor(int color) {
		if (graphics != null) {
			graphics.setColor(new Color(color));
			clear();
		}
	}
	/**
	 * The tinted copy replaces displayImage, so in buffered mode the next updateImage discards the
	 * tint. The colour is remembered only when no pause is set, so advance can reapply it after
	 * restoring the kept text.
	 */
	public final void setTintColor(int tintColor) {
		if (displayImage != null)
			displayImage = ColorReplaceFilter.tintBlack(game, displayImage, Color.black.getRGB(), tintColor);
		if (pauseFrames == 0)
			savedColor = tintColor;
	}

		public final void setPasswordMode(char replaceChar) {maskChar = new Character(replaceChar);}
		public final void setBordered(boolean flag) {bordered = flag;}
		public final void setPauseFrames(int frameCount) {pauseFrames = frameCount;}
		public final void setSelectedWords(Vector v) {selectedWords = v;}
		public final Dimension getSize() {
			return new Dimension(displayImage.getWidth(null), displayImage.getHeight(null));
		}

		public final int getWidth() {return displayImage.getWidth(null);}

		public final int getHeight() {return displayImage.getHeight(null);}

		/**
		 * The right and bottom edges count as inside.
		 */
		public final boolean contains(int cx, int cy) {
			Dimension d = getSize();
			if (cx>=x && cy>=y && cx<=x+d.width && cy<=y+d.height)
				return true;
			return false;
		}

		public final void connectTo(Sprite target) {}

		public final String getKey() {return getText();}

		/**
		 * With the callback enabled, the whole text is sent first. Then, if words are selectable,
		 * the word under the click is toggled in selectedWords.
		 */
		public final void onPress(int cx, int cy) {
			if (controller != null && hasCallback)	// An OK button
				controller.sendChat(getText());		// Send contents of the panel

			if (selectedWords == null)
				return;

			// Convert (cx,cy) to panel-local coordinates
			cx -= x;
			cy -= y;

			Node n = head;
			while (n != null) {
				if (n.value.contains(cx,cy)) {
					// Newline slots stretch to the right edge, so a click past the end of a line
					// lands on one; stepping back, past a trailing space, moves into the last word.
					if (n.value.index == '\n')
						n = n.prev.value.index == ' ' ? n.prev.prev : n.prev;

					// Move back to the start of the word
					while (n.prev != null && n.prev.value.index != '\n' &&
											                  n.prev.value.index != ' ')
						n = n.prev;

					// Build up string buffer with the word
					StringBuffer s = new StringBuffer("");
					// XOR drawing makes a second highlight of the same word restore its original
					// pixels, which matches the toggle below.
					graphics.setXORMode(Color.red);
					while (n != null && n.value.index != ' ' && n.value.index != '\n') {
						s.append((char)n.value.index);
						Image image = Alphabet.getGlyph((char)n.value.index);
						// Highlight the letter in XOR mode
						graphics.drawImage(image, n.value.x, n.value.y, null);
						n = n.next;
					}
					graphics.setPaintMode();

					// Standard toggle mode. If it's in, remove it, else add it
					String word = s.toString();
					if (selectedWords.contains(word))
						selectedWords.removeElement(word);
					else
						selectedWords.addElement(word);

					// Set the background image to the modified image
					if (buffered)
						updateImage();
					return;
				}
				n = n.next;
			}
		}

		public final void onDrag(int cx, int cy) {}

		public final void appendText(String s) {
			for (int i=0; i<s.length(); i++)
				typeKey(s.charAt(i));
		}

		/**
		 * Only codes 1 to 254 are accepted; all others are ignored.
		 */
		public final void typeKey(int b) {
			if (b<=0 || b>=255)
				return;

			Slot slot = new Slot(b);
			// New input during a pause replaces the paused text instead of adding to it.
			if (waiting) {
				clear();
				waiting = false;
			}
			// Characters that appendLetter refuses (forwarded to the server, or with no room left)
			// are never stored.
			if (appendLetter(slot)) {
				if (tail == null) {
					tail = new Node(slot);
					head = tail;
				}
				else {
					Node temp = new Node(slot);
					temp.prev = tail;
					tail.next = temp;
					tail = temp;
				}
			}
		}

		/**
		 * Deletes the last character by filling its cell with the background and moving the cursor
		 * back to where that cell started.
		 */
		public final void backspace() {
			waiting = false;
			if (tail != null) {
				Slot slot = tail.value;

				cursorX = slot.x;
				cursorY = slot.y;
				graphics.fillRect(cursorX, cursorY, slot.width, Alphabet.cellHeight);
				if (buffered)
					updateImage();
				tail = tail.prev;
				if (tail == null)
					head = null;
				else
					tail.next = null;
			}
		}

		/**
		 * While waiting, this returns an empty string even though the nodes are still held.
		 */
		public final String getText() {
			if (waiting)
				return "";
			StringBuffer s = new StringBuffer();
			Node n = head;
			while (n != null) {
				s.append((char)n.value.index);
				n = n.next;
			}
			return s.toString();
		}

		public final void setText(String newText) {
			// The text is remembered for restoring after a pause only when it is set outside a
			// pause.
			if (keepText && pauseFrames == 0)
				pendingText = newText;
			clear();
			appendText(newText);
			// The text stays visible for pauseFrames calls to advance and is then cleared.
			if (buffered && pauseFrames>0)
				waiting = true;
		}

		/**
		 * Adds one letter to the current text position given by (cursorX, cursorY).
		 *	Breaks words at 3 pixels away from the right end of the textbox
		 */
		private boolean appendLetter(Slot slot) {

			// Get image corresponding to the letter
			Image image;
			// The glyph comes from the mask character, but the slot keeps the real code, so
			// getText still returns the real text.
			if (maskChar == null)
				image = Alphabet.getGlyph((char)slot.index);
			else
				image = Alphabet.getGlyph(maskChar.charValue());

			// If this is not a valid printable character, then send the character code to server
			//	and not display this particular character
			if (image==null && slot.index!='\n') {
				// A failed send is ignored; the character is dropped either way.
				try {
					ServerConnection conn = game.getConnection();
					if (conn != null)
						conn.sendAction((byte)slot.index);
				}
				catch (IOException ioe) {}
				return false;
			}

			// Otherwise decide where to put this character
			slot.height = Alphabet.cellHeight;
			if (image != null)
				slot.width = image.getWidth(null);
			else {
				// A newline is given one pixel more than the space left on the line, which forces
				// the wrap below. For example, with width 100 and cursorX 40 it gets width 58
				// against 57 free.
				slot.x = cursorX;	slot.y = cursorY;   slot.width = width-cursorX-3+1;
			}

			// Wraps when the glyph would cross the 3-pixel right margin. If there is no room for
			// another line, the character is refused and the cursor stays where it is.
			if (slot.width > width-cursorX-3) {

				// If we run past off the end of the panel
				if (cursorY+Alphabet.cellHeight+6 >= height)
					return false;
				cursorX = 3;				// Reset cursor X
				cursorY += Alphabet.cellHeight;	// Increase cursor Y

				// Reverse down to the nearest space to wrap the word
				Node temp = tail;
				// Looks for a space on the line just left. Earlier lines are not searched. A newline
				// moves no word, so it looks past every space, and an empty panel has none to move.
				while (temp != null && (slot.index == '\n' || temp.value.index != ' ')) {
					temp = temp.prev;
					if (temp == null || temp.value.y < cursorY-Alphabet.cellHeight) {
						// No space was found, so the whole line stays put and maxX keeps its width
						// visible in the crop.
						maxX = tail.value.x + tail.value.width + 3;
						temp = null;	// No space on this line: leave the word in place
						break;
					}
				}

				if (temp != null) {
					// Keeps the crop wide enough for the shortened line, up to and including the
					// space.
					if (temp.value.x + 3-1 > maxX)
						maxX = temp.value.x + 3-1;

					// Set position for the word, and then draw the word
					graphics.fillRect(temp.value.x + temp.value.width, cursorY-Alphabet.cellHeight,
							                                          width-3, Alphabet.cellHeight);
					// Moves the partial word after the space onto the new line, ahead of the slot
					// being added.
					temp = temp.next;
					while (temp != null) {
						temp.value.x = cursorX;
						temp.value.y = cursorY;
						Image image2 = Alphabet.getGlyph((char)temp.value.index);
						graphics.drawImage(image2, temp.value.x, temp.value.y, null);
						cursorX += temp.value.width;
						temp = temp.next;
					}
				}
			}

			if (image != null) {
				slot.x = cursorX;
				slot.y = cursorY;
				// A failed draw is only logged; the cursor still advances past the glyph.
				try {graphics.drawImage(image, slot.x, slot.y, null);}
				catch(Throwable e) {System.out.println("Couldn't draw letter: "+image);}
				cursorX += slot.width;
			}

			if (buffered)
				updateImage();
			return true;
		}

		/**
		 * Remove the current text and put cursor back to its starting position
		 */
		public final void clear() {
			waiting = false;
			maxX = 0;
			head = null;
			tail = null;
			cursorX = 3;
			cursorY = 3;
			if (graphics != null)
				graphics.fillRect(0, 0, width, height);
			if (buffered)
				updateImage();
		}

		/**
		 * Crops the back image to the area written so far and uses it as the display image
		 */
		private void updateImage() {
			// The crop covers the current line plus margins. For example, an empty panel with a
			// cellHeight of 10 gives a 6 by 16 image. Once the text has wrapped, the width grows
			// to at least maxX so that earlier, longer lines are not cut off.
			int xHighest = cursorX+3;
			int yHighest = cursorY+Alphabet.cellHeight+3;

			// If we overran on the right, then stretch width to the furthest writing position
			if (cursorY>3 && xHighest<maxX)
				xHighest = maxX;

			// Crop the image to the written area
			if (backImage != null) {
				CropImageFilter filter = new CropImageFilter(0, 0,  xHighest, yHighest);
				FilteredImageSource src = new FilteredImageSource(backImage.getSource(), filter);
				displayImage = game.createImage(src);
			}
		}

		/**
		 * Flushing makes the filtered display image rebuild from the back image's current pixels.
		 */
		public final void flushImages() {
			if (backImage != null)
				backImage.flush();
			if (displayImage != null)
				displayImage.flush();
		}

		public final void playSound() {}

		/**
		 * Counts down the pause. At zero it clears the panel and, if text is being kept, puts the
		 * kept text and tint back.
		 */
		public final void advance(GameBoard field) {
			if (waiting) {
				if (pauseFrames>0)
					pauseFrames--;
				else {
					clear();
					if (keepText) {
						setText(pendingText);
						// A saved colour of 0 means that no tint was recorded.
						if (savedColor!=0)
							setTintColor(savedColor);
					}
				}
			}
		}

		public final void draw(Graphics g) {
			// An empty buffered panel draws nothing at all.
			if (!(buffered && tail==null)) {
				if (displayImage != null)
					g.drawImage(displayImage, x, y, null);
				// A caret bar is drawn at the cursor only for locked, bordered, unbuffered panels
				// without word selection.
				if (locked && bordered && selectedWords==null && !buffered) {
					g.setColor(Color.black);
					g.drawLine(x+cursorX, y+cursorY, x+cursorX, y+cursorY+Alphabet.cellHeight-1);
				}
				if (bordered) {
					g.setColor(Color.black);
					// The width and height are reduced by 1 so the border falls inside the image.
					g.drawRect(x, y, displayImage.getWidth(null)-1, displayImage.getHeight(null)-1);
				}
			}
		}

		private int cursorX = 3;
		private int cursorY = 3;

		private String pendingText;

		private int pauseFrames;
		private int maxX;
		private int savedColor;
		private Image backImage;
		private Image displayImage;
		private Graphics graphics;
		private Vector selectedWords;

		private Character maskChar;

		private boolean keepText;
		private boolean waiting;
		private boolean buffered;
		private boolean bordered;
		private boolean hasCallback;

		private Node head, tail;
}
