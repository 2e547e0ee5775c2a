/*
 * Walks a fresh client through the login and register forms, against a server that this class
 * starts and stops itself, and checks each message the forms show along the way. Names, Tab,
 * Backspace and Enter are typed as characters. Each name is erased with as many backspaces as it
 * has letters.
 */
package com.teltezo.client;

import static com.teltezo.client.Harness.board;
import static com.teltezo.client.Harness.click;
import static com.teltezo.client.Harness.message;
import static com.teltezo.client.Harness.type;
import static com.teltezo.client.Harness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTest {

  @BeforeAll
  static void start() throws Exception {
    Harness.startServer();
  }

  @AfterAll
  static void close() throws Exception {
    Harness.stopAll();
  }

  /** Waits for text on the message line, and sees that it stays there for two seconds. */
  private static void expect(Game game, String text) throws InterruptedException {
    waitFor('"' + text + '"', () -> message(game).equals(text));
    // Checking for two seconds catches a message that is replaced right after it shows up.
    for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
      assertEquals(text, message(game), "the message line two seconds later");
      Thread.sleep(20);
    }
  }

  @Test
  void logsInAKnownUserAndReportsTheFormsErrors() throws InterruptedException {
    Game game = Harness.connectedClient();
    click(game, 90, 46);
    type(game, "merlin\n");
    expect(game, "enter password");
    // Six backspaces clear "merlin" and Tab moves on, so Enter sends an empty form.
    type(game, "\b\b\b\b\b\b\t\n");
    expect(game, "enter name");
    click(game, 90, 46);
    type(game, "merlin\twrong\n");
    expect(game, "wrong password");
    // Five backspaces clear "wrong" before the right password goes in.
    type(game, "\b\b\b\b\bmagic\n");
    waitFor("the player", () -> board(game).getPlayer() != null);

    assertEquals("merlin", board(game).getPlayer().getText());
    assertNull(board(game).getEntity(2), "the login form is gone");
    // A ping may already have replaced the status line, so either text is accepted.
    waitFor("the status line", () -> message(game).equals(" merlin 0") || message(game).startsWith("ping"));

    Game second = Harness.connectedClient();
    click(second, 90, 46);
    // A second login with a name that is already playing is refused.
    type(second, "merlin\tmagic\n");
    expect(second, "allready logged in");
  }

  @Test
  void registersAnUnknownNameWithTheChosenCharacterAndColour() throws InterruptedException {
    Game game = Harness.connectedClient();
    click(game, 90, 46);
    type(game, "newbie\tsecret\n");
    expect(game, "enter e-mail");
    waitFor("the register form", () -> (Boolean) Harness.field(game, "formShown"));
    type(game, "bad\n");
    expect(game, "wrong e-mail address");
    type(game, "\b\b\bnew@example.org\n");
    expect(game, "select character");

    // These two clicks choose the character and the colour; then the name field is clicked again
    // to try a name that is taken.
    click(game, 100, 120);
    click(game, 100, 145);
    click(game, 90, 46);
    type(game, "\b\b\b\b\b\bmerlin\n");
    expect(game, "name occupied");
    type(game, "\b\b\b\b\b\bnewbie\n");
    waitFor("the player", () -> board(game).getPlayer() != null);

    assertEquals(11, board(game).getPlayer().definitionId);
    assertTrue(Harness.serverLog().contains("register newbie as character 11"));
  }
}
