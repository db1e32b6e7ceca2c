/*
 * Runs the /oms servlets against the server that RunningServer starts, with one text job uploaded
 * once for the whole class and reached through its two ids. Signed resources are fetched through
 * server.signedURL and must answer 200, while server.url gives the unsigned or foreign-signed
 * requests that must answer 400. Upload tests create jobs or job files and read them back through
 * /job-data, so each depends on the setup upload having worked. The bcxom test creates a printer
 * through a logged-in JavaClient before asking the REST paths about it, and the class shuts the
 * server down at the end.
 */
package de.welreren.spooler.http.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.lh.spooler.session.JavaClient;

import de.welreren.spooler.http.RunningServer;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.command.CreatePrinter_CMD;
import de.welreren.spooler.printer.file.FilePrinterDriverDescriptor;
import de.welreren.spooler.security.TokenService;
import de.welreren.spooler.session.command.LoginOK_CMD;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlets of the spooler web app at /oms on the server as the program starts it: an upload
 * becomes a job, signed resources answer signed requests only, the others answer as they are.
 */
public class ServletsOnRunningServerTest {

  /** above the 10 KB that an upload keeps in memory: larger uploads are written to disk first */
  private static final String DATA = String.join("", Collections.nCopies(700, "servlet test data\n"));

  /**
   * Shared by every test and set once in uploadJob, so tests must not stop or replace it.
   */
  private static RunningServer server;

  /** info-job-id and job-id of the uploaded job */
  private static Map<String, String> job;

  /**
   * The one shared job is uploaded before any test runs, with a "title" form field that later
   * shows up among the job's variables.
   */
  @BeforeClass
  public static void uploadJob() throws Exception {
    server = RunningServer.get();
    Map<String, String> fields = new HashMap<>();
    fields.put("title", "servlet-test");
    String locator = server.uploadJob("servlet-test.txt", DATA, fields);
    // Drops the first and last character of the locator and splits the rest at colons: for an
    // inner text of 12:34, ids is {"12", "34"}, the info job id first and the job id second.
    String[] ids = locator.substring(1, locator.length() - 1).split(":");
    // Keeps insertion order, so the two ids are always added to URLs in the same order.
    job = new LinkedHashMap<>();
    job.put("info-job-id", ids[0]);
    job.put("job-id", ids[1]);
  }
  @AfterClass
  public static void stopServer() {
    // frees the client port for tests that start a server of their own
    RunningServer.shutdown();
  }


  /**
   * Redirects are not followed, so a redirect status reaches the assertions as it is instead of
   * the status of the page it points to.
   */
  private static HttpURLConnection get(URL aURL) throws Exception {
    HttpURLConnection c = (HttpURLConnection) aURL.openConnection();
    c.setInstanceFollowRedirects(false);
    return c;
  }

  private static String body(HttpURLConnection aConnection, int aExpectedStatus) throws Exception {
    // The body is read before the status is asserted, so a failing assertion can show the URL and
    // what the server answered.
    String body = RunningServer.read(aConnection);
    assertEquals(aConnection.getURL() + ": " + body, aExpectedStatus, aConnection.getResponseCode());
    return body;
  }

  @Test
  public void uploadedFileBecomesAJobWithItsFieldsAsVariables() throws Exception {
    // The form field "title" becomes a variable named OMS:INPUT:HTTP:TITLE whose value is the
    // field's value.
    String variables = body(get(server.signedURL("/job-variables", job)), 200);
    assertTrue(variables, variables.contains("<name>OMS:INPUT:HTTP:TITLE</name>"));
    assertTrue(variables, variables.contains("servlet-test"));
    assertTrue(variables, variables.contains("OMS.HTTP"));

    // Compares the whole body, so the upload, which is larger than what is kept in memory, must be
    // stored unchanged.
    assertEquals(DATA, body(get(server.signedURL("/job-data", job)), 200));
  }

  /** each kind of data gets its data type and variables when its uploaded job is spooled */
  @Test
  public void uploadedJobsGetTheirDataTypeAndVariables() throws Exception {
    // The ESC control character that starts PCL and PJL sequences.
    String esc = "\u001B";
    assertSpooledWith("doc.pdf", "%PDF-1.4\n1 0 obj\n<< /Type /Catalog >>\nendobj\n", "DATATYPE", "PDF");
    assertSpooledWith("page.pcl", esc + "E" + esc + "&l0O" + "Hello\f" + esc + "E", "DATATYPE", "PCL");
    // A PJL header whose JOB NAME is quoted and contains a space, so the variable must keep the
    // whole name without its quotes.
    String pjl = esc + "%-12345X@PJL\r\n@PJL JOB NAME=\"invoice 42\"\r\n@PJL ENTER LANGUAGE=PCL\r\n" + esc + "E"
        + "text" + esc + "%-12345X@PJL EOJ\r\n";
    assertSpooledWith("job.pjl", pjl, "PJL_JOBNAME", "invoice 42");
    assertSpooledWith("job.gof", "*MAJOR=1\n*MINOR=2\n*PRINTER=LP01\nbody of the job\n", "SAPGOF_PRINTER", "LP01");
    assertSpooledWith("job.jf", "^job invoice -zLP01 -afp/forms\n^field name\nvalue\n", "JFJOBNAME", "invoice");
  }

  /**
   * Uploads one file and waits until its job's variables contain aName with aValue, matched in the
   * exact layout the server writes, with a newline and one space between the name and value
   * elements.
   */
  private static void assertSpooledWith(String aFileName, String aData, String aName, String aValue) throws Exception {
    String locator = server.uploadJob(aFileName, aData, Collections.<String, String>emptyMap());
    String[] ids = locator.substring(1, locator.length() - 1).split(":");
    Map<String, String> ofJob = new LinkedHashMap<>();
    ofJob.put("info-job-id", ids[0]);
    ofJob.put("job-id", ids[1]);
    String expected = "<name>" + aName + "</name>\n <value><![CDATA[" + aValue + "]]></value>";
    String variables = "";
    // Polls every 200 ms for up to 20 seconds, because a job's variables only appear once it has
    // been spooled after the upload.
    for (long until = System.currentTimeMillis() + 20000; System.currentTimeMillis() < until; Thread.sleep(200)) {
      variables = body(get(server.signedURL("/job-variables", ofJob)), 200);
      if (variables.contains(expected)) {
        return;
      }
    }
    // Reached only after the time runs out; fails with the file name and the last variables read.
    assertTrue(aFileName + ": " + variables, variables.contains(expected));
  }

  @Test
  public void signedResourcesRefuseUnsignedAndForeignSignedRequests() throws Exception {
    // None of the three signed paths may answer without a signature, not even the debug data that
    // needs no job.
    for (String path : new String[] {"/job-data", "/job-variables", "/get-debug-data"}) {
      String answer = body(get(server.url(path, job)), 400);
      assertTrue(answer, answer.contains("invalid signature in request"));
    }
    // signed with another key
    Map<String, String> forged = new LinkedHashMap<>(job);
    // Builds a correct signature for the job's parameters, but with a key the server does not
    // have.
    com.welreren.oms.invoker.service.security.HmacSignatureService other =
        new com.welreren.oms.invoker.service.security.HmacSignatureService();
    other.setTokenKey("not-the-server-key");
    forged.put("signature", other.getToken(job).getSignatureWithHeader());
    // The parameters are right, so the 400 can only come from the foreign key.
    body(get(server.url("/job-data", forged)), 400);
    // an unsigned upload does not become a job
    HttpURLConnection upload = server.upload(server.url("/upload-job", Collections.<String, String>emptyMap()),
        "unsigned.txt", "x", Collections.<String, String>emptyMap());
    body(upload, 400);
  }

  @Test
  public void signatureOfTheSigningServletOpensASignedResource() throws Exception {
    // No Authorization header, so the signing servlet must answer 401.
    HttpURLConnection anonymous = get(server.url("/create-signature", job));
    body(anonymous, 401);

    // A new connection, because the header cannot be added to a connection that has already been
    // answered.
    HttpURLConnection c = get(server.url("/create-signature", job));
    c.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String(
        (RunningServer.USER + ":" + RunningServer.PASSWORD).getBytes(StandardCharsets.UTF_8)));
    String answer = body(c, 200);
    // The value between the tags; 11 is the length of "<signature>".
    String signature = answer.substring(answer.indexOf("<signature>") + 11, answer.indexOf("</signature>"));
    Map<String, String> signed = new LinkedHashMap<>(job);
    signed.put("signature", signature);
    // A signature from the servlet must be accepted by /job-data for the same two ids.
    assertEquals(DATA, body(get(server.url("/job-data", signed)), 200));
  }

  @Test
  public void downloadsByTokenAnswerWithZips() throws Exception {
    // Debug data needs no job, so only an empty parameter map is signed.
    HttpURLConnection debugData = get(server.signedURL("/get-debug-data", Collections.<String, String>emptyMap()));
    assertEquals(200, debugData.getResponseCode());
    try (ZipInputStream zip = new ZipInputStream(debugData.getInputStream())) {
      assertTrue("log files in the zip", zip.getNextEntry() != null);
    }

    // The token is signed with the server's own signature service, so the server accepts it.
    TokenService tokens = new TokenService();
    tokens.setSignatureService(server.getSignatureService());
    Map<String, String> params = new HashMap<>();
    params.put("fmt", "jsonZipped");
    params.put("user-id", "0");
    // Makes the token valid for another 60,000 ms, one minute.
    params.put("expired", String.valueOf(System.currentTimeMillis() + 60000));
    HttpURLConnection export = get(server.signedURL("/printers-export",
        Collections.singletonMap("token", tokens.paramsToToken(params))));
    assertEquals(200, export.getResponseCode());
    try (ZipInputStream zip = new ZipInputStream(export.getInputStream())) {
      assertTrue("printers in the zip", zip.getNextEntry() != null);
    }
  }

  @Test
  public void compressedJobDataUnzipsToTheJob() throws Exception {
    HttpURLConnection c = get(server.signedURL("/job-data-compressed", job));
    // Without a timeout, a body that stalls would hang the test instead of failing it.
    c.setReadTimeout(10000);
    assertEquals(200, c.getResponseCode());
    // the whole body as a client reads it, up to its Content-Length if it sends one
    byte[] body = org.apache.commons.io.IOUtils.toByteArray(c.getInputStream());
    try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(body))) {
      assertTrue("an entry in the zip", zip.getNextEntry() != null);
      assertEquals(DATA, new String(org.apache.commons.io.IOUtils.toByteArray(zip), StandardCharsets.UTF_8));
    }
  }

  /**
   * Sets the method before anything is sent and writes a body only when one is given; with a null
   * body no Content-Type is set either, which is how the commit requests below go out.
   */
  private static HttpURLConnection request(String aMethod, URL aURL, String aContentType, String aBody) throws Exception {
    HttpURLConnection c = get(aURL);
    c.setRequestMethod(aMethod);
    if (aBody != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", aContentType);
      try (java.io.OutputStream out = c.getOutputStream()) {
        out.write(aBody.getBytes(StandardCharsets.UTF_8));
      }
    }
    return c;
  }

  /** creates an upload by parts for aFile (the job's form fields only); its ID */
  private static String createPartsUpload(String aFile, String aBoundary) throws Exception {
    StringBuilder form = new StringBuilder();
    Map<String, String> fields = new LinkedHashMap<>(job);
    fields.put("file", aFile);
    for (Map.Entry<String, String> e : fields.entrySet()) {
      form.append("--").append(aBoundary).append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey())
          .append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
    }
    form.append("--").append(aBoundary).append("--\r\n");
    return body(request("POST", server.signedURL("/upload-parts", Collections.<String, String>emptyMap()),
        "multipart/form-data; boundary=" + aBoundary, form.toString()), 201);
  }

  /**
   * Reads one file of the shared job, chosen by the "file" parameter.
   */
  private static String jobFile(String aFile) throws Exception {
    Map<String, String> params = new LinkedHashMap<>(job);
    params.put("file", aFile);
    return body(get(server.signedURL("/job-data", params)), 200);
  }

  @Test
  public void jobDataIsUploadedWholeAndByParts() throws Exception {
    Map<String, String> none = Collections.emptyMap();
    // whole: transfer, then commit with the token the transfer answers
    Map<String, String> transfer = new LinkedHashMap<>(job);
    transfer.put("action", "transfer");
    transfer.put("file", "whole.txt");
    // The transfer answers a token, and the data is not part of the job before it is committed.
    String token = body(server.upload(server.signedURL("/upload-job-data", transfer), "whole.txt", DATA, none), 200);
    Map<String, String> commit = new LinkedHashMap<>();
    commit.put("action", "commit");
    commit.put("token", token);
    // The commit carries only the token, and the server must echo it back.
    assertEquals(token, body(request("POST", server.signedURL("/upload-job-data", commit), null, null), 200));
    // A committed file is stored under the "eoms-http/" folder of the job.
    assertEquals(DATA, jobFile("eoms-http/whole.txt"));

    // by parts: create the upload (form fields only), put two parts, commit
    String upload = createPartsUpload("parts.txt", "----parts-boundary");
    // Each part answers 202, and the parts are joined by their numbers: "first " and "second" give
    // "first second".
    body(request("PUT", server.signedURL("/upload-parts/" + upload + "/part/1", none), "octet-stream", "first "), 202);
    body(request("PUT", server.signedURL("/upload-parts/" + upload + "/part/2", none), "octet-stream", "second"), 202);
    // A PUT on the upload itself with no body commits the parts, and the server answers 200.
    body(request("PUT", server.signedURL("/upload-parts/" + upload, none), null, null), 200);
    assertEquals("first second", jobFile("eoms-http/parts.txt"));
  }

  @Test
  public void partsAreUploadedAsBinaryStreamAndAsMultipartForm() throws Exception {
    Map<String, String> none = Collections.emptyMap();
    String boundary = "----typed-parts-boundary";
    String upload = createPartsUpload("typed-parts.txt", boundary);
    // Part 1 is sent as a plain stream with a full MIME type, while part 2 is wrapped in a
    // multipart form with a file name; the two must join the same way.
    body(request("PUT", server.signedURL("/upload-parts/" + upload + "/part/1", none), "application/octet-stream", "first "), 202);
    String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"part\"; filename=\"part2\"\r\n"
        + "Content-Type: application/octet-stream\r\n\r\nsecond\r\n--" + boundary + "--\r\n";
    body(request("PUT", server.signedURL("/upload-parts/" + upload + "/part/2", none),
        "multipart/form-data; boundary=" + boundary, part), 202);
    body(request("PUT", server.signedURL("/upload-parts/" + upload, none), null, null), 200);
    assertEquals("first second", jobFile("eoms-http/typed-parts.txt"));
  }

  @Test
  public void jobsArriveAsServerSentEvents() throws Exception {
    // The map subclass fills itself in its initializer, and LinkedHashMap keeps "id" before
    // "transport" in the query.
    HttpURLConnection c = get(server.url("/jobs", new LinkedHashMap<String, String>() {
      {
        put("id", "servlet-test-events");
        put("transport", "sse");
      }
    }));
    // Bounds the wait for an event with the job to 20 seconds; the timeout ends the read loop
    // below.
    c.setReadTimeout(20000);
    String last = null;
    assertEquals(200, c.getResponseCode());
    assertTrue(c.getContentType(), c.getContentType().startsWith("text/event-stream"));
    try (java.io.BufferedReader events = new java.io.BufferedReader(
        new java.io.InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = events.readLine()) != null;) {
        // {"type":"message","data":{"added":[...],"removed":[...]}}: the jobs of the user's filter
        if (line.startsWith("data: ") && line.contains("\"added\"")) {
          last = line;
          // Searches only the "added" list, up to its first closing bracket, and the word
          // boundaries keep an id of 4 from matching 42.
          if (line.matches(".*\"added\":\\[[^\\]]*\\b" + job.get("info-job-id") + "\\b.*")) {
            return;
          }
        }
      }
    }
    catch (java.net.SocketTimeoutException e) {
      // no event with the job
    }
    // Reached when the stream ends or times out; shows the last event that had an "added" list.
    throw new AssertionError("no event with the job, last: " + last);
  }

  @Test
  public void unsignedResourcesAnswerOnTheirPaths() throws Exception {
    Map<String, String> none = Collections.emptyMap();
    // Each unsigned path is checked by one fragment of its usual answer, and "data=json" switches
    // /spooler-info from XML to JSON.
    assertTrue(body(get(server.url("/spooler-info", none)), 200).contains("<version>"));
    assertTrue(body(get(server.url("/spooler-info", Collections.singletonMap("data", "json"))), 200).startsWith("{"));
    assertTrue(body(get(server.url("/monitoring-data", none)), 200).contains("<spooler"));
    assertTrue(body(get(server.url("/printers", none)), 200).contains("<oms>"));
    assertTrue(body(get(server.url("/help", none)), 200).contains("<html>"));
    assertTrue(body(get(server.url("/websocket", none)), 200).contains("/oms/websocket"));
    // the real-time monitor page (spooler.http-service.realtime-monitor=flex) with its settings
    String monitor = body(get(server.url("/rt-monitor", none)), 200);
    assertTrue(monitor, monitor.contains("monitoringDataUrl=/oms/monitoring-data&"));
    assertTrue(monitor, monitor.contains("subJobsPerMinuteGreenLimit=90&"));

    // Kept in a variable so the content type can be checked after the body has been read.
    HttpURLConnection stats = get(server.url("/bcxom/server-stats", none));
    assertTrue(body(stats, 200).contains("\"jobHandlerEventQueue\""));
    assertTrue(stats.getContentType().startsWith("application/de.welreren.spooler.bcxom-v1+json"));
    assertTrue(body(get(server.url("/bcxom/server-info", none)), 200).contains("\"isAcceptingNewJobs\""));
    // An unknown printer gives 404 with an error key in the body.
    String unknown = body(get(server.url("/bcxom/printers/no-such-printer", none)), 404);
    assertTrue(unknown, unknown.contains("printer.not-found"));
  }

  @Test
  public void bcxomAnswersPrinterStateAndQueue() throws Exception {
    // A file printer writes to a file in the server's home, so it needs no device.
    PrinterDescriptor printer = new PrinterDescriptor();
    printer.setName("bcxom printer");
    FilePrinterDriverDescriptor driver = new FilePrinterDriverDescriptor();
    driver.setOutputFileName(server.getHome().resolve("bcxom.out").toString());
    printer.setDriverDescriptor(driver);
    try (JavaClient client = new JavaClient("127.0.0.1", RunningServer.CLIENT_PORT, 15000)) {
      client.login(RunningServer.USER, RunningServer.PASSWORD);
      client.receive(LoginOK_CMD.class);
      client.send(new CreatePrinter_CMD(printer));
      // Reads CreatePrinter_CMD answers until one names the new printer, so the REST calls below
      // only start once it exists.
      while (!printer.getName().equals(client.receive(CreatePrinter_CMD.class).getPrinterDescriptor().getName())) {
        continue;
      }
    }
    Map<String, String> none = Collections.emptyMap();
    // a file printer has no host to ask for its state
    String state = body(get(server.url("/bcxom/printers/bcxom%20printer", none)), 200);
    assertTrue(state, state.contains("\"state\"") && state.contains("Not supported"));
    String queue = body(get(server.url("/bcxom/printers/bcxom%20printer/queue", none)), 200);
    assertTrue(queue, queue.contains("\"jobs\"") && queue.contains("\"printer\""));
    // An action that is not known under a printer answers 501.
    String action = body(get(server.url("/bcxom/printers/bcxom%20printer/other", none)), 501);
    assertTrue(action, action.contains("not-implemented"));
  }
}
