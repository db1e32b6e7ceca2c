package de.welreren.spooler.http.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lh.spooler.JobLocator;
import com.lh.spooler.session.JavaClient;

import de.welreren.spooler.http.RunningServer;
import de.welreren.spooler.job.command.GetPreviewJobsURL_CMD;
import de.welreren.spooler.job.command.SetPreviewJobsURL_CMD;
import de.welreren.spooler.session.command.LoginOK_CMD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The job previews of the server as the program starts it, through the "withLimit" links a
 * client gets for a job: the body a client reads is as long as the Content-Length sent with it.
 */
public class GetJobPreviewTest {

  /** 12,600 bytes, larger than the data limit of the plain preview below */
  private static final String DATA = String.join("", Collections.nCopies(700, "preview test data\n"));

  private static final int LIMIT = 5000;

  private static RunningServer server;

  private static JobLocator job;

  @BeforeClass
  public static void uploadJob() throws Exception {
    // a PDF driver that writes more to its output than a pipe holds, then the trimmed file
    Path driver = Files.createTempFile("pdfdriver", ".sh");
    Files.write(driver, "#!/bin/sh\n/usr/bin/head -c 300000 /dev/zero\nprintf trimmed > \"$4\"\n".getBytes(StandardCharsets.UTF_8));
    driver.toFile().setExecutable(true);
    RunningServer.EXTRA_PROPERTIES.setProperty("spooler.pdfdriver.path", driver.toString());
    server = RunningServer.get();
    job = JobLocator.valueOf(server.uploadJob("preview-test.txt", DATA, Collections.<String, String>emptyMap()));
  }
  @AfterClass
  public static void stopServer() {
    // frees the client port for tests that start a server of their own
    RunningServer.shutdown();
  }


  /** the "withLimit" preview link of the job, as a logged-in client gets it, opened */
  private static HttpURLConnection openPreview(JobLocator aJob, boolean aCompressed, long aMaxPreviewSize) throws Exception {
    URL url;
    try (JavaClient client = new JavaClient("127.0.0.1", RunningServer.CLIENT_PORT, 15000)) {
      client.login(RunningServer.USER, RunningServer.PASSWORD);
      client.receive(LoginOK_CMD.class);
      client.send(new GetPreviewJobsURL_CMD(Collections.singletonList(aJob), aCompressed, aMaxPreviewSize));
      url = client.receive(SetPreviewJobsURL_CMD.class).getJobsURLs().iterator().next().get(SetPreviewJobsURL_CMD.WITH_LIMIT);
    }
    HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", url.getPort(), url.getFile()).openConnection();
    c.setReadTimeout(10000);
    assertEquals(200, c.getResponseCode());
    return c;
  }

  /** the whole body as a client reads it, up to its Content-Length if it sends one */
  private static byte[] body(HttpURLConnection aConnection) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = aConnection.getInputStream()) {
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0;) {
        body.write(buf, 0, n);
      }
    }
    catch (IOException e) {
      throw new AssertionError("body broken after " + body.size() + " bytes, Content-Length "
          + aConnection.getHeaderField("Content-Length") + ": " + e, e);
    }
    return body.toByteArray();
  }

  @Test
  public void previewOverTheLimitIsAsLongAsItsContentLength() throws Exception {
    HttpURLConnection c = openPreview(job, false, LIMIT);
    byte[] body = body(c);
    assertEquals("TRUE", c.getHeaderField("OMS-TRIM"));
    assertEquals(String.valueOf(body.length), c.getHeaderField("Content-Length"));
    assertArrayEquals(Arrays.copyOf(DATA.getBytes(StandardCharsets.UTF_8), LIMIT), body);
  }

  @Test
  public void pdfOverTheLimitIsTrimmedByADriverWithMuchOutput() throws Exception {
    JobLocator pdf = JobLocator.valueOf(server.uploadJob("preview-test.pdf", "%PDF-1.4\n" + DATA, Collections.<String, String>emptyMap()));
    HttpURLConnection c = openPreview(pdf, false, LIMIT);
    assertEquals("TRUE", c.getHeaderField("OMS-TRIM"));
    assertEquals("trimmed", new String(body(c), StandardCharsets.UTF_8));
  }

  @Test
  public void compressedPreviewIsAWholeZipOfTheJob() throws Exception {
    HttpURLConnection c = openPreview(job, true, 100000);
    byte[] body = body(c);
    if (c.getHeaderField("Content-Length") != null) {
      assertEquals(String.valueOf(body.length), c.getHeaderField("Content-Length"));
    }
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
      assertNotNull("an entry in the zip", zip.getNextEntry());
      assertEquals(DATA, new String(IOUtils.toByteArray(zip), StandardCharsets.UTF_8));
      assertTrue("one entry only", zip.getNextEntry() == null);
    }
  }
}
