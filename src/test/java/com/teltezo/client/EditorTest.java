/*
 * Exercises the map editor opened with F1: choosing tiles and tools from its palette, painting
 * cells, placing, dragging and removing pieces, saving the room and building item lists. The
 * helpers press the editor's own panels directly and place pieces through the board's click
 * handler. Each test then waits on the board's reflected pieces table or on the server log,
 * because other clients and the server see each change only after network round trips.
 */
package com.teltezo.client;

import static com.teltezo.client.Harness.board;
import static com.teltezo.client.Harness.click;
import static com.teltezo.client.Harness.field;
import static com.teltezo.client.Harness.login;
import static com.teltezo.client.Harness.message;
import static com.teltezo.client.Harness.press;
import static com.teltezo.client.Harness.serverLog;
import static com.teltezo.client.Harness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltezo.client.app.ChatPanel;
import com.teltezo.client.app.EditorWindow;
import com.teltezo.client.app.TilePanel;
import com.teltezo.client.display.PickupSprite;

import java.awt.Component;
import java.awt.Event;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The map editor's jobs, through the board's mouse handlers and the editor's own panels. */
class EditorTest extends WithServer {

  private static final int F1 = 1008;
  private static final int END = 1001;

  /**
   * The palette field is filled some time after F1, so the helper first waits for it to exist and
   * then for the window to show.
   */
  private static EditorWindow openEditor(Game game) {
    press(game, F1);
    waitFor("the editor", () -> field(board(game), "palette") != null);
    EditorWindow editor = (EditorWindow) field(board(game), "palette");
    waitFor("the editor to show", editor::isShowing);
    return editor;
  }

  private static void choose(EditorWindow editor, int tileId) {
    for (Component c : editor.getComponents()) {
      if (c instanceof TilePanel && ((TilePanel) c).getTileId() == tileId) {
        // Each matching panel gets a press; the assert proves that one was found and selected.
        c.mouseDown(null, 1, 1);
      }
    }
    assertEquals(tileId, editor.getSelectedTile().getTileId());
  }

  private static void typeInto(EditorWindow editor, String box, String text) {
    ChatPanel panel = (ChatPanel) field(editor, box);
    // The press gives the panel the focus before the characters go to its key handler.
    panel.mouseDown(null, 1, 1);
    for (char c : text.toCharArray()) {
      panel.keyDown(null, c);
    }
  }

  private static Hashtable<?, ?> pieces(Game game) {
    return (Hashtable<?, ?>) field(board(game), "pieces");
  }

  /**
   * Returns the first piece with the given name, so the names used in one test must differ. The
   * size check makes the search wait until the board has taken the new piece.
   */
  private static PickupSprite place(Game game, EditorWindow editor, int type, String name, int x, int y) {
    choose(editor, type);
    typeInto(editor, "nameBox", name);
    typeInto(editor, "valueBox", "7");
    int before = pieces(game).size();
    click(game, x, y);
    waitFor("the placed piece", () -> pieces(game).size() == before + 1);
    for (Object piece : pieces(game).values()) {
      if (name.equals(((PickupSprite) piece).getItemName())) {
        return (PickupSprite) piece;
      }
    }
    throw new AssertionError("no piece " + name);
  }

  /**
   * Reads the board's text as rows of 12 cells, so column 2 of row 7 is character 7 * 12 + 2 = 86.
   */
  private static char cell(Game game, int column, int row) {
    return board(game).toString().charAt(row * 12 + column);
  }

  @Test
  void opensAndHidesAndPaintsTheClickedAndDraggedCells() {
    Game game = login("merlin", "magic");
    EditorWindow editor = openEditor(game);
    // F1 toggles the window, and Esc shows it again.
    press(game, F1);
    assertFalse(editor.isShowing(), "F1 again hides it");
    press(game, 27);
    waitFor("Esc to show it", editor::isShowing);

    choose(editor, 1);
    // The drag from x 40 to 56 on row 7 paints columns 2 and 3 with tile 1, and column 4 keeps its
    // 2.
    game.mouseDown(null, 40, 120);
    game.mouseDrag(null, 56, 120);
    game.mouseUp(null, 56, 120);
    assertEquals('1', cell(game, 2, 7));
    assertEquals('1', cell(game, 3, 7));
    assertEquals('2', cell(game, 4, 7));

    editor.handleEvent(new Event(editor, Event.WINDOW_DESTROY, null));
    assertFalse(editor.isShowing(), "closing hides it");
  }

  @Test
  void savesTheRoomForTheNextPlayerToEnter() {
    Game game = login("merlin", "magic");
    EditorWindow editor = openEditor(game);
    choose(editor, 3);
    click(game, 40, 120);
    // END saves the room: the client reports success, and the server logs the room and then gets
    // every piece again, the key 2003 at 150,150 among them.
    press(game, END);
    waitFor("the save", () -> message(game).equals("save successful"));
    assertTrue(serverLog().contains("saves room 0"));
    waitFor("every piece sent again", () -> serverLog().contains("moves piece 2003 to 150,150"));

    Game other = login("morgana", "magic");
    // A client that logs in after the save gets the painted cell.
    assertEquals('3', cell(other, 2, 7));
  }

  @Test
  void placesAPieceWithTheTypedNameAndValue() {
    Game game = login("merlin", "magic");
    Game other = login("morgana", "magic");
    EditorWindow editor = openEditor(game);
    PickupSprite ring = place(game, editor, 20, "ring", 150, 40);

    assertEquals(20, ring.getItemId());
    assertEquals(7, ring.getValue());
    assertEquals(150, ring.x, "past x 127 too");
    assertEquals(40, ring.y);
    // The list shows each placed name followed by a space and a newline.
    assertEquals("ring \n", ((ChatPanel) field(editor, "tileList")).getText());
    waitFor("the piece on the other client", () -> pieces(other).containsKey(ring.getSpriteId()));
  }

  @Test
  void dragsAPieceAndTheSaveKeepsItsNewPlace() throws InterruptedException {
    Game game = login("merlin", "magic");
    EditorWindow editor = openEditor(game);
    PickupSprite crate = (PickupSprite) pieces(game).get(2001);
    // With tile 31 chosen, the press at 94,126 lands on crate 2001, and the release at 162,42
    // drops it at 160,40.
    choose(editor, 31);
    game.mouseDown(null, 94, 126);
    game.mouseDrag(null, 120, 60);
    game.mouseDrag(null, 162, 42);
    game.mouseUp(null, 162, 42);
    assertEquals(160, crate.x);
    assertEquals(40, crate.y);
    // The short pause lets any later movement show before the place is checked again.
    Thread.sleep(100);
    assertEquals(160, crate.x, "the pushable piece stays where it was dropped");

    press(game, END);
    // The save sends the crate's new place, and a client that logs in afterwards gets it there.
    waitFor("the save", () -> serverLog().contains("moves piece 2001 to 160,40"));
    Game other = login("morgana", "magic");
    waitFor("the piece on the other client", () -> pieces(other).containsKey(2001));
    assertEquals(160, ((PickupSprite) pieces(other).get(2001)).x);
  }

  @Test
  void theRemoveToolRemovesAPieceForEveryone() {
    Game game = login("merlin", "magic");
    Game other = login("morgana", "magic");
    waitFor("the key on the other client", () -> pieces(other).containsKey(2003));
    EditorWindow editor = openEditor(game);
    // Tile 40 removes pieces: the click at 152,152 falls on key 2003, and the server takes it away
    // from both clients.
    choose(editor, 40);
    click(game, 152, 152);
    waitFor("the key gone here", () -> !pieces(game).containsKey(2003));
    waitFor("the key gone there", () -> !pieces(other).containsKey(2003));
    assertTrue(serverLog().contains("removes piece 2003"));
  }

  @Test
  void aClickedWordIsAddedToTheRightListAndSentAsAnItemList() {
    Game game = login("merlin", "magic");
    EditorWindow editor = openEditor(game);
    PickupSprite ring = place(game, editor, 21, "ring", 40, 150);
    ChatPanel tileList = (ChatPanel) field(editor, "tileList");
    // Each press at 5,6 toggles the list's first name in tileItems: in, out, then in again for the
    // next step.
    tileList.mouseDown(null, 5, 6);
    assertEquals("[ring]", field(editor, "tileItems").toString());
    tileList.mouseDown(null, 5, 6);
    assertTrue(((Vector<?>) field(editor, "tileItems")).isEmpty(), "a second click takes it back");
    tileList.mouseDown(null, 5, 6);

    // The panel showing "ad" moves the chosen names to the selected list and sends them; the
    // server logs the piece's own id as the item list.
    for (Component c : editor.getComponents()) {
      if (c instanceof ChatPanel && ((ChatPanel) c).getText().equals("ad")) {
        c.mouseDown(null, 3, 3);
      }
    }
    assertEquals("ring \n", ((ChatPanel) field(editor, "selectedList")).getText());
    int id = ring.getSpriteId();
    waitFor("the item list at the server", () -> serverLog().contains("keeps item list [" + id + "] with piece " + id));
  }

  @Test
  void removingAPieceLeavesTheOtherNamesWholeInTheList() {
    Game game = login("merlin", "magic");
    EditorWindow editor = openEditor(game);
    ChatPanel tileList = (ChatPanel) field(editor, "tileList");
    choose(editor, 20);
    // A space can't be typed into the box; names with one come in with the server's pieces.
    ((ChatPanel) field(editor, "nameBox")).setText("gold coin");
    click(game, 40, 150);
    waitFor("the first name", () -> tileList.getText().equals("gold coin \n"));
    place(game, editor, 20, "earring", 100, 40);
    PickupSprite ring = place(game, editor, 20, "ring", 150, 40);

    choose(editor, 40);
    // Removing the ring at 150,40 must not cut "ring" out of "earring" or split "gold coin" at its
    // space.
    click(game, 152, 42);
    waitFor("the ring gone", () -> !pieces(game).containsKey(ring.getSpriteId()));
    assertEquals("gold coin \nearring \n", tileList.getText());
  }
}
