package com.teltezo.client;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Each test gets a new stand-in server, and its clients and the server go afterwards. */
abstract class WithServer {

  @BeforeEach
  void startServer() throws Exception {
    Harness.startServer();
  }

  @AfterEach
  void stopAll() throws Exception {
    Harness.stopAll();
  }
}
