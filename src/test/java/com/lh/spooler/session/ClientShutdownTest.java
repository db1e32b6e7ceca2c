package com.lh.spooler.session;

import static org.junit.Assert.assertEquals;

import de.welreren.spooler.http.RunningServer;
import de.welreren.spooler.session.command.LoginOK_CMD;

import org.junit.After;
import org.junit.Test;

/**
 * The <code>shutdown</code> command of the client protocol: a logged-in client ends the server
 * (without a login it is refused, see JavaClientTest).
 */
public class ClientShutdownTest {

  @After
  public void forgetServer() {
    // This runs after the test whether it passed or not.
    RunningServer.shutdown();
  }

  @Test
  public void loggedInClientShutsTheServerDown() throws Exception {
    RunningServer server = RunningServer.get();
    try (JavaClient client = new JavaClient("127.0.0.1", RunningServer.CLIENT_PORT, 15000)) {
      client.login(RunningServer.USER, RunningServer.PASSWORD);
      // Shutdown is refused without a login, so the test waits for the confirmation before sending
      // it.
      client.receive(LoginOK_CMD.class);
      client.sendCommand("shutdown");
      // A clean shutdown exits with code 0 within a minute.
      assertEquals(Integer.valueOf(0), server.awaitExit(60000));
    }
  }
}
