/*
 * Starts the shared test server once, with an inactivity timeout of 60000 ms set as an extra
 * property just before RunningServer.get(). It then checks that a client which logs in and at once
 * asks for the server name gets a non-null name back. The server is shut down after all tests of
 * the class.
 */
package com.lh.spooler.session;

import static org.junit.Assert.assertNotNull;

import de.welreren.spooler.command.GetServerName_CMD;
import de.welreren.spooler.command.SetServerName_CMD;
import de.welreren.spooler.http.RunningServer;
import de.welreren.spooler.session.command.LoginOK_CMD;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A server with an inactivity timeout for client connections (spooler.inactivity-timeout, ms).
 */
public class ClientInactivityTimeoutTest {

  @BeforeClass
  public static void startServer() throws Exception {
    RunningServer.EXTRA_PROPERTIES.setProperty("spooler.inactivity-timeout", "60000");
    RunningServer.get();
  }

  @AfterClass
  public static void stopServer() {
    RunningServer.shutdown();
  }

  @Test
  public void requestsWithinTheTimeoutKeepTheConnection() throws Exception {
    // The client's 15000 ms read timeout is well under the server's 60000 ms, so the whole
    // exchange fits inside the server's timeout.
    try (JavaClient client = new JavaClient("127.0.0.1", RunningServer.CLIENT_PORT, 15000)) {
      client.login(RunningServer.USER, RunningServer.PASSWORD);
      client.receive(LoginOK_CMD.class);
      client.send(new GetServerName_CMD());
      assertNotNull(client.receive(SetServerName_CMD.class).getName());
    }
  }
}
