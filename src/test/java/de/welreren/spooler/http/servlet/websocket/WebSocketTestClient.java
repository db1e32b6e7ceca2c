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
    long end = System.currentTimeMillis() + TIMEOUT_MS;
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
          throw new AssertionError("no matching message within " + TIMEOUT_MS + " ms, received: " + messages);
        }
        messages.wait(left);
      }
    }
  }

  public JsonObject awaitType(String aType) throws Exception {
    return await(m -> m.has("type") && aType.equals(m.get("type").getAsString()));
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
