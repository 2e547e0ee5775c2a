/*
 * Runs the client play area and map editor for one room. A tile grid (one ImageSprite per cell,
 * indexed cy * cellWidth + cx), pickup pieces and moving entities (both keyed by sprite id) and
 * the room record read from or written to packets make up its state. render composites a
 * background image, into which tiles are painted cell by cell, then pieces, entities and the
 * message box into an off-screen frame and copies it out. processIncoming updates entities,
 * resolves collisions with tiles, other entities and pieces, and starts a room change when the
 * player leaves an edge; tick finishes it by moving the player to the far side before loading the
 * room data. Palette mouse handlers paint cells locally and send piece placements and removals
 * over the connection, so setConnection must be called before editing, attacking or changing
 * rooms.
 */
package com.teltezo.client;

import com.teltezo.client.app.EditorWindow;
import com.teltezo.client.display.AttackSprite;
import com.teltezo.client.display.ImageSprite;
import com.teltezo.client.display.LabeledSprite;
import com.teltezo.client.display.PickupSprite;
import com.teltezo.client.display.Sprite;
import com.teltezo.client.display.TextPanel;
import com.teltezo.client.display.WeaponSprite;
import com.teltezo.io.Board;
import com.teltezo.io.PacketReader;
import com.teltezo.io.PacketWriter;
import com.teltezo.io.model.MapObject;
import com.teltezo.io.model.RecordData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public final class GameBoard extends Board implements CellQuery {

  /**
   * Set after a successful sendPiece and cleared only by mouseUp, so a single press places at most
   * one piece.
   */
  private boolean busy;

  /**
   * Tracks the toggle state separately from the window's own visibility; togglePalette flips it.
   */
  private boolean paletteOpen;

  /**
   * Set by processIncoming when the player crosses an edge; while set, attack sends nothing, and
   * the next tick repositions the player and clears it.
   */
  public boolean exiting;

  /**
   * Static and taken from the game size in the constructor; used as drag bounds and as the room
   * edges for the exit test.
   */
  public static int width;

  public static int height;

  /**
   * Entries stay null until onCellChanged creates them.
   */
  private ImageSprite[] tiles;

  private Hashtable pieces;

  private Hashtable entities;

  /**
   * Holds the grid that tick loads every frame and that readFrom and writeTo exchange.
   */
  private RecordData roomData;

  private Game game;

  /**
   * The piece being dragged between mouseDown and mouseUp; while non-null, mouseDrag moves it
   * instead of painting.
   */
  private Sprite selected;

  private ServerConnection connection;

  private LabeledSprite player;

  private TextPanel messageBox;

  private EditorWindow palette;

  /**
   * Off-screen buffer that render fills completely before copying it out; background keeps the
   * painted tiles between frames.
   */
  private Image frame;

  private Image background;

  private Graphics frameGraphics;

  public GameBoard(Game game) {
    super(20L);
    this.game = game;
    tiles = new ImageSprite[cellWidth * cellHeight];
    pieces = new Hashtable();
    entities = new Hashtable();
    Dimension dimension = game.size();
    roomData = new RecordData();
    width = dimension.width;
    height = dimension.height;
    messageBox = new TextPanel(game, 150, 1);
    messageBox.setBordered(false);
    messageBox.setKeepText(true);
    // Same colour value as the background fill here and in onCellVisited.
    messageBox.setColor(- 7253);
    messageBox.setText("connecting (please wait)");
    messageBox.setPosition(20, 20);
    frame = game.createImage(width, height);
    background = game.createImage(width, height);
    frameGraphics = frame.getGraphics();
    Graphics graphics = background.getGraphics();
    graphics.setColor(new Color(- 7253));
    graphics.fillRect(0, 0, width, height);
  }

  public final void readFrom(PacketReader reader) throws IOException {
    if (palette != null) {
      // Palette tiles are cleared before the new room record is read.
      palette.clearTiles();
    }
    roomData.readFrom(reader);
  }

  public final void writeTo(PacketWriter writer) throws IOException {
    roomData.writeTo(writer);
  }

  /**
   * Only does anything once the palette exists; each piece goes through sendPiece with its own
   * sprite id, which also sets busy on success.
   */
  public final void resendPieces() {
    if (palette != null) {
      Enumeration enumeration = pieces.elements();
      while (enumeration.hasMoreElements()) {
        PickupSprite pickup = (PickupSprite) enumeration.nextElement();
        sendPiece(
            pickup.getItemId(),
            pickup.getValue(),
            pickup.getSpriteId().intValue(),
            pickup.x,
            pickup.y,
            pickup.getItemName());
      }
    }
  }

  public final LabeledSprite getPlayer() {
    return player;
  }

  public final Game getGame() {
    return game;
  }

  /**
   * While text is being typed this types a space; action 6 is sent only once the text box has
   * finished and no room change is pending.
   */
  public final void attack() throws IOException {
    // With no player yet the call does nothing.
    if (player == null) {
    } else if (!player.getTextBox().isFinished()) {
      player.typeSpace();
    } else if (! exiting) {
      connection.sendEntityAction((byte) 6);
    }
  }

  public static void initStatics() {}

  public final TextPanel getMessageBox() {
    return messageBox;
  }

  /**
   * Tint -1 is applied once a player exists; with no player the tint is 0, which leaves the
   * current tint unchanged. Counts as a system message, so the error sound plays.
   */
  public final void showMessage(String arg) {
    displayMessage(arg, true, (player == null ? 0 : - 1));
  }

  public final void showMessage(String arg, int tintColor) {
    displayMessage(arg, true, tintColor);
  }

  public final void showMessage(String arg, boolean isSystemMessage) {
    displayMessage(arg, isSystemMessage, (player == null ? 0 : - 1));
  }

  /**
   * Pause frames are set before the text so they apply to this message.
   */
  public final void showMessageWithCode(String arg, boolean isSystemMessage, int tintColor, int pauseFrames) {
    messageBox.setPauseFrames(pauseFrames);
    displayMessage(arg, isSystemMessage, tintColor);
  }

  /**
   * A tint of 0 keeps whatever tint the box already has; only system messages play error.au.
   */
  private void displayMessage(String message, boolean isSystemMessage, int tintColor) {
    messageBox.setText(message);
    if (tintColor != 0) {
      messageBox.setTintColor(tintColor);
    }
    if (isSystemMessage) {
      game.playSound("error.au");
    }
  }

  public final void hidePalette() {
    if (palette != null) {
      palette.hide();
    }
  }

  /**
   * The first open creates the window and registers this board with game.addWidget; later opens
   * just show the existing window.
   */
  public final void togglePalette() {
    if (paletteOpen) {
      hidePalette();
      paletteOpen = false;
    } else {
      if (palette == null) {
        palette = new EditorWindow("Palette", game);
        game.addWidget(this);
      } else {
        palette.show();
      }
      paletteOpen = true;
    }
  }
  
  /**
   * Expects the palette to have been created by togglePalette, since isShowing is called on it.
   * Returns true, consuming the event, only while the palette is showing.
   */
  public final boolean mouseDown(int pixelX, int pixelY) {
    if (palette.isShowing()) {
      // 40 removes the piece under the cursor, above 9 places or drags a piece, the rest paint cells
      int selectedTile;
      if ((selectedTile = palette.getSelectedTile().getTileId()) == 40) {
        Sprite piece;
        if ((piece = findPieceAt(pixelX, pixelY)) != null) {
          try {
            connection.sendRemoveId(piece.getSpriteId());
          } catch (IOException ioException) {
            ioException.printStackTrace();
          }
        }
      }
      else if (selectedTile > 9) {
        Sprite piece;
        if ((piece = findPieceAt(pixelX, pixelY)) == null) {
          // busy allows one placement per press; it is cleared only by mouseUp.
          if (! busy) {
            sendPiece(selectedTile, palette.getValue(), 0, pixelX, pixelY, palette.getName());
          }
        } else {
          piece.setDraggable(true);
          piece.mouseDown(pixelX, pixelY);
          // Remembering the piece makes mouseDrag drag it instead of painting cells.
          selected = piece;
        }
      } else {
        // Reuses mouseDrag so a single click paints one cell.
        mouseDrag(pixelX, pixelY);
      }
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Returns the first piece in the table's enumeration order whose bounds contain the point, so
   * with overlapping pieces the pick is not tied to draw order; null if none.
   */
  private Sprite findPieceAt(int px, int py) {
	  
    Enumeration enumeration = pieces.elements();
    while (enumeration.hasMoreElements()) {
    	
      Sprite piece;
      if ((piece = (PickupSprite)enumeration.nextElement()).contains(px, py)) {
        return piece;
      }
    }
    return null;
  }

  public final boolean mouseDrag(int pixelX, int pixelY) {
    // Bounds are exclusive, so a drag at x 0 or y 0 is ignored.
    if (palette.isShowing() && (pixelX > 0 && pixelX < width && pixelY > 0 && pixelY < height)) {
      int selectedTile;
      if (selected != null) {
        selected.mouseDrag(pixelX, pixelY);
      } else if ((selectedTile = palette.getSelectedTile().getTileId()) >= 0 && selectedTile < 10) {
        // For example, with sizeX and sizeY of 20 and cellWidth 10, pixel (45, 30) gives cx 2, cy
        // 1 and cell 12.
        int cx = pixelX / sizeX;
        int cy = pixelY / sizeY;
        int cell = cy * cellWidth + cx;
        // Must come before onCellVisited, which draws tiles[cell] and needs the sprite this call
        // creates on first use.
        onCellChanged(cell, selectedTile, cx, cy);
        onCellVisited(cell, cx, cy);
        // The grid returned by setCell becomes the room data that tick draws and writeTo
        // serialises.
        roomData.setData(setCell(cell, selectedTile));
        
          // redraw the neighbouring cells
          // onCellVisited skips indices outside the tile array, so a neighbour index of -1 is
          // ignored.
          onCellVisited(cell - 1, cx - 1, cy);
          onCellVisited(cell + 1, cx + 1, cy);  
          onCellVisited(cell - cellWidth, cx, cy - 1);
          onCellVisited(cell + cellWidth, cx, cy + 1);
          
        }
      return true;
    }
    return false;
  }

  /**
   * Always returns true; ends any piece drag and re-enables placement.
   */
  public final boolean mouseUp(int x, int y) {
    busy = false;
    if (selected != null) {
      selected.mouseUp(x, y);
      selected = null;
    }
    return true;
  }

  /**
   * The casts keep only the low 8 bits, so type, value, x and y outside -128..127 wrap; an x of
   * 200 is sent as -56. busy is set only after a successful send.
   */
  private void sendPiece(int type, int value, int id, int x, int y, String name) {
    MapObject object = new MapObject();
    object.setType((byte)type);
    object.setId(id);
    object.setValue((byte)value);
    object.setX((byte)x);
    object.setY((byte)y);
    object.setName(name);
    try {
      connection.sendRecord(object);
      busy = true;
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The first call creates the sprite at the cell's pixel origin; later calls only reload the
   * definition and leave the position as it was.
   */
  public final void onCellChanged(int index, int value, int x, int y) {
    if (tiles[index] == null) {
      tiles[index] = new ImageSprite(index);
      tiles[index].loadDefinition(value);
      tiles[index].setPosition(x * sizeX, y * sizeY);
      return;
    }
    tiles[index].loadDefinition(value);
  }

  /**
   * Repaints one cell into the background: the cell is filled with the background colour, then the
   * tile is advanced and drawn over it. The Graphics obtained on each call is disposed even when
   * the index is out of range.
   */
  public final void onCellVisited(int index, int x, int y) {
    Graphics graphics = background.getGraphics();
    if (index >= 0 && index < tiles.length) {
      graphics.setColor(new Color(- 7253));
      graphics.fillRect(x * sizeX, y * sizeY, sizeX, sizeY);
      tiles[index].advance(this);
      tiles[index].draw(graphics);
    }
    graphics.dispose();
  }

  /**
   * Directions 1 and 2 set y and directions 3 and 4 set x to a fixed value, keeping the other
   * coordinate from fx or fy; any other direction leaves the position unchanged.
   */
  protected final void tick() {
    if (exiting) {
      // place the player on the opposite edge of the new room
      switch (player.direction) {
        case 1: 
          player.setPosition((int)player.fx, 182);
          break;
        case 2: 
          player.setPosition((int)player.fx, - 6);
          break;
        case 3: 
          player.setPosition(182, (int)player.fy);
          break;
        case 4: 
          player.setPosition(- 6, (int)player.fy);

        
        
      }
      
      exiting = false;
    }
    // Runs on every tick, so edits made through setData show up on the next tick.
    load(roomData.getData());
  }

  /**
   * Shows a space, the player's text, a space and the score; not a system message, so no sound
   * plays.
   */
  public final synchronized void showPlayerStatus() {
    if (player != null) {
      displayMessage(" " + player.getText() + " " + player.score, false, - 1);
    }
  }

  public final void setConnection(ServerConnection connection) {
    this.connection = connection;
  }

  /**
   * Shows the new player's status straight away.
   */
  public final void setPlayer(LabeledSprite player) {
    this.player = player;
    showPlayerStatus();
  }

  /**
   * Only pieces with a non-empty name are added to the palette; a piece with an id already in the
   * table replaces the earlier entry.
   */
  public final void addPiece(PickupSprite piece) {
    if (palette != null && piece.getItemName() != null && !piece.getItemName().equals("")) {
      palette.addTile(piece);
    }
    pieces.put(piece.getSpriteId(), piece);
  }

  /**
   * An unknown id is ignored; otherwise the piece's images are flushed before it leaves the table.
   */
  public final void removePiece(Integer id) {
    PickupSprite piece;
    if ((piece = (PickupSprite)pieces.get(id)) != null) {
      if (palette != null && piece.getItemName() != null && !piece.getItemName().equals("")) {
        palette.removeTile(piece);
      }
      piece.flushImages();
      pieces.remove(id);
    }
  }

  public final void addEntity(Sprite sprite) {
    entities.put(sprite.getSpriteId(), sprite);
  }

  /**
   * Returns null for an id that is not present.
   */
  public final Sprite getEntity(Integer id) {
    if (entities == null || !(entities.containsKey(id))) {
      return null;
    }
    return (Sprite) entities.get(id);
  }

  public final boolean hasEntity(Integer id) {
    return entities.containsKey(id);
  }

  /**
   * Returns the removed sprite, or null when the id is unknown.
   */
  public final Sprite removeEntity(Integer id) {
    if (entities.containsKey(id)) {
      Sprite sprite = getEntity(id);
      sprite.flushImages();
      entities.remove(id);
      return sprite;
    }
    return null;
  }

  
  /**
   * Draw order puts entities over pieces and the message box over everything; the frame is
   * finished before being copied, so no half-drawn frame reaches the screen.
   */
  public final void render(Graphics graphics) {
    Enumeration enumeration;
    frameGraphics.drawImage(background, 0, 0, null);
    enumeration = pieces.elements();
    while (enumeration.hasMoreElements()) {
      ((Sprite)enumeration.nextElement()).draw(frameGraphics);
    }
    enumeration = entities.elements();
    while (enumeration.hasMoreElements()) {
      ((Sprite)enumeration.nextElement()).draw(frameGraphics);
      
    }
    messageBox.draw(frameGraphics);
    graphics.drawImage(frame, 0, 0, null);
  }

  /**
   * Without a player, each sprite just advances. With a player, each sprite is updated and only
   * those with an attack get collision handling, where they are treated as WeaponSprite.
   */
  public final void processIncoming() {
    Enumeration enumeration = entities.elements();
    while (enumeration.hasMoreElements()) {
      Sprite sprite = (Sprite) enumeration.nextElement();
      if (player != null) {
        AttackSprite attack;
        sprite.update();
        if ((attack = sprite.getAttack()) != null) {
          WeaponSprite weaponSprite = (WeaponSprite)sprite;
          try {
            // Each tile is checked three ways: blocking by a higher altitude, surface drag and
            // acceleration, and whether the attack hits the tile.
            for (int i = 0; i < tiles.length; i++) {
              if (weaponSprite.collidesWith(tiles[i])) {
            	if (weaponSprite.altitude < tiles[i].altitude) {
                  if (weaponSprite.equals(player)) {
                    weaponSprite.endAction();
                    game.checkState();
                  } else {
                    weaponSprite.setAction((byte) 5);
                    weaponSprite.endAction();
                  }
                }
              }
              // Samples the point at the horizontal centre, three quarters down; a sprite at (10,
              // 20) sized 16 by 32 samples (18, 44).
              if (tiles[i].contains(weaponSprite.x + weaponSprite.width / 2, weaponSprite.y + weaponSprite.height * 3 / 4)) {
                if (weaponSprite.getDrag() != tiles[i].getDrag()) {
                  weaponSprite.setDrag(tiles[i].getDrag());
                }
                if (weaponSprite.getAccelRate() != tiles[i].getAccelRate()) {
                  weaponSprite.setAccelRate(tiles[i].getAccelRate());
                }
              }
              
              // tiles of kind 2 only stop an attack that is standing still
              if (weaponSprite.getAttack().collidesWith(tiles[i])) {
                if (tiles[i].definitionId != 2 || (weaponSprite.getAttack().vx == 0.0D && weaponSprite.getAttack().vy == 0.0D)) {
                  attack.alignTo(tiles[i]);
                  weaponSprite.fire();
                }
                
                
              }
            }
            // Each other entity is bumped back on contact, hit by this attack unless it is the
            // player or the attack's action is 7, and when two playing attacks touch, both sprites
            // fire.
            Enumeration enumeration1 = entities.elements();
            while (enumeration1.hasMoreElements()) {
            	//Going through each entity
              Sprite other;
              if (! weaponSprite.equals((other = (Sprite) enumeration1.nextElement()))) {
                if (weaponSprite.collidesWith(other)) {
                  other.reverse(weaponSprite.reverse(weaponSprite.direction));
                }
                if (other != player && attack.isPlaying() && attack.collidesWith(other) && attack.getAction() != 7) {
                  attack.alignTo(other);
                  weaponSprite.fire();
                }
                AttackSprite otherAttack;
                if ((otherAttack = other.getAttack()) != null && attack.isPlaying() && otherAttack.isPlaying() && attack.collidesWith(otherAttack)) {
                  weaponSprite.fire();
                  other.fire();
                }
              }
            }
            
            Enumeration enumeration2 = pieces.elements();
            while (enumeration2.hasMoreElements()) {
              PickupSprite piece;
              
              if (weaponSprite.collidesWith(piece = (PickupSprite) enumeration2.nextElement())) {
                // Damage follows only when the player touches the piece and onCollide returns true.
                if (weaponSprite.equals(player) && piece.onCollide(player, this, connection)) {
                    weaponSprite.endAction();
                  game.checkState();
                }
              } else {
            	// Pieces the sprite is not touching are reset to action 0.
            	piece.setAction((byte) 0);
              }
              // Each piece advances once for every attacking entity processed in this call.
              piece.advance(this);
            }
          } catch (NoSuchElementException e) {
            e.printStackTrace();
          }
          weaponSprite.advance(this);
        }
      } else {
        sprite.advance(this);
      }
    }
    if (player != null) {
        int halfWidth = player.width / 2;
        int halfHeight = player.height / 2;
        
        //If the player goes off the screen
        if (((player.x < - (halfWidth) && player.direction == 3) || (player.x > width - halfWidth && player.direction == 4)) || (( (player.y < - (halfHeight) && player.isFacingLeft()) || (player.y > height - halfHeight && player.isFacingRight()))) && (! exiting)) {
          //Change room
          exiting = true;
          try {
            Enumeration enumeration3 = entities.elements();
            while (enumeration3.hasMoreElements()) {
              Integer integer;
              // Every entity except the player is dropped before the new room arrives.
              if (! (integer = ((Sprite) enumeration3.nextElement()).getSpriteId()).equals(player.getSpriteId())) {
                entities.remove(integer);
              }
            }
            // If the request throws, pieces stay in place but exiting remains set, so the next
            // tick still repositions the player.
            connection.sendRoomRequest(player.direction);
            pieces.clear();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    // Advances on every call, whether or not a player exists.
    messageBox.advance(this);
  }
  
}
