/*
 * Drives single controls of a client through Harness: a joystick faked with a named pipe, sound
 * clips with no audio line, the frame rate keys, the full-screen toggle, Tab focus, the draggable
 * message line and closing the window. Most tests call the Game's mouse and key handlers directly
 * and read its private fields by reflection, while the last one starts a second JVM so that the
 * process exit itself can be checked.
 */
package com.teltezo.client;

import static com.teltezo.client.Harness.board;
import static com.teltezo.client.Harness.click;
import static com.teltezo.client.Harness.field;
import static com.teltezo.client.Harness.login;
import static com.teltezo.client.Harness.message;
import static com.teltezo.client.Harness.press;
import static com.teltezo.client.Harness.serverLog;
import static com.teltezo.client.Harness.shown;
import static com.teltezo.client.Harness.type;
import static com.teltezo.client.Harness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.teltezo.client.display.LabeledSprite;
import com.teltezo.client.display.TextPanel;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

/** The joypad, sound, frame rate, full screen, focus keys, the message line and quitting. */
class ControlsTest extends WithServer {

  /** Kept open: once its writer closes, a joystick FIFO reads end of stream without end. */
  private static OutputStream joypad;

  /**
   * Builds one 8-byte Linux joystick event: four zero bytes of time, the 16-bit value low byte
   * first, then the type and the number. These tests use type 2 for the axis and type 1 for the
   * button, and -32767 gives the value bytes 0x01 and 0x80.
   */
  private static byte[] joypadEvent(int type, int number, int value) {
    return new byte[] {0, 0, 0, 0, (byte) value, (byte) (value >> 8), (byte) type, (byte) number};
  }

  @Test
  void theJoypadsAxisWalksThePlayerAndItsButtonJumps() throws Exception {
    File device = new File("/dev/input/js0");
    device.getParentFile().mkdirs();
    assertEquals(0, new ProcessBuilder("mkfifo", device.getPath()).start().waitFor());
    Game game;
    try {
      game = login("merlin", "magic");
      // Opening a pipe's write end blocks until a reader opens it, so this returns only once the
      // logged-in client has opened the device. Removing the name afterwards leaves both open ends
      // working.
      joypad = new FileOutputStream(device);
    } finally {
      device.delete();
    }
    LabeledSprite player = board(game).getPlayer();

    // 32767 is the largest positive 16-bit value, a full push; the walk must show action 4 and a
    // speed above 0.2.
    joypad.write(joypadEvent(2, 0, 32767));
    waitFor("walking right", () -> player.getAction() == 4 && player.vx > 0.2f);
    joypad.write(joypadEvent(2, 0, -32767));
    waitFor("walking left", () -> player.vx < -0.2f);
    joypad.write(joypadEvent(2, 0, 0));
    waitFor("stopping", () -> player.getAction() == 5 && player.vx == 0.0f);
    assertTrue(player.x > 60, "right was let go as well, not walked out of the room: x " + player.x);
    // A button value of 1 is a press and 0 its release; the jump must show as action 8 here and
    // then reach the server log.
    joypad.write(joypadEvent(1, 1, 1));
    waitFor("the jump", () -> player.getAction() == 8 && player.altitude > 10);
    joypad.write(joypadEvent(1, 1, 0));
    waitFor("the jump at the server", () -> serverLog().contains("action 8"));
  }

  @Test
  void joiningMessagesCharactersAndAttacksPlayTheirClips() {
    boolean audioLine = true;
    try {
      AudioSystem.getClip();
    } catch (Exception e) {
      audioLine = false;
    }
    // The test runs only without an audio line, since only then does each clip that fails print
    // "could not play" with its name.
    assumeFalse(audioLine, "with an audio line the clips play and nothing is printed");
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // System.out is swapped for a buffer that catches those lines, and the finally block puts it
    // back even when a step fails.
    System.setOut(new PrintStream(printed, true));
    try {
      Game game = Harness.connectedClient();
      click(game, 90, 46);
      type(game, "newbie\tsecret\n");
      waitFor("the register form", () -> (Boolean) field(game, "formShown"));
      type(game, "new@example.org");
      click(game, 100, 120);
      click(game, 100, 145);
      type(game, "\n");
      waitFor("the player", () -> Harness.playerAdded(game));
      press(game, ' ');
    } finally {
      System.setOut(out);
    }
    String log = printed.toString();
    for (String clip : new String[] {"audio/error.au", "audio/thud.au", "audio/success.au", "fireball.au"}) {
      assertTrue(log.contains("could not play " + clip), clip + " in " + log);
    }
  }

  @Test
  void plusAndMinusChangeTheFrameRateOnlyWhileConnected() {
    Game game = Harness.connectedClient();
    press(game, '+');
    // Before login, '+' leaves the delay at 20.
    assertEquals(20, field(game, "frameDelay"));
    Harness.logIn(game, "merlin", "magic");

    press(game, '+');
    assertEquals(19, field(game, "frameDelay"));
    // The rate shown is 1000 divided by the 19 ms delay, computed as a float.
    assertEquals("fps " + 1000.0F / 19, message(game));
    for (int i = 0; i < 100; i++) {
      press(game, '-');
    }
    // A hundred '-' presses end at a delay of 100, shown as 1000 / 100 = 10.0 fps; a hundred '+'
    // presses end at 10, shown as 100.0 fps.
    assertEquals("fps 10.0", message(game));
    for (int i = 0; i < 100; i++) {
      press(game, '+');
    }
    assertEquals("fps 100.0", message(game));
  }

  @Test
  void fullScreenAsksForAModeAndASecondPressLeavesIt() {
    Game game = login("merlin", "magic");
    // Key 1010 sets the static fullScreen flag, but the display offers no 320x240 mode, so no
    // window becomes full screen.
    press(game, 1010);
    assertEquals(true, field(Game.class, "fullScreen"));
    assertNull(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
        .getFullScreenWindow(), "Xvfb has no 320x240 mode");
    press(game, 1003);
    assertEquals(false, field(Game.class, "fullScreen"));
    press(game, 1010);
    assertEquals(true, field(Game.class, "fullScreen"), "and a third press asks again");
    press(game, 1010);
    waitFor("the game to run on", () -> message(game).startsWith("ping"));
  }

  @Test
  void tabMovesTheFocusRoundTheFieldsAndBackspaceDeletes() {
    Game game = Harness.connectedClient();
    click(game, 90, 46);
    // Backspace takes "c" off "abc" and Tab moves to the password field for "p". Two more Tabs
    // come back round to the name field, where "c" makes it "abc" again.
    type(game, "abc\b\tp\t\tc");
    assertEquals("abc", ((TextPanel) field(game, "nameField")).getText());
    assertEquals("p", ((TextPanel) field(game, "passwordField")).getText());
  }

  @Test
  void theMessageLineIsDraggedAndStaysOnTheBoard() {
    Game game = login("merlin", "magic");
    TextPanel line = board(game).getMessageBox();
    // The press at 25,24 grabs the line, and the drag to 60,150 moves it by the same 35 and 126 as
    // the pointer, to 55,146.
    game.mouseDown(null, 25, 24);
    game.mouseDrag(null, 60, 150);
    game.mouseUp(null, 60, 150);
    assertEquals(55, line.x);
    assertEquals(146, line.y);
    game.mouseDown(null, 60, 150);
    // A drag far past the board's edge is clamped so that the whole line stays on the board.
    game.mouseDrag(null, 400, 400);
    game.mouseUp(null, 400, 400);
    assertEquals(GameBoard.width - line.getWidth(), line.x);
    assertEquals(GameBoard.height - line.getHeight(), line.y);

    type(game, "x");
    assertEquals("x", shown(board(game).getPlayer().getTextBox()), "the click took no focus");
  }

  @Test
  void closingTheWindowLeavesTheGameAndEndsTheProcess() throws Exception {
    Game other = login("morgana", "magic");
    // The quitting client runs in its own JVM because closing it ends its process; it gets this
    // process's class path and shares its output.
    Process client = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
        QuittingClient.class.getName()).inheritIO().start();
    waitFor("the other player", () -> serverLog().contains("merlin (1001): joins"));
    assertTrue(client.waitFor(30, TimeUnit.SECONDS), "the process ends");
    assertEquals(0, client.exitValue());
    waitFor("the leave at the server", () -> serverLog().contains("merlin (1001): leaves"));
    waitFor("the player to go", () -> board(other).getEntity(1001) == null);
  }

  /** A client that logs in and is closed as a user closes its window. */
  static final class QuittingClient {
    public static void main(String[] args) throws Exception {
      Game game = Harness.login("merlin", "magic");
      Frame frame = (Frame) game.getParent();
      Toolkit.getDefaultToolkit().getSystemEventQueue()
          .postEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
      // If closing the window did not end the process, it exits with 3 after 20 seconds, and the
      // check for 0 fails.
      Thread.sleep(20000);
      System.exit(3);
    }
  }
}
