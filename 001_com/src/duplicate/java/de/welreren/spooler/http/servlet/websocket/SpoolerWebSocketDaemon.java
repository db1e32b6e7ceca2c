/*
 * Accepts websocket connections for the spooler's remote protocol and keeps them alive from one
 * background thread. Jetty calls createWebSocket for each upgrade, and addSocket and removeSocket
 * maintain the set of live sockets. The daemon thread first runs setUp, which reads the intervals
 * from Config, builds the shared Gson and fills the registry that maps message names to
 * processors. It then loops, running periodic updates, pinging and closing sockets that have been
 * idle too long. The socket set is copy-on-write under the instance lock, so iterating it needs no
 * lock. start must be called before any socket is accepted. stop only raises a flag, and the
 * thread closes every socket on its way out.
 */
package de.welreren.spooler.http.servlet.websocket;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lh.recognition.OperationList;
import com.lh.recognition.RecFunction;
import com.lh.spooler.ClientFilter;
import com.lh.spooler.Config;
import com.lh.spooler.JobLocator;
import com.lh.spooler.PFEvent;
import com.lh.spooler.Program;
import com.lh.spooler.Task;
import com.lh.spooler.TaskItem;
import com.lh.xom.util.InterruptController;
import com.lh.xom.util.XOMSUtil;

import de.welreren.spooler.EventCause;
import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrintersImportInfo;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessorRegistry;
import de.welreren.spooler.remote.json.ClientFilterAdapter;
import de.welreren.spooler.remote.json.ConfigInputsDataAdapter;
import de.welreren.spooler.remote.json.EventCauseAdapter;
import de.welreren.spooler.remote.json.IntegerAwareTypeAdapterFactory;
import de.welreren.spooler.remote.json.JobLocatorAdapter;
import de.welreren.spooler.remote.json.LocalDateAdapter;
import de.welreren.spooler.remote.json.OperationListAdapter;
import de.welreren.spooler.remote.json.PFEventAdapter;
import de.welreren.spooler.remote.json.PrinterDescriptorAdapter;
import de.welreren.spooler.remote.json.PrinterDriverDescriptorAdapter;
import de.welreren.spooler.remote.json.PrinterLocatorAdapter;
import de.welreren.spooler.remote.json.PrintersImportInfoAdapter;
import de.welreren.spooler.remote.json.ProgramAdapter;
import de.welreren.spooler.remote.json.RecFunctionAdapter;
import de.welreren.spooler.remote.json.RemoteMessageAdapter;
import de.welreren.spooler.remote.json.TaskAdapter;
import de.welreren.spooler.remote.json.TaskItemAdapter;
import de.welreren.spooler.remote.processor.ChangeAdminPasswordProcessor;
import de.welreren.spooler.remote.processor.ChangeUserPasswordProcessor;
import de.welreren.spooler.remote.processor.EchoProcessor;
import de.welreren.spooler.remote.processor.GetServerDebugDataUrlProcessor;
import de.welreren.spooler.remote.processor.LoginProcessor;
import de.welreren.spooler.remote.processor.LogoutProcessor;
import de.welreren.spooler.remote.processor.UnknownMessageProcessor;
import de.welreren.spooler.remote.processor.UnlockClientSettingsProcessor;
import de.welreren.spooler.remote.processor.config.ConfigInputsData;
import de.welreren.spooler.remote.processor.config.GetColorAccentParamsProcessor;
import de.welreren.spooler.remote.processor.config.GetCustomJobFilterIDProcessor;
import de.welreren.spooler.remote.processor.config.GetCustomPrinterFilterProcessor;
import de.welreren.spooler.remote.processor.config.GetInputsProcessor;
import de.welreren.spooler.remote.processor.config.GetSAPStatusProcessor;
import de.welreren.spooler.remote.processor.config.GetSpoolDirectoriesProcessor;
import de.welreren.spooler.remote.processor.config.GetUserInfoProcessor;
import de.welreren.spooler.remote.processor.config.GetWindowTitleParamsProcessor;
import de.welreren.spooler.remote.processor.config.RestartSAPProcessor;
import de.welreren.spooler.remote.processor.config.SetColorAccentParamsProcessor;
import de.welreren.spooler.remote.processor.config.SetCustomJobFilterIDProcessor;
import de.welreren.spooler.remote.processor.config.SetCustomPrinterFilterProcessor;
import de.welreren.spooler.remote.processor.config.SetWindowTitleParamsProcessor;
import de.welreren.spooler.remote.processor.config.UpdateInputsProcessor;
import de.welreren.spooler.remote.processor.config.UpdateSpoolDirectoriesProcessor;
import de.welreren.spooler.remote.processor.config.UpdateUserInfoProcessor;
import de.welreren.spooler.remote.processor.event.CreateEventProcessor;
import de.welreren.spooler.remote.processor.event.DeleteEventProcessor;
import de.welreren.spooler.remote.processor.event.EnumerateEventsProcessor;
import de.welreren.spooler.remote.processor.event.UpdateEventProcessor;
import de.welreren.spooler.remote.processor.job.AbortJobsProcessor;
import de.welreren.spooler.remote.processor.job.DeleteAllJobsProcessor;
import de.welreren.spooler.remote.processor.job.DeleteJobsProcessor;
import de.welreren.spooler.remote.processor.job.FindJobProcessor;
import de.welreren.spooler.remote.processor.job.GetExportJobsUrlProcessor;
import de.welreren.spooler.remote.processor.job.GetJobPrintDataProcessor;
import de.welreren.spooler.remote.processor.job.GetJobsPropertiesProcessor;
import de.welreren.spooler.remote.processor.job.GetJobsTableDescriptorProcessor;
import de.welreren.spooler.remote.processor.job.GetPreviewJobsUrlsProcessor;
import de.welreren.spooler.remote.processor.job.InitNavigationScopeProcessor;
import de.welreren.spooler.remote.processor.job.RedirectJobsProcessor;
import de.welreren.spooler.remote.processor.job.ReprintJobsProcessor;
import de.welreren.spooler.remote.processor.job.SetFollowLastPageProcessor;
import de.welreren.spooler.remote.processor.job.SetJobsMarkerVariableProcessor;
import de.welreren.spooler.remote.processor.job.SetJobsTableDescriptorProcessor;
import de.welreren.spooler.remote.processor.job.SetNavigationPageProcessor;
import de.welreren.spooler.remote.processor.job.filter.CreateJobFilterProcessor;
import de.welreren.spooler.remote.processor.job.filter.DeleteJobFilterProcessor;
import de.welreren.spooler.remote.processor.job.filter.EnumerateJobFiltersProcessor;
import de.welreren.spooler.remote.processor.job.filter.SetJobFilterProcessor;
import de.welreren.spooler.remote.processor.job.filter.TumblingToAbsoluteTimeFilterProcessor;
import de.welreren.spooler.remote.processor.job.filter.UpdateJobFilterProcessor;
import de.welreren.spooler.remote.processor.printer.ClosePrinterQueueProcessor;
import de.welreren.spooler.remote.processor.printer.CreatePrinterProcessor;
import de.welreren.spooler.remote.processor.printer.DeleteAllPrintersProcessor;
import de.welreren.spooler.remote.processor.printer.DeletePrinterProcessor;
import de.welreren.spooler.remote.processor.printer.EnumeratePrinterDriverDescriptorsProcessor;
import de.welreren.spooler.remote.processor.printer.EnumeratePrintersProcessor;
import de.welreren.spooler.remote.processor.printer.GetExportPrintersUrlProcessor;
import de.welreren.spooler.remote.processor.printer.GetImportPrintersUrlProcessor;
import de.welreren.spooler.remote.processor.printer.GetPrinterInfoProcessor;
import de.welreren.spooler.remote.processor.printer.MovePrinterQueueJobProcessor;
import de.welreren.spooler.remote.processor.printer.OpenPrinterQueueProcessor;
import de.welreren.spooler.remote.processor.printer.RedirectPrinterProcessor;
import de.welreren.spooler.remote.processor.printer.SetPrintersPauseProcessor;
import de.welreren.spooler.remote.processor.printer.TogglePrinterPauseProcessor;
import de.welreren.spooler.remote.processor.printer.TogglePrinterRedirectionProcessor;
import de.welreren.spooler.remote.processor.printer.UpdatePrinterProcessor;
import de.welreren.spooler.remote.processor.printer.UpdatePrinterStatusProcessor;
import de.welreren.spooler.remote.processor.program.CreateProgramProcessor;
import de.welreren.spooler.remote.processor.program.DeleteProgramProcessor;
import de.welreren.spooler.remote.processor.program.EnumerateProgramsProcessor;
import de.welreren.spooler.remote.processor.program.UpdateProgramProcessor;
import de.welreren.spooler.remote.processor.task.CreateTaskProcessor;
import de.welreren.spooler.remote.processor.task.DeleteTaskProcessor;
import de.welreren.spooler.remote.processor.task.EnumerateTasksProcessor;
import de.welreren.spooler.remote.processor.task.GetInputTasksNamesProcessor;
import de.welreren.spooler.remote.processor.task.GetTaskProcessor;
import de.welreren.spooler.remote.processor.task.SetInputTasksNamesProcessor;
import de.welreren.spooler.remote.processor.task.UpdateTaskProcessor;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

/**
 * Serves as both the Jetty WebSocketCreator and the Runnable for its own daemon thread, so one
 * instance owns the sockets, the Gson and the processor registry that every socket receives.
 */
public class SpoolerWebSocketDaemon implements WebSocketCreator, Runnable {

   private final static Logger        log                     = Logger
                                                                 .getLogger("spooler.http.websocket-daemon");

   /**
    * Default interval in milliseconds between loop passes, used when the ping-interval property is
    * not configured.
    */
   private final static int           DEFAULT_PING_INTERVAL   = 5000;
   /**
    * Default idle limit in milliseconds, used when the max-inactivity property is not configured;
    * setUp converts it to nanoseconds.
    */
   private final static int           DEFAULT_MAX_INACTIVITY_INTERVAL = 30000;

   /**
    * Generated once per daemon instance and passed to every socket it creates, so all sockets of
    * one instance carry the same id.
    */
   private final String               spoolerSessionId        = UUID.randomUUID().toString();

   /**
    * Synchronized access.
    * <p/>
    * To wrap up all the complexity of potential race conditions optimize for
    * infrequent write (add/remove) operations and frequent read operations:
    * Every write operation creates a new copy of the socket collection. So
    * iterating clients may still perform their read operations on the previous
    * set while other threads already perform in-place updates for the next set.
    */
   private Set<SpoolerWebSocket>      sockets                 = new HashSet<>();
   /**
    * Set by start and never reset, so its being non-null means start has run; addSocket and a
    * second start call check it.
    */
   private Thread                     thread;
   /**
    * Starts as true, so the daemon counts as stopped until start clears the flag; doRun's loop
    * condition and the interrupt controller both read it.
    */
   private boolean                    stopMe                  = true;
   /**
    * Milliseconds, read from Config in setUp; it sets the length of the sleep between loop passes.
    */
   private int                        pingInterval;
   private long                       maxInactivityInterval; // nano secs!
   /**
    * Built in setUp on the daemon thread and handed to every new socket; it stays null until setUp
    * has run.
    */
   private RemoteMessageProcessorRegistry processorRegistry;
   /**
    * Built in setUp alongside the registry; like the registry, it is null until the daemon thread
    * has run setUp.
    */
   private Gson                       gson;

   /**
    * Synchronized, so two concurrent calls cannot both see a null thread; a second call always
    * throws, even after stop.
    */
   public synchronized void start() throws Exception {
      if (null != thread) {
         throw new Exception("already started");
      }

      thread = new Thread(this);
      thread.setName("web-socket-daemon@" + thread.hashCode());
      // A daemon thread does not keep the JVM running on its own.
      thread.setDaemon(true);
      // Cleared before the thread starts, so the loop in doRun sees the running state on its first
      // check and addSocket can accept sockets at once.
      stopMe = false;
      thread.start();
   }

   /**
    * Only sets the flag and returns without waiting; the loop ends after its current pass, and the
    * sleep can end early through the interrupt controller, after which tearDown closes the
    * sockets.
    */
   public synchronized void stop() {
      if (null == thread) {
         log.warn("ignoring stop call -> not running");
         return;
      }

      stopMe = true;
   }

   /**
    * Runs on the daemon thread, not inside start, so a bad property or an adapter failure surfaces
    * in run's catch block instead of in the caller of start.
    */
   private void setUp() throws Exception {
      pingInterval = Config.getIntProperty(
         "spooler.http-service.sockets.ping-interval", DEFAULT_PING_INTERVAL);

      int maxInactivityMs =
         Config.getIntProperty(
            "spooler.http-service.sockets.max-inactivity-interval",
            DEFAULT_MAX_INACTIVITY_INTERVAL);
      // The int is widened to long by the long literal, so the product cannot overflow; the
      // default 30000 ms gives 30,000,000,000 ns, which matches the System.nanoTime values used in
      // removeDeadSockets.
      maxInactivityInterval = maxInactivityMs * 1000000l;

      // One Gson is shared by all sockets. Pretty printing formats the JSON output, and
      // disableHtmlEscaping writes characters such as < > & literally instead of as unicode
      // escapes.
      gson =
         new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()

            // TypeAdapters...
            .registerTypeHierarchyAdapter(RemoteMessage.class,
               new RemoteMessageAdapter())
            .registerTypeAdapterFactory(new IntegerAwareTypeAdapterFactory())
            .registerTypeHierarchyAdapter(EventCause.class, new EventCauseAdapter())
            .registerTypeHierarchyAdapter(LocalDate.class, new LocalDateAdapter())
            .registerTypeHierarchyAdapter(PrinterLocator.class, new PrinterLocatorAdapter())
            .registerTypeHierarchyAdapter(AbstractPrinterDriverDescriptor.class, new PrinterDriverDescriptorAdapter())
            .registerTypeHierarchyAdapter(PrinterDescriptor.class, new PrinterDescriptorAdapter())
            .registerTypeHierarchyAdapter(PrintersImportInfo.class, new PrintersImportInfoAdapter())
            .registerTypeHierarchyAdapter(JobLocator.class, new JobLocatorAdapter())
            .registerTypeHierarchyAdapter(ClientFilter.class, new ClientFilterAdapter())
            .registerTypeHierarchyAdapter(OperationList.class, new OperationListAdapter())
            .registerTypeHierarchyAdapter(RecFunction.class, new RecFunctionAdapter())
            .registerTypeHierarchyAdapter(PFEvent.class, new PFEventAdapter())
            .registerTypeHierarchyAdapter(Program.class, new ProgramAdapter())
            .registerTypeHierarchyAdapter(Task.class, new TaskAdapter())
            .registerTypeHierarchyAdapter(TaskItem.class, new TaskItemAdapter())
            .registerTypeHierarchyAdapter(ConfigInputsData.class, new ConfigInputsDataAdapter())

            .create();
      // Built here, once per daemon run, and shared by all sockets; a processor instance therefore
      // serves every client at once.
      processorRegistry = createProcessorRegistry();

      log.info("started, ping interval["+pingInterval + "ms], max inactivity interval[" + maxInactivityMs+"ms]");
   }

   /**
    * Runs from run's finally block, so sockets are closed after a normal stop and after a failure
    * in setUp or doRun alike. Closing does not remove the sockets from the set.
    */
   private void tearDown() {
      for (SpoolerWebSocket socket : getSockets()) {
         socket.close();
      }
      log.info("stopped");
   }

   /**
    * The anonymous controller exposes stopMe to the sleep call, so a stop request can be seen
    * while the thread waits and not only at the top of the loop.
    */
   private void doRun() throws Exception {
      final InterruptController interruptController = new InterruptController() {
         @Override
         public boolean isInterrupted() {
            return stopMe;
         }
      };

      while (!stopMe) {
         // Iterates the snapshot returned by getSockets without holding the lock. A socket added
         // meanwhile is first served on the next pass, and one removed meanwhile is still served
         // this pass.
         for (SpoolerWebSocket socket : getSockets()) {
            // For each socket, periodic updates run before the ping, and both run before the
            // expiry sweep below.
            socket.performPeriodicUpdates();
            socket.sendPing();
         }
         removeDeadSockets();
         // Passes pingInterval divided by 100 and the count 100, along with the controller; with
         // the default 5000 ms the first argument is 50. Integer division makes the first argument
         // 0 for any interval below 100 ms.
         XOMSUtil.sleep(pingInterval / 100, 100, interruptController);
      }
   }

   /**
    * Catches Throwable so no failure escapes the thread; it is logged with its stack trace, and
    * tearDown runs in every case.
    */
   public void run() {
      try {
         setUp();
         doRun();
      } 
      catch (Throwable t) {
         log.error(t.getMessage(), t);
      } 
      finally {
         tearDown();
      }
   }

   /**
    * Synchronized access.
    * <p/>
    * See {@link #sockets}.
    */
   public void addSocket(SpoolerWebSocket aSocket) {
      synchronized (this) {
         if (null == thread) {
            throw new RuntimeException("not started -> can't accept sockets");
         }

         if (stopMe) {
            throw new RuntimeException(
               "already stopped -> can't accept sockets");
         }

         // The copy is what lets readers iterate the previous set without locking; changing
         // sockets in place would break iterators that are already in use.
         final Set<SpoolerWebSocket> updated = new HashSet<>(sockets);
         updated.add(aSocket);
         sockets = updated;
      }
   }

   /**
    * Synchronized access.
    * <p/>
    * See {@link #sockets}.
    */
   public void removeSocket(SpoolerWebSocket aSocket) {
      synchronized(this){
         final Set<SpoolerWebSocket> updated = new HashSet<>(sockets);
         updated.remove(aSocket);
         sockets = updated;
      }
   }

   /**
    * Takes one nanoTime reading for the whole sweep, so every socket is measured against the same
    * instant. Removing inside the loop is allowed because removeSocket replaces the field and
    * leaves the set being iterated untouched.
    */
   private void removeDeadSockets() {
      final long currentTimeNanos = System.nanoTime();
      for (SpoolerWebSocket next : getSockets()) {
         // Each socket decides expiry from the current time and the nanosecond limit; with the
         // default settings that limit is 30,000,000,000 ns, i.e. 30 s.
         if (next.isExpired(currentTimeNanos, maxInactivityInterval)) {
            log.info("client["+next.toString()+"] is expired -> closing, max inactivity interval: " + (maxInactivityInterval / 1000000l) + "ms");
            // The socket is closed first, and whatever close returns is passed to removeSocket, so
            // it leaves the set before the next pass.
            removeSocket(next.close());
         }
      }
   }

   /**
    * Synchronized access.
    * <p/>
    * See {@link #sockets}.
    */
   private Set<SpoolerWebSocket> getSockets() {
      synchronized (this) {
         return sockets;
      }
   }

   /**
    * Does not check whether the daemon has started; a socket created before setUp has run receives
    * a null registry and a null Gson.
    */
   @Override
   public Object createWebSocket(ServletUpgradeRequest aRequest,
                                 ServletUpgradeResponse aResponse) {
      return new SpoolerWebSocket(this, processorRegistry, gson, spoolerSessionId);
   }
   

   /**
    * Sends to the sockets in the set as read at call time; a socket added after that read does not
    * get this message. It runs on the caller's thread, not the daemon's.
    */
   public void broadcast(RemoteMessage aMessage) {
      for (SpoolerWebSocket socket : getSockets()) {
         socket.reply(aMessage);
      }
   }
   
   /**
    * Maps each message name to the processor that handles it. Supporting a new message type needs
    * both a processor class and an entry here, and the name must be the one clients send.
    */
   private RemoteMessageProcessorRegistry createProcessorRegistry() {
      final RemoteMessageProcessorRegistry registry = new RemoteMessageProcessorRegistry();
      // Processors are created once here and reused for every message with that name from every
      // socket.
      registry.addProcessor("echo", new EchoProcessor());
      registry.addProcessor("enumeratePrinters", new EnumeratePrintersProcessor());
      registry.addProcessor("enumeratePrinterDriverDescriptors", new EnumeratePrinterDriverDescriptorsProcessor());
      registry.addProcessor("redirectPrinter", new RedirectPrinterProcessor());
      registry.addProcessor("togglePrinterRedirection", new TogglePrinterRedirectionProcessor());
      registry.addProcessor("togglePrinterPause", new TogglePrinterPauseProcessor());
      registry.addProcessor("setPrintersPause", new SetPrintersPauseProcessor());
      registry.addProcessor("createPrinter", new CreatePrinterProcessor());
      registry.addProcessor("deletePrinter", new DeletePrinterProcessor());
      registry.addProcessor("deleteAllPrinters", new DeleteAllPrintersProcessor());
      registry.addProcessor("updatePrinter", new UpdatePrinterProcessor());
      registry.addProcessor("getPrintersExportURL", new GetExportPrintersUrlProcessor());
      registry.addProcessor("getPrintersImportURL", new GetImportPrintersUrlProcessor());
      registry.addProcessor("abortJobs", new AbortJobsProcessor());
      registry.addProcessor("deleteJobs", new DeleteJobsProcessor());
      registry.addProcessor("deleteAllJobs", new DeleteAllJobsProcessor());
      registry.addProcessor("openPrinterQueue", new OpenPrinterQueueProcessor());
      registry.addProcessor("closePrinterQueue", new ClosePrinterQueueProcessor());
      registry.addProcessor("updatePrinterStatus", new UpdatePrinterStatusProcessor());
      registry.addProcessor("getPrinterInfo", new GetPrinterInfoProcessor());
      registry.addProcessor("getJobsTableDescriptor", new GetJobsTableDescriptorProcessor());
      registry.addProcessor("setJobsTableDescriptor", new SetJobsTableDescriptorProcessor());
      registry.addProcessor("movePrinterQueueJob", new MovePrinterQueueJobProcessor());
      registry.addProcessor("getJobPrintData", new GetJobPrintDataProcessor());
      registry.addProcessor("redirectJobs", new RedirectJobsProcessor());
      registry.addProcessor("reprintJobs", new ReprintJobsProcessor());
      registry.addProcessor("findJob", new FindJobProcessor());
      registry.addProcessor("getJobsPreviewURLs", new GetPreviewJobsUrlsProcessor());
      registry.addProcessor("getJobsExportURL", new GetExportJobsUrlProcessor());
      registry.addProcessor("getJobsProperties", new GetJobsPropertiesProcessor());
      registry.addProcessor("setJobsMarker", new SetJobsMarkerVariableProcessor());
      registry.addProcessor("initNavigationScope", new InitNavigationScopeProcessor());
      // The name a client sends need not match the processor class: "goToPage" is handled by
      // SetNavigationPageProcessor.
      registry.addProcessor("goToPage", new SetNavigationPageProcessor());
      registry.addProcessor("setFollowLastPage", new SetFollowLastPageProcessor());
      registry.addProcessor("setJobFilter", new SetJobFilterProcessor());
      registry.addProcessor("enumerateJobFilters", new EnumerateJobFiltersProcessor());
      registry.addProcessor("createJobFilter", new CreateJobFilterProcessor());
      registry.addProcessor("deleteJobFilter", new DeleteJobFilterProcessor());
      registry.addProcessor("updateJobFilter", new UpdateJobFilterProcessor());
      registry.addProcessor("tumblingToAbsoluteTimeFilter", new TumblingToAbsoluteTimeFilterProcessor());
      registry.addProcessor("enumerateEvents", new EnumerateEventsProcessor());
      registry.addProcessor("createEvent", new CreateEventProcessor());
      registry.addProcessor("deleteEvent", new DeleteEventProcessor());
      registry.addProcessor("updateEvent", new UpdateEventProcessor());
      registry.addProcessor("enumeratePrograms", new EnumerateProgramsProcessor());
      registry.addProcessor("createProgram", new CreateProgramProcessor());
      registry.addProcessor("deleteProgram", new DeleteProgramProcessor());
      registry.addProcessor("updateProgram", new UpdateProgramProcessor());
      registry.addProcessor("getInputTasksNames", new GetInputTasksNamesProcessor());
      registry.addProcessor("setInputTasksNames", new SetInputTasksNamesProcessor());
      registry.addProcessor("enumerateTasks", new EnumerateTasksProcessor());
      registry.addProcessor("getTask", new GetTaskProcessor());
      registry.addProcessor("createTask", new CreateTaskProcessor());
      registry.addProcessor("updateTask", new UpdateTaskProcessor());
      registry.addProcessor("deleteTask", new DeleteTaskProcessor());
      registry.addProcessor("updateInputs", new UpdateInputsProcessor());
      registry.addProcessor("getInputs", new GetInputsProcessor());
      registry.addProcessor("getSpoolDirectories", new GetSpoolDirectoriesProcessor());
      registry.addProcessor("updateSpoolDirectories", new UpdateSpoolDirectoriesProcessor());
      registry.addProcessor("getSAPStatus", new GetSAPStatusProcessor());
      registry.addProcessor("restartSAP", new RestartSAPProcessor());
      registry.addProcessor("getUserInfo", new GetUserInfoProcessor());
      registry.addProcessor("updateUserInfo", new UpdateUserInfoProcessor());
      registry.addProcessor("getWindowTitleParams", new GetWindowTitleParamsProcessor());
      registry.addProcessor("setWindowTitleParams", new SetWindowTitleParamsProcessor());
      registry.addProcessor("getColorAccentParams", new GetColorAccentParamsProcessor());
      registry.addProcessor("setColorAccentParams", new SetColorAccentParamsProcessor());
      registry.addProcessor("getCustomPrinterFilter", new GetCustomPrinterFilterProcessor());
      registry.addProcessor("setCustomPrinterFilter", new SetCustomPrinterFilterProcessor());
      registry.addProcessor("getCustomJobFilterID", new GetCustomJobFilterIDProcessor());
      registry.addProcessor("setCustomJobFilterID", new SetCustomJobFilterIDProcessor());
      registry.addProcessor("getColorAccentParams", new GetColorAccentParamsProcessor());
      registry.addProcessor("setColorAccentParams", new SetColorAccentParamsProcessor());
      // Login, logout and password changes go through the same registry and the same dispatch as
      // all other messages.
      registry.addProcessor("login", new LoginProcessor());
      registry.addProcessor("logout", new LogoutProcessor());
      registry.addProcessor("changeUserPassword", new ChangeUserPasswordProcessor());
      registry.addProcessor("changeAdminPassword", new ChangeAdminPasswordProcessor());
      registry.addProcessor("unlockClientSettings", new UnlockClientSettingsProcessor());
      registry.addProcessor("getServerDebugDataURL", new GetServerDebugDataUrlProcessor());
      
      // Handles any incoming name that has no entry above, so a message is still processed even
      // when its name was never registered.
      registry.setUnknownMessageProcessor(new UnknownMessageProcessor());
      
      return registry;
   }
}
