package de.welreren.spooler.http.servlet.websocket;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Test client of the spooler's web-socket API: sends JSON text messages and collects the JSON
 * answers.
 */
@WebSocket
public class WebSocketTestClient implements AutoCloseable {
  private static final long TIMEOUT_MS = 20000;
  private static final AtomicInteger correlation = new AtomicInteger();

  private final WebSocketClient client = new WebSocketClient();
  private final List<JsonObject> messages = new LinkedList<>();
  private final CountDownLatch closed = new CountDownLatch(1);
  private volatile Session session;
  private volatile int closeCode;

  public WebSocketTestClient(URI aUri) throws Exception {
    client.start();
    session = client.connect(this, aUri).get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    // The server greets each connection with a handshake message. When it comes in one read with
    // the upgrade answer, Jetty's client parses it only after connect() has returned, while it
    // already reads what follows on another thread with the same parser: an answer to a message
    // sent before the handshake is here can get lost. So the handshake is waited for (and put
    // back first, for the test to take).
    JsonObject handshake = await(m -> "handshake".equals(type(m)));
    synchronized (messages) {
      messages.add(0, handshake);
    }
  }

  @OnWebSocketConnect
  public void onConnect(Session aSession) {
    session = aSession;
  }

  @OnWebSocketMessage
  public void onMessage(String aText) {
    synchronized (messages) {
      messages.add(JsonParser.parseString(aText).getAsJsonObject());
      messages.notifyAll();
    }
  }

  @OnWebSocketClose
  public void onClose(int aCode, String aReason) {
    closeCode = aCode;
    closed.countDown();
  }

  /** Sends the message with a new correlation id and returns that id. */
  public String send(JsonObject aMessage) throws Exception {
    String id = "c" + correlation.incrementAndGet();
    aMessage.addProperty("correlationId", id);
    session.getRemote().sendString(aMessage.toString());
    return id;
  }

  public void sendText(String aText) throws Exception {
    session.getRemote().sendString(aText);
  }

  /** Sends the message and waits for the answer carrying its correlation id. */
  public JsonObject call(JsonObject aMessage) throws Exception {
    String id = send(aMessage);
    return await(m -> m.has("correlationId") && id.equals(m.get("correlationId").getAsString()));
  }

  /** Waits for the first message (received and not yet taken) that meets the condition and takes it. */
  public JsonObject await(Predicate<JsonObject> aCondition) throws Exception {
    return await(aCondition, TIMEOUT_MS);
  }

  /** {@link #await(Predicate)} for up to the given time */
  public JsonObject await(Predicate<JsonObject> aCondition, long aMillis) throws Exception {
    long end = System.currentTimeMillis() + aMillis;
    synchronized (messages) {
      while (true) {
        for (Iterator<JsonObject> it = messages.iterator(); it.hasNext();) {
          JsonObject message = it.next();
          if (aCondition.test(message)) {
            it.remove();
            return message;
          }
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          throw new AssertionError("no matching message within " + aMillis + " ms, received: " + messages);
        }
        messages.wait(left);
      }
    }
  }

  public JsonObject awaitType(String aType) throws Exception {
    return await(m -> aType.equals(type(m)));
  }

  private static String type(JsonObject aMessage) {
    return aMessage.has("type") ? aMessage.get("type").getAsString() : null;
  }

  public boolean awaitClosed() throws InterruptedException {
    return closed.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
  }

  @Override
  public void close() throws Exception {
    try {
      if (session != null && session.isOpen()) {
        session.close();
      }
    } finally {
      client.stop();
    }
  }
}
