package com.teltezo.client;

import static org.junit.jupiter.api.Assertions.fail;

import com.teltezo.client.app.AppletWindow;
import com.teltezo.client.display.TextPanel;
import com.teltezo.io.Node;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server as the README does, and clients as Game.main does, and reaches the
 * client's private parts for the tests.
 */
final class Harness {

  private static Process server;
  private static File serverLog;

  static void startServer() throws Exception {
    serverLog = File.createTempFile("server", ".log");
    server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
        "com.teltezo.server.GameServer").redirectErrorStream(true).redirectOutput(serverLog).start();
    waitFor("the server to listen", () -> serverLog().contains("stand-in game server"));
  }

  static void closeClients() {
    for (Frame frame : Frame.getFrames()) {
      if (frame instanceof AppletWindow && frame.isDisplayable()) {
        Game game = (Game) frame.getComponent(0);
        game.stop();
        game.destroy();
        frame.dispose();
      }
    }
  }

  static void stopAll() throws Exception {
    closeClients();
    if (server != null) {
      server.destroy();
      server.waitFor();
      server = null;
    }
  }

  static String serverLog() {
    try {
      return new String(Files.readAllBytes(serverLog.toPath()));
    } catch (Exception e) {
      return "";
    }
  }

  static Game startClient() {
    List<Frame> before = Arrays.asList(Frame.getFrames());
    Game.main(new String[0]);
    for (Frame frame : Frame.getFrames()) {
      if (frame instanceof AppletWindow && !before.contains(frame)) {
        return (Game) frame.getComponent(0);
      }
    }
    throw new AssertionError("no game window");
  }

  /** A client at the login form, once connected. */
  static Game connectedClient() {
    Game game = startClient();
    waitFor("the login form", () -> message(game).equals("enter name"));
    return game;
  }

  /** Logs in through the form: a click on the name field, name, Tab, password, Enter. */
  static Game login(String name, String password) {
    return logIn(connectedClient(), name, password);
  }

  static Game logIn(Game game, String name, String password) {
    click(game, 90, 46);
    type(game, name + "\t" + password + "\n");
    waitFor("the player in place", () -> playerAdded(game) && board(game).getPlayer().fx != 0);
    // Its first board step bobs it to altitude -2, below the floor, which would stop a walk.
    waitFor("the player on the floor", () -> (Double) field(board(game).getPlayer(), "phase") > 1.0
        && board(game).getPlayer().fz == 0);
    return game;
  }

  /** The board takes the player before its entity, and an action needs the entity. */
  static boolean playerAdded(Game game) {
    return board(game).getPlayer() != null
        && board(game).getEntity(board(game).getPlayer().getSpriteId()) != null;
  }

  static void click(Game game, int x, int y) {
    game.mouseDown(null, x, y);
    game.mouseUp(null, x, y);
  }

  static void type(Game game, String keys) {
    for (char key : keys.toCharArray()) {
      press(game, key);
    }
  }

  static void press(Game game, int key) {
    game.keyDown(null, key);
    game.keyUp(null, key);
  }

  static GameBoard board(Game game) {
    return (GameBoard) field(game, "screen");
  }

  static String message(Game game) {
    return shown(board(game).getMessageBox());
  }

  /** The text a panel shows, also while a pause hides it from getText. */
  static String shown(TextPanel panel) {
    StringBuilder text = new StringBuilder();
    for (Node n = (Node) field(panel, "head"); n != null; n = n.next) {
      text.append((char) n.value.index);
    }
    return text.toString();
  }

  /** A field of object, or a static one where object is a class. */
  static Object field(Object object, String name) {
    Class<?> start = object instanceof Class ? (Class<?>) object : object.getClass();
    for (Class<?> c = start; c != null; c = c.getSuperclass()) {
      try {
        java.lang.reflect.Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object instanceof Class ? null : object);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("no field " + name);
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
