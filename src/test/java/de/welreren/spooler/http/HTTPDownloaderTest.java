/*
 * Serves a fixed body with a Content-MD5 header from the JDK's built-in HTTP server on a loopback
 * port. It downloads that body through HTTPDownloader and checks that the returned file holds
 * exactly the served bytes.
 */
package de.welreren.spooler.http;

import static org.junit.Assert.assertArrayEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;

import org.apache.commons.httpclient.HttpClient;
import org.junit.Test;

/**
 * Downloads from a local HTTP server.
 */
public class HTTPDownloaderTest {

  @Test
  public void downloadAcceptsTheStandardBase64ContentMD5() throws Exception {
    byte[] data = "downloaded job data\n".getBytes(StandardCharsets.UTF_8);
    // The header value is the Base64 text of the 16-byte MD5 digest, so it is 24 characters ending
    // in "==".
    String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
    // Port 0 lets the system pick a free port, which is read back when the URL is built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/job", exchange -> {
      exchange.getResponseHeaders().add("Content-MD5", md5);
      exchange.sendResponseHeaders(200, data.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(data);
      }
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/job";
      File file = new HTTPDownloader(new HttpClient()).download(Collections.singletonList(url), null);
      assertArrayEquals(data, Files.readAllBytes(file.toPath()));
      file.delete();
    }
    finally {
      // Stopping in finally frees the port even when the download or the assertion fails.
      server.stop(0);
    }
  }
}
