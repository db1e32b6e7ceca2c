/*
 * Test host: a stand-in for an InfluxDB write API on a free local port. It accepts what the
 * influxdb-client-java write API sends, POST /api/v2/write?org=..&bucket=..&precision=.. with
 * line protocol in the body and "Authorization: Token <token>", checks the token and stores the
 * lines per bucket. The same endpoint is the InfluxDB 1.8 compatibility API the client's v1 mode
 * uses: bucket "<database>/<retention policy>" and token "<user>:<password>".
 * Debian's influxdb (1.6) has no such endpoint, so the v1 writer is tested against this receiver.
 */
package de.welreren.spooler.monitor.writer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Only serves one token per instance. The handler runs on server threads and the test reads from
 * its own thread, so lines and requests are guarded by this.
 */
public class InfluxDBStandIn {

  private final String token;
  private final Map<String, List<String>> lines = new HashMap<String, List<String>>();
  private int requests;
  private HttpServer server;

  /** @param aToken the token a write must carry ("user:password" for the v1 compatibility API) */
  public InfluxDBStandIn(String aToken) {
    token = aToken;
  }

  public String start() throws IOException {
    // Port 0 lets the system choose a free port, and a backlog of 0 means the default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/v2/write", this::write);
    server.start();
    // The base URL without a path; the client adds /api/v2/write.
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    if (server != null) server.stop(0);
  }

  /** the lines written so far into the bucket */
  public synchronized List<String> getLines(String aBucket) {
    List<String> l = lines.get(aBucket);
    // Returns a copy, so the caller can read it outside the lock while later writes go on.
    return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
  }

  public synchronized int getRequests() {
    return requests;
  }

  private void write(HttpExchange aExchange) throws IOException {
    synchronized (this) {
      // Counted before any check, so rejected requests count too; closedWriterSendsNothing relies
      // on this to expect 0.
      requests++;
    }
    Map<String, String> query = new HashMap<String, String>();
    String raw = aExchange.getRequestURI().getRawQuery();
    if (raw != null) {
      for (String p : raw.split("&")) {
        int i = p.indexOf('=');
        // Parameters without '=' or with an empty name are ignored. Only the value is decoded, and
        // for a repeated name the last one wins.
        if (i > 0) query.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
      }
    }
    InputStream in = aExchange.getRequestBody();
    // The client may gzip the body; it is unpacked only when Content-Encoding says so.
    if ("gzip".equalsIgnoreCase(aExchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
    String body = new String(readAll(in), StandardCharsets.UTF_8);

    int code;
    String answer = "";
    // The header must match exactly; a v1 client sends "user:password" as its token.
    if (!("Token " + token).equals(aExchange.getRequestHeaders().getFirst("Authorization"))) {
      code = 401;
      answer = "{\"code\":\"unauthorized\",\"message\":\"unauthorized access\"}";
    }
    else if (query.get("bucket") == null || !aExchange.getRequestMethod().equals("POST")) {
      code = 400;
      answer = "{\"code\":\"invalid\",\"message\":\"bucket is required\"}";
    }
    else {
      synchronized (this) {
        List<String> l = lines.get(query.get("bucket"));
        if (l == null) lines.put(query.get("bucket"), l = new ArrayList<String>());
        // Blank lines in the body are dropped; every other line is stored as sent.
        for (String line : body.split("\n")) {
          if (!line.trim().isEmpty()) l.add(line);
        }
      }
      code = 204;
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > 0) aExchange.getResponseHeaders().add("Content-Type", "application/json");
    // -1 sends no body, as with the empty 204 answer.
    aExchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) aExchange.getResponseBody().write(bytes);
    aExchange.close();
  }

  private static byte[] readAll(InputStream aIn) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = aIn.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }
}
