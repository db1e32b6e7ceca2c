/*
 * Tests the shutdown command of the client protocol against a server obtained from RunningServer.
 * One test logs in as the default user, sends shutdown and expects exit code 0 within 60 s. The
 * other adds a user granted only login and waits until the server accepts that user. It then
 * expects shutdown to be answered with AccessDenied while the server keeps running. The server is
 * shut down after each test.
 */
package com.lh.spooler.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.welreren.spooler.command.AccessDenied_CMD;
import de.welreren.spooler.http.RunningServer;
import de.welreren.spooler.session.command.LoginFailed_CMD;
import de.welreren.spooler.session.command.LoginOK_CMD;
import de.welreren.spooler.user.CreateUser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Test;

/**
 * The <code>shutdown</code> command of the client protocol: a logged-in client with the right ends
 * the server (without a login it is refused, see JavaClientTest; without the right too).
 */
public class ClientShutdownTest {

  /**
   * Runs after each test, including the one whose server has already exited on its own.
   */
  @After
  public void forgetServer() {
    RunningServer.shutdown();
  }

  @Test
  public void loggedInClientShutsTheServerDown() throws Exception {
    RunningServer server = RunningServer.get();
    try (JavaClient client = new JavaClient("127.0.0.1", RunningServer.CLIENT_PORT, 15000)) {
      client.login(RunningServer.USER, RunningServer.PASSWORD);
      client.receive(LoginOK_CMD.class);
      client.sendCommand("shutdown");
      // awaitExit yields the exit code, here expected to be 0; the other test relies on it
      // yielding null while the server is still running after the wait.
      assertEquals(Integer.valueOf(0), server.awaitExit(60000));
    }
  }

  @Test
  public void loggedInClientWithoutTheRightIsRefusedAndTheServerKeepsRunning() throws Exception {
    RunningServer server = RunningServer.get();
    // a user who may only log in; the server reads its users and policies files again every 5 s
    Path users = server.getHome().resolve("config/users");
    new CreateUser(users.resolve("spooler.users").toString()).createUserOrUpdatePassword("clerk", "Clerk-Passw0rd!");
    Files.write(users.resolve("spooler.policy"), "clerk user-login granted\n".getBytes(StandardCharsets.UTF_8),
        StandardOpenOption.APPEND);
    // The new user is known only after the server rereads its files. So each attempt uses a fresh
    // connection, and a LoginFailed answer leads to another try one second later, for up to 30 s.
    for (long until = System.currentTimeMillis() + 30000;;) {
      try (JavaClient client = new JavaClient("127.0.0.1", RunningServer.CLIENT_PORT, 15000)) {
        client.login("clerk", "Clerk-Passw0rd!");
        Object answer;
        // Skips all other messages until the login is answered one way or the other.
        while (!((answer = client.receiveMessage()) instanceof LoginOK_CMD || answer instanceof LoginFailed_CMD)) {
          continue;
        }
        if (answer instanceof LoginOK_CMD) {
          client.sendCommand("shutdown");
          assertNotNull(client.receive(AccessDenied_CMD.class).getMessage());
          break;
        }
      }
      if (System.currentTimeMillis() > until) {
        throw new AssertionError("user clerk not taken up by the server");
      }
      Thread.sleep(1000);
    }
    // Null means the server had not exited 3 s after the refused shutdown.
    assertNull("server ended", server.awaitExit(3000));
  }
}
