/*
 * Starts a client with no server running, checks that it reports the refused connection, and
 * checks that the login form still takes a click on the name field and typed keys.
 */
package com.teltezo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltezo.client.display.TextPanel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ClientStartTest {

  @AfterAll
  static void close() throws Exception {
    Harness.stopAll();
  }

  @Test
  void startsWithTheLoginFormAndSaysConnectionRefusedWithNoServer() {
    Game game = Harness.startClient();
    Harness.waitFor("connection refused", () -> Harness.message(game).equals("connection refused"));

    Harness.click(game, 90, 46);
    Harness.type(game, "ab");
    assertEquals("ab", ((TextPanel) Harness.field(game, "nameField")).getText());
  }
}
