/*
 * Runs the client protocol against one server shared by all tests of the class, started before
 * them and shut down after them. Each test connects through JavaClient on the client port, mostly
 * via login(). It sends command objects or raw XML and waits for the matching answer class, which
 * skips the other messages the server pushes. Helpers create uniquely named file printers, collect
 * the printer list from its start/add/stop sequence, and run job searches by search ID. Because
 * the tests share the server's state, names come from a shared counter and the password test
 * restores the default password.
 */
package com.lh.spooler.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lh.spooler.JobLocator;
import com.lh.spooler.OMSSpoolerVersion;

import de.welreren.spooler.command.AccessDenied_CMD;
import de.welreren.spooler.command.GetHTTPServiceConfiguration_CMD;
import de.welreren.spooler.command.GetServerName_CMD;
import de.welreren.spooler.command.LogUserAction_CMD;
import de.welreren.spooler.command.SetHTTPServiceConfiguration_CMD;
import de.welreren.spooler.command.SetServerName_CMD;
import de.welreren.spooler.command.ShowErrorMessage_CMD;
import de.welreren.spooler.filter.command.GetNextFilterID_CMD;
import de.welreren.spooler.filter.command.SetNextFilterID_CMD;
import de.welreren.spooler.http.RunningServer;
import de.welreren.spooler.job.command.DeleteJobs_CMD;
import de.welreren.spooler.job.command.FindJob_CMD;
import de.welreren.spooler.job.command.GetJobsProperty_CMD;
import de.welreren.spooler.job.command.GetPreviewJobsURL_CMD;
import de.welreren.spooler.job.command.JobSearchFailed_CMD;
import de.welreren.spooler.job.command.JobSearchSucced_CMD;
import de.welreren.spooler.job.command.SetCurrentPage_CMD;
import de.welreren.spooler.job.command.SetFollowLastPage_CMD;
import de.welreren.spooler.job.command.SetJobProperty_CMD;
import de.welreren.spooler.job.command.SetJobsMarkerVariable_CMD;
import de.welreren.spooler.job.command.SetNavigationData_CMD;
import de.welreren.spooler.job.command.SetPreviewJobsURL_CMD;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.command.CreatePrinter_CMD;
import de.welreren.spooler.printer.command.DeleteAllPrinters_CMD;
import de.welreren.spooler.printer.command.DeletePrinter_CMD;
import de.welreren.spooler.printer.command.GetPrintersList_CMD;
import de.welreren.spooler.printer.command.RedirectPrinter_CMD;
import de.welreren.spooler.printer.command.ResetDeliveryProblemTimeout_CMD;
import de.welreren.spooler.printer.command.SetPrinterPaused_CMD;
import de.welreren.spooler.printer.command.SetPrinterRedirected_CMD;
import de.welreren.spooler.printer.command.SetPrintersList_CMD;
import de.welreren.spooler.printer.command.UpdatePrinter_CMD;
import de.welreren.spooler.printer.file.FilePrinterDriverDescriptor;
import de.welreren.spooler.printer.queue.command.CloseQueueView_CMD;
import de.welreren.spooler.printer.queue.command.OpenQueueView_CMD;
import de.welreren.spooler.printer.queue.command.SetPrinterDisplayInfo_CMD;
import de.welreren.spooler.session.command.ChangeUserPasswordFailed_CMD;
import de.welreren.spooler.session.command.ChangeUserPasswordOK_CMD;
import de.welreren.spooler.session.command.ChangeUserPassword_CMD;
import de.welreren.spooler.session.command.GetUserDescriptor_CMD;
import de.welreren.spooler.session.command.LoginFailed_CMD;
import de.welreren.spooler.session.command.LoginOK_CMD;
import de.welreren.spooler.session.command.SetUserDescriptor_CMD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * A small client of the Java-client protocol against the server as the program starts it: it
 * logs in on the client port and runs each command group (session, general, filters, printers,
 * queue views, jobs, passwords).
 */
public class JavaClientTest {

  /**
   * Each increment gives a new name suffix, so printers created on the shared server never
   * collide; for example, the first createPrinter call in a run names its printer client-test-1.
   */
  private static final AtomicInteger NAMES = new AtomicInteger();

  /**
   * Set once before any test and used by the helpers and tests for the home directory, the HTTP
   * port, uploads and the log.
   */
  private static RunningServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = RunningServer.get();
  }
  @AfterClass
  public static void stopServer() {
    // frees the client port for tests that start a server of their own
    RunningServer.shutdown();
  }


  /**
   * Connects without logging in; with the 15000 ms read timeout, a missing answer ends in a
   * SocketTimeoutException instead of blocking the test.
   */
  private static JavaClient connect() throws IOException {
    return new JavaClient("127.0.0.1", RunningServer.CLIENT_PORT, 15000);
  }

  /**
   * Returns only after LoginOK has arrived; any messages the server sends before it are skipped by
   * receive.
   */
  private static JavaClient login() throws Exception {
    JavaClient client = connect();
    client.login(RunningServer.USER, RunningServer.PASSWORD);
    client.receive(LoginOK_CMD.class);
    return client;
  }

  /**
   * Creates a printer whose file driver writes to a file in the server home. It returns the
   * descriptor the server announces, because that one carries the locator the tests use.
   */
  private static PrinterDescriptor createPrinter(JavaClient aClient) throws Exception {
    PrinterDescriptor printer = new PrinterDescriptor();
    printer.setName("client-test-" + NAMES.incrementAndGet());
    FilePrinterDriverDescriptor driver = new FilePrinterDriverDescriptor();
    driver.setOutputFileName(server.getHome().resolve(printer.getName() + ".out").toString());
    printer.setDriverDescriptor(driver);
    aClient.send(new CreatePrinter_CMD(printer));
    // the server announces the new printer to its clients, with its locator
    while (true) {
      // Announcements of printers with other names are skipped.
      PrinterDescriptor created = aClient.receive(CreatePrinter_CMD.class).getPrinterDescriptor();
      if (printer.getName().equals(created.getName())) {
        return created;
      }
    }
  }

  /** the printers of a GetPrintersList_CMD answer ("start", "add"..., "stop"), by name */
  private static Map<String, PrinterDescriptor> listPrinters(JavaClient aClient) throws Exception {
    // The answer is one SetPrintersList_CMD with status start, then any number with status add,
    // each carrying printers, then one with stop. A later add for the same name replaces the
    // earlier map entry.
    aClient.send(new GetPrintersList_CMD());
    Map<String, PrinterDescriptor> printers = new LinkedHashMap<>();
    assertEquals("start", aClient.receive(SetPrintersList_CMD.class).getStatus());
    // Loops until the stop message; every message in between must have status add.
    for (SetPrintersList_CMD next; !"stop".equals((next = aClient.receive(SetPrintersList_CMD.class)).getStatus());) {
      assertEquals("add", next.getStatus());
      for (Object p : next.getPrinters()) {
        printers.put(((PrinterDescriptor) p).getName(), (PrinterDescriptor) p);
      }
    }
    return printers;
  }

  /**
   * Turns the locator string returned by uploadJob into a JobLocator, so it can be compared with
   * the server's answers.
   */
  private static JobLocator parseLocator(String aLocator) {
    return JobLocator.valueOf(aLocator);
  }

  /**
   * Sends a FindJob for one variable and waits for the success or failure answer with this search
   * ID. Callers give each search its own ID, so a late answer to an earlier search cannot be taken
   * for this one.
   */
  private static Object find(JavaClient aClient, String aSearchID, String aVariable, String aValue) throws Exception {
    Map<String, String> variables = new HashMap<>();
    variables.put(aVariable, aValue);
    aClient.send(new FindJob_CMD(aSearchID, variables));
    while (true) {
      Object next = aClient.receiveMessage();
      if (next instanceof JobSearchSucced_CMD && aSearchID.equals(((JobSearchSucced_CMD) next).getSearchID())
          || next instanceof JobSearchFailed_CMD && aSearchID.equals(((JobSearchFailed_CMD) next).getSearchID())) {
        return next;
      }
    }
  }

  @Test
  public void loginAnswersWithTheMaskedUserAndWrongPasswordsAreRefused() throws Exception {
    try (JavaClient client = connect()) {
      client.login(RunningServer.USER, RunningServer.PASSWORD);
      LoginOK_CMD ok = client.receive(LoginOK_CMD.class);
      assertEquals(RunningServer.USER, ok.getUserDescriptor().getUserName());
      // This only checks that the returned password differs from the real one, not how it is
      // masked.
      assertFalse("password must be masked", RunningServer.PASSWORD.equals(ok.getUserDescriptor().getPassword()));
      // The user document is also the assert message, so a failure shows it.
      assertTrue(ok.getUserDocument(), ok.getUserDocument().contains("<Columns"));

      client.send(new GetUserDescriptor_CMD());
      assertEquals(RunningServer.USER, client.receive(SetUserDescriptor_CMD.class).getDescriptor().getUserName());
    }
    try (JavaClient client = connect()) {
      client.login(RunningServer.USER, "wrong-password");
      client.receive(LoginFailed_CMD.class);
      // and the server closes the connection
      try {
        // After a failed login, receiveData must throw an IOException rather than deliver another
        // document.
        client.receiveData();
        fail("connection still open after a failed login");
      }
      catch (IOException e) {
        // closed
      }
    }
  }

  @Test
  public void commandsBeforeLoginAreRefusedAndTheServerKeepsRunning() throws Exception {
    // The name is unique, so the later list check can only find it if this refused creation went
    // through.
    String name = "client-test-refused-" + NAMES.incrementAndGet();
    try (JavaClient client = connect()) {
      // the shutdown command of "spoolerstart -shutdown" is refused without a login
      client.sendCommand("shutdown");
      // The refusal comes as a message, and the connection stays open, since the same client goes
      // on to send another command.
      assertNotNull(client.receive(AccessDenied_CMD.class).getMessage());
      PrinterDescriptor printer = new PrinterDescriptor();
      printer.setName(name);
      printer.setDriverDescriptor(new FilePrinterDriverDescriptor());
      client.send(new CreatePrinter_CMD(printer));
      client.receive(AccessDenied_CMD.class);
    }
    // A new, logged-in connection checks that the refused create left no printer with that name.
    try (JavaClient client = login()) {
      assertFalse(listPrinters(client).containsKey(name));
    }
  }

  @Test
  public void plainXmlIsReadAfterZipOffAndForbiddenTypesAreDropped() throws Exception {
    try (JavaClient client = login()) {
      // From here the client sends plain XML; answers stay gzipped, so receiving works unchanged.
      client.setZip(false);
      client.send(new GetServerName_CMD());
      assertNotNull(client.receive(SetServerName_CMD.class).getName());

      // a type outside the packages XStreamFactory allows is not read (and not answered)
      client.sendCommand("<generic-message><java.beans.EventHandler><target class=\"java.lang.ProcessBuilder\">"
          + "<command><string>false</string></command></target><action>start</action></java.beans.EventHandler>"
          + "</generic-message>");
      // An ordinary request after the rejected one is still answered, which shows the connection
      // survived; the log tail then shows the type was refused by name.
      client.send(new GetServerName_CMD());
      assertNotNull(client.receive(SetServerName_CMD.class).getName());
      assertTrue(server.logTail().contains("ForbiddenClassException: java.beans.EventHandler"));
    }
  }

  @Test
  public void plainXmlThatArrivesInTwoReadsIsReadWhole() throws Exception {
    try (JavaClient client = login()) {
      // Plain XML must be switched on first, because sendInTwoParts writes uncompressed bytes.
      client.setZip(false);
      client.send(new GetServerName_CMD());
      assertNotNull(client.receive(SetServerName_CMD.class).getName());
      // a later message that the server gets in two reads is read to its end, not parsed half
      client.sendInTwoParts(new GetServerName_CMD(), 500);
      assertNotNull(client.receive(SetServerName_CMD.class).getName());
    }
  }

  @Test
  public void generalCommandsAnswerWithServerNameAndHttpConfiguration() throws Exception {
    try (JavaClient client = login()) {
      client.send(new GetServerName_CMD());
      String name = client.receive(SetServerName_CMD.class).getName();
      // The name serves both as the value tested and as the assert message.
      assertTrue(name, name != null && name.length() > 0);

      // No answer to LogUserAction is awaited; receive below skips any message other than the HTTP
      // configuration.
      client.send(new LogUserAction_CMD("client test"));
      client.send(new GetHTTPServiceConfiguration_CMD());
      SetHTTPServiceConfiguration_CMD http = client.receive(SetHTTPServiceConfiguration_CMD.class);
      assertEquals("http", http.getProtocol());
      assertEquals("127.0.0.1", http.getHost());
      // The answer carries the port as a string, so the server's int port is converted before
      // comparing.
      assertEquals(String.valueOf(server.getHttpPort()), http.getPort());

      // The version request is a raw remote call outside the generic-message wrapper. Its answer
      // is matched by the command attribute setVersionData, not by a class.
      client.sendCommand("<lh><execute command=\"getVersionData\"/></lh>");
      Element version = client.receiveExecute("setVersionData");
      assertEquals(OMSSpoolerVersion.getVersion(), version.getAttribute("version"));
      assertEquals(OMSSpoolerVersion.getSwingApiVersion(), version.getAttribute("apiVersion"));
    }
  }

  @Test
  public void filterIdsAreNewOnEachRequest() throws Exception {
    try (JavaClient client = login()) {
      client.send(new GetNextFilterID_CMD());
      // The ID is read through Number, so any integral type the answer holds works; strictly
      // increasing values show that each request gets a new ID.
      long first = ((Number) client.receive(SetNextFilterID_CMD.class).getID()).longValue();
      client.send(new GetNextFilterID_CMD());
      long second = ((Number) client.receive(SetNextFilterID_CMD.class).getID()).longValue();
      assertTrue(first + " < " + second, first < second);
    }
  }

  @Test
  public void printersAreCreatedListedPausedAndDeleted() throws Exception {
    try (JavaClient client = login()) {
      PrinterDescriptor one = createPrinter(client);
      PrinterDescriptor two = createPrinter(client);
      // Locators come from the server's announcements, and two printers must not share one.
      assertNotEquals(one.getPrinterLocator(), two.getPrinterLocator());

      Map<String, PrinterDescriptor> printers = listPrinters(client);
      assertTrue(printers.keySet().toString(), printers.containsKey(one.getName()) && printers.containsKey(two.getName()));
      // A newly created printer starts unpaused.
      assertFalse(printers.get(one.getName()).isPaused());

      // a second printer of the same name is refused
      PrinterDescriptor same = new PrinterDescriptor();
      same.setName(one.getName());
      same.setDriverDescriptor(one.getDriverDescriptor());
      client.send(new CreatePrinter_CMD(same));
      // The duplicate is refused with an error message keyed PRINTER_NAME_ALREADY_IN_USE, not with
      // an announcement.
      assertEquals("PRINTER_NAME_ALREADY_IN_USE", client.receive(ShowErrorMessage_CMD.class).getErrorKey());

      // The effect is checked through a fresh list: only the paused printer changes, and the other
      // stays unpaused.
      client.send(new SetPrinterPaused_CMD(one.getPrinterLocator(), true));
      printers = listPrinters(client);
      assertTrue(printers.get(one.getName()).isPaused());
      assertFalse(printers.get(two.getName()).isPaused());

      // Deleting by locator removes only that printer; the other remains listed.
      client.send(new DeletePrinter_CMD(two.getPrinterLocator()));
      printers = listPrinters(client);
      assertFalse(printers.containsKey(two.getName()));
      assertTrue(printers.containsKey(one.getName()));
    }
  }

  @Test
  public void printersAreUpdatedRedirectedAndAllDeleted() throws Exception {
    try (JavaClient client = login()) {
      PrinterDescriptor from = createPrinter(client);
      PrinterDescriptor to = createPrinter(client);

      // The description is changed on the announced descriptor, so the update carries the server's
      // locator.
      from.setDescription("updated by the client test");
      client.send(new UpdatePrinter_CMD(from));
      // No answers are awaited for these three commands; the list request after them is relied on
      // to show their effect.
      client.send(new RedirectPrinter_CMD(from.getPrinterLocator(), to.getPrinterLocator()));
      client.send(new ResetDeliveryProblemTimeout_CMD(from.getPrinterLocator()));
      PrinterDescriptor listed = listPrinters(client).get(from.getName());
      assertEquals("updated by the client test", listed.getDescription());
      // the target is set; the redirection is switched on and off on its own
      assertEquals(to.getPrinterLocator(), listed.getRedirectionLocator());
      assertFalse(listed.isRedirected());
      client.send(new SetPrinterRedirected_CMD(from.getPrinterLocator(), true));
      assertTrue("redirection on", listPrinters(client).get(from.getName()).isRedirected());
      client.send(new SetPrinterRedirected_CMD(from.getPrinterLocator(), false));
      assertFalse("redirection off", listPrinters(client).get(from.getName()).isRedirected());

      // This removes every printer on the shared server, including those of other tests, which is
      // why the list must come back empty.
      client.send(new DeleteAllPrinters_CMD());
      Map<String, PrinterDescriptor> left = listPrinters(client);
      assertTrue(left.keySet().toString(), left.isEmpty());
    }
  }

  @Test
  public void queueViewReportsThePrinterStateUntilClosed() throws Exception {
    try (JavaClient client = login()) {
      // Only the locator of the new printer is needed for the queue view.
      PrinterLocator printer = createPrinter(client).getPrinterLocator();
      client.send(new OpenQueueView_CMD(printer, "queue-dialog"));
      // The first display info that arrives after opening the view must be for this printer.
      SetPrinterDisplayInfo_CMD info = client.receive(SetPrinterDisplayInfo_CMD.class);
      assertEquals(printer, info.getPrinterLocator());
      assertNotNull(info.getDisplayInfo());
      // The view is closed under the same name, queue-dialog, that it was opened with; no answer
      // is awaited before the connection closes.
      client.send(new CloseQueueView_CMD(printer, "queue-dialog"));
    }
  }

  @Test
  public void jobsAreFoundMarkedReadAndDeleted() throws Exception {
    // The upload carries a title field that later shows up among the job's variables as
    // OMS:INPUT:HTTP:TITLE.
    Map<String, String> fields = new HashMap<>();
    fields.put("title", "client-test");
    JobLocator job = parseLocator(server.uploadJob("client-test.txt", "client test data", fields));
    try (JavaClient client = login()) {
      // the job table of the session holds the job before jobs are searched in it
      while (client.receive(SetNavigationData_CMD.class).getJobsInScopeNumber() < 1) {
        continue;
      }
      // A search by JOBID must return the uploaded job's locator, while an ID assumed to match no
      // job must fail.
      Object found = find(client, "search-1", "JOBID", String.valueOf(job.getJobID()));
      assertTrue(String.valueOf(found), found instanceof JobSearchSucced_CMD);
      assertEquals(job, ((JobSearchSucced_CMD) found).getLocator());
      assertTrue(find(client, "search-2", "JOBID", "987654321") instanceof JobSearchFailed_CMD);

      List<JobLocator> jobs = new ArrayList<>(Collections.singletonList(job));
      // The marker is sent as " done ", and the assertion below expects it back trimmed and
      // upper-cased as DONE.
      client.send(new SetJobsMarkerVariable_CMD(jobs, " done "));
      client.send(new GetJobsProperty_CMD(jobs, false, "properties-dialog"));
      Map variables = client.receive(SetJobProperty_CMD.class).getJobProperty().getVariables();
      assertEquals("DONE", variables.get("OMS:MARKER"));
      // The title is compared upper-cased, so any case the server stores passes.
      assertEquals("CLIENT-TEST", String.valueOf(variables.get("OMS:INPUT:HTTP:TITLE")).toUpperCase());

      // Deletion may take effect later, so the search is repeated every 200 ms for up to 10 s with
      // a new ID each time (search-3, search-4, ...) until it fails.
      client.send(new DeleteJobs_CMD(jobs));
      long until = System.currentTimeMillis() + 10000;
      Object again;
      int n = 3;
      while ((again = find(client, "search-" + n++, "JOBID", String.valueOf(job.getJobID()))) instanceof JobSearchSucced_CMD
          && System.currentTimeMillis() < until) {
        Thread.sleep(200);
      }
      assertTrue("job still found after delete", again instanceof JobSearchFailed_CMD);
    }
  }

  @Test
  public void jobTableNavigatesAndPreviewLinksPointAtTheHttpService() throws Exception {
    JobLocator job = parseLocator(server.uploadJob("client-preview.txt", "preview data", new HashMap<String, String>()));
    try (JavaClient client = login()) {
      // Waits until the session's job table counts at least one job in scope, so the uploaded job
      // can appear in it.
      while (client.receive(SetNavigationData_CMD.class).getJobsInScopeNumber() < 1) {
        continue;
      }
      client.send(new SetFollowLastPage_CMD(true));
      // Answers that still report false are skipped until the server confirms that
      // follow-last-page is on.
      while (!client.receive(SetFollowLastPage_CMD.class).isFollowLastPage()) {
        continue;
      }
      client.send(new SetCurrentPage_CMD(SetCurrentPage_CMD.NAVIGATE_FIRST));
      // Navigating to the first page must report page 0, so pages are counted from zero.
      assertEquals(0, client.receive(SetNavigationData_CMD.class).getCurrentPage());

      List<JobLocator> jobs = new ArrayList<>(Collections.singletonList(job));
      // Only the first map of the answer is checked; each URL in it must use the test server's
      // HTTP port, a path under /oms/job-preview and a token in its query.
      client.send(new GetPreviewJobsURL_CMD(jobs, false, 100000));
      Map<String, java.net.URL> urls = client.receive(SetPreviewJobsURL_CMD.class).getJobsURLs().iterator().next();
      for (java.net.URL url : urls.values()) {
        assertEquals(server.getHttpPort(), url.getPort());
        assertTrue(url.toString(), url.getPath().startsWith("/oms/job-preview"));
        assertTrue(url.toString(), url.getQuery().contains("token="));
      }
    }
  }

  @Test
  public void passwordChangeNeedsTheCurrentPassword() throws Exception {
    // A second password derived from the default one, so it differs from it.
    String other = RunningServer.PASSWORD + "-2";
    // Set only after the change is confirmed, so the finally block restores the password only when
    // it was really changed.
    boolean changed = false;
    try {
      try (JavaClient client = login()) {
        client.send(new ChangeUserPassword_CMD("not-the-password", other));
        // A wrong current password is refused with CURRENT_PASSWORD_INCORRECT; the correct one
        // must still work for the change that follows.
        assertEquals(ChangeUserPasswordFailed_CMD.CURRENT_PASSWORD_INCORRECT, client.receive(ChangeUserPasswordFailed_CMD.class).getErrorCode());

        client.send(new ChangeUserPassword_CMD(RunningServer.PASSWORD, other));
        client.receive(ChangeUserPasswordOK_CMD.class);
        changed = true;
      }
      // A fresh login with the new password shows that the change took effect.
      try (JavaClient client = connect()) {
        client.login(RunningServer.USER, other);
        client.receive(LoginOK_CMD.class);
      }
    }
    finally {
      // The restore also runs when a check after the change failed, so later tests can still log
      // in with RunningServer.PASSWORD.
      if (changed) {
        // back to the password of the other tests
        try (JavaClient client = connect()) {
          client.login(RunningServer.USER, other);
          client.receive(LoginOK_CMD.class);
          client.send(new ChangeUserPassword_CMD(other, RunningServer.PASSWORD));
          client.receive(ChangeUserPasswordOK_CMD.class);
        }
      }
    }
  }
}
