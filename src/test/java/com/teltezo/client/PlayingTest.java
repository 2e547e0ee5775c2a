/*
 * Plays the game in one or two logged-in clients against the test server: walking, chat, attacks,
 * jumps, walls and slow ground, room changes, pieces, other players and the ping. Each test drives
 * the Game's key handlers directly and then polls the player sprite, the board's entities and
 * pieces, or the server log, because movement and replies arrive over later frames and network
 * messages. As the asserts show, action 4 is walking right, 1 walking up, 5 standing, 6 an attack,
 * 7 a spent attack and 8 a jump.
 */
package com.teltezo.client;

import static com.teltezo.client.Harness.board;
import static com.teltezo.client.Harness.login;
import static com.teltezo.client.Harness.message;
import static com.teltezo.client.Harness.press;
import static com.teltezo.client.Harness.serverLog;
import static com.teltezo.client.Harness.shown;
import static com.teltezo.client.Harness.type;
import static com.teltezo.client.Harness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltezo.client.display.AttackSprite;
import com.teltezo.client.display.LabeledSprite;
import com.teltezo.client.display.PickupSprite;
import com.teltezo.client.display.Sprite;

import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** The jobs of playing, run in logged-in clients against the stand-in server. */
class PlayingTest extends WithServer {

  private static final int HOME = 1000;
  private static final int UP = 1004;
  private static final int DOWN = 1005;
  private static final int LEFT = 1006;
  private static final int RIGHT = 1007;

  /**
   * Keeps the key down until the condition holds and then releases it, so the walk lasts exactly
   * as long as the wait.
   */
  private static void hold(Game game, int key, String what, BooleanSupplier until) {
    game.keyDown(null, key);
    waitFor(what, until);
    game.keyUp(null, key);
  }

  /**
   * Returns the sprite that the given client's board shows for the player, or null when that board
   * has none.
   */
  private static Sprite seenBy(Game game, LabeledSprite player) {
    return board(game).getEntity(player.getSpriteId());
  }

  @Test
  void theArrowKeysWalkThePlayerAndTheOtherClientSeesIt() {
    Game game = login("merlin", "magic");
    Game other = login("morgana", "magic");
    LabeledSprite player = board(game).getPlayer();
    // The second client learns of the first player only through the server, so the test waits for
    // it.
    waitFor("the other player", () -> seenBy(other, player) != null);

    game.keyDown(null, RIGHT);
    waitFor("walking right", () -> player.vx > 0.3f);
    assertEquals(4, player.getAction());
    game.keyDown(null, UP);
    waitFor("walking up", () -> player.vy < -0.3f);
    assertEquals(1, player.getAction());
    // Releasing UP while RIGHT is held goes back to walking right; releasing RIGHT as well gives
    // the standing action.
    game.keyUp(null, UP);
    assertEquals(4, player.getAction(), "the key still held takes over");
    game.keyUp(null, RIGHT);
    assertEquals(5, player.getAction());
    waitFor("the player to stop", () -> player.vx == 0.0f && player.vy == 0.0f);

    // The other client has caught up once it shows the player standing within 2 pixels of its real
    // place, after a walk past x 90.
    waitFor("the other client to see it", () -> seenBy(other, player).getAction() == 5
        && Math.abs(seenBy(other, player).x - player.x) <= 2 && player.x > 90);
  }

  @Test
  void chatShowsOverThePlayerOnBothClients() {
    Game other = login("morgana", "magic");
    Game game = login("merlin", "magic");
    LabeledSprite player = board(game).getPlayer();
    waitFor("the other player", () -> seenBy(other, player) != null);

    // Backspace takes the x back, so the box shows "hi" before Enter sends it.
    type(game, "hx\bi");
    assertEquals("hi", shown(player.getTextBox()));
    type(game, "\n");
    LabeledSprite seen = (LabeledSprite) seenBy(other, player);
    waitFor("the text on the other client", () -> shown(seen.getTextBox()).equals("hi"));
    waitFor("the text goes after a while", () -> shown(seen.getTextBox()).isEmpty());
    type(game, "\n");
    // split counts the "says" entries in the log: one entry gives two parts, so the second Enter,
    // on an empty box, must add none.
    assertEquals(1, serverLog().split("says").length - 1, "Enter on an empty box sends nothing");
  }

  @Test
  void spaceAttacksInTheFacingDirectionUntilTheAttackMeetsAWall() {
    Game game = login("merlin", "magic");
    LabeledSprite player = board(game).getPlayer();
    // A short walk right turns the player to face right, and the attack then flies that way.
    hold(game, RIGHT, "facing right", () -> player.vx > 0.2f);
    waitFor("the player to stand", () -> player.vx == 0.0f);

    press(game, ' ');
    AttackSprite attack = player.getAttack();
    waitFor("action 6 at the server", () -> serverLog().contains("action 6"));
    assertTrue(attack.isPlaying());
    assertTrue(attack.vx > 0 && attack.vy == 0, "it flies off to the right");
    waitFor("the attack to meet the sand and be spent", () -> attack.getAction() == 7);
    assertTrue(attack.x >= 150, "spent where the sand starts, x " + attack.x);

    type(game, "a ");
    assertEquals("a ", shown(player.getTextBox()), "Space while typing adds a space");
    // While text is being typed, Space is a character and not an attack, so the log still holds
    // only the one action 6.
    assertEquals(1, serverLog().split("action 6").length - 1);
  }

  @Test
  void homeJumpsThePlayerUpAndDown() {
    Game game = login("merlin", "magic");
    LabeledSprite player = board(game).getPlayer();
    // HOME starts the jump at once as action 8; the altitude then rises past 20 and falls back
    // under 5.
    press(game, HOME);
    assertEquals(8, player.getAction());
    waitFor("the player to rise", () -> player.altitude > 20);
    waitFor("the player to come down", () -> player.altitude < 5);
    assertTrue(serverLog().contains("action 8"));
  }

  @Test
  void wallsStopThePlayerAndSlowGroundLowersItsSpeed() {
    Game game = login("merlin", "magic");
    LabeledSprite player = board(game).getPlayer();
    hold(game, LEFT, "the wall on the left", () -> player.getAction() == 5);
    waitFor("the player to stand", () -> player.vx == 0.0f);
    assertEquals(46, player.x, "stopped where the wall starts");
    waitFor("the stop at the server", () -> serverLog().contains("action 5 at 46,88"));

    game.keyDown(null, UP);
    // On slow ground the drag is 0.5 and the upward speed halves to 0.5; after it the drag is back
    // to 0 and the speed climbs past 0.55.
    waitFor("the slow ground", () -> player.getDrag() == 0.5f);
    waitFor("half speed", () -> player.vy == -0.5f);
    waitFor("the floor again", () -> player.getDrag() == 0.0f);
    waitFor("the speed to rise", () -> player.vy < -0.55f);
    waitFor("the wall on the top", () -> player.getAction() == 5);
    game.keyUp(null, UP);
    assertTrue(player.y <= 16, "walked past the slow ground up to the wall, y " + player.y);
    assertEquals(0.0f, player.getDrag());
  }

  @Test
  void walkingOffAnEdgeBringsTheRoomOnThatSide() {
    Game game = login("merlin", "magic");
    Game other = login("morgana", "magic");
    LabeledSprite player = board(game).getPlayer();
    Hashtable<?, ?> pieces = (Hashtable<?, ?>) Harness.field(board(game), "pieces");
    waitFor("the pieces", () -> pieces.size() == 4);
    waitFor("the other player", () -> seenBy(other, player) != null);

    // Walking off the top edge enters the room above, which shows as entity 502 appearing, with
    // the player placed at its bottom.
    hold(game, UP, "the room above", () -> board(game).getEntity(502) != null);
    assertTrue(player.y > 150, "at the bottom edge");
    // The new room's cells, its single potion and the absence of the old monster and of the other
    // player together show that the board was replaced, not merged.
    assertTrue(board(game).toString().startsWith("000022220000022222222220022222222220022233332220"));
    assertNull(board(game).getEntity(500), "the old room's monster is gone");
    assertNull(board(game).getEntity(board(other).getPlayer().getSpriteId()));
    waitFor("the new room's piece", () -> pieces.size() == 1);
    assertEquals("potion", ((PickupSprite) pieces.values().iterator().next()).getItemName());
    waitFor("the player gone from the old room", () -> seenBy(other, player) == null);
  }

  @Test
  void piecesArePickedUpPushedOrStopThePlayer() {
    Game game = login("merlin", "magic");
    LabeledSprite player = board(game).getPlayer();
    Hashtable<?, ?> pieces = (Hashtable<?, ?>) Harness.field(board(game), "pieces");
    waitFor("the pieces", () -> pieces.size() == 4);
    PickupSprite crate = (PickupSprite) pieces.get(2001);

    // Walking down pushes the crate below y 140, and then a rock stops the player before y 150.
    hold(game, DOWN, "the rock", () -> player.getAction() == 5);
    assertTrue(crate.y > 124 + 16, "the crate was pushed");
    assertTrue(player.y < 160 - 10, "the rock stopped the player");
    waitFor("the player to stand", () -> player.vy == 0.0f);

    // Walking right picks up gold piece 2000, worth 10, which the score, the status line and the
    // server log all show.
    hold(game, RIGHT, "the gold picked up", () -> !pieces.containsKey(2000));
    waitFor("the score", () -> player.score == 10);
    waitFor("the status line", () -> message(game).equals(" merlin 10"));
    assertTrue(serverLog().contains("picks up piece 2000, score 10"));
  }

  @Test
  void otherPlayersAndTheMonsterAppearMoveAndGo() {
    Game game = login("merlin", "magic");
    waitFor("the room's monster", () -> board(game).getEntity(500) != null);
    Game other = login("morgana", "magic");
    LabeledSprite otherPlayer = board(other).getPlayer();
    waitFor("the other player", () -> seenBy(game, otherPlayer) != null);
    assertEquals("morgana", ((LabeledSprite) seenBy(game, otherPlayer)).getText());

    hold(other, DOWN, "the other player to walk", () -> otherPlayer.y > 100);
    waitFor("it walks on the first client", () -> seenBy(game, otherPlayer).y > 100);

    // Once the other client is stopped and destroyed, the first client drops its player.
    other.stop();
    other.destroy();
    waitFor("it to go", () -> seenBy(game, otherPlayer) == null);
  }

  @Test
  void thePingShowsInTheMessageLine() {
    Game game = login("merlin", "magic");
    // The message must be "ping" and a number, and the server must have understood every message
    // the client sent.
    waitFor("the ping", () -> message(game).matches("ping \\d+"));
    assertFalse(serverLog().contains("unknown message"));
  }
}
