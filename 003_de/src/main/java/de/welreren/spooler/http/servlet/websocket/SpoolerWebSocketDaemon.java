/*
 * Accepts WebSocket upgrade requests from Jetty, builds one SpoolerWebSocket per accepted request
 * and keeps it in a shared map under a generated id, while a background daemon thread drives those
 * sockets until stopped. start() must run first: it reads the ping and inactivity settings, builds
 * one Gson instance and one message-processor registry, and then starts the thread; every socket
 * created later receives these same two objects through a lazily built static factory. On each
 * pass the thread asks every socket for its periodic updates, closes and drops sockets that have
 * been idle too long, and sleeps. stop() only raises a flag; the thread notices it, leaves the
 * loop and closes and clears all sockets on its way out. broadcast() sends one message to every
 * socket currently in the map.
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
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.Task;
import com.lh.spooler.TaskItem;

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
import de.welreren.spooler.remote.json.JobScheduleAdapter;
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
import de.welreren.spooler.remote.processor.jobscheduler.GetJobSchedulesProcessor;
import de.welreren.spooler.remote.processor.jobscheduler.SetJobSchedulesProcessor;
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
import de.welreren.spooler.service.jobscheduler.JobSchedule;
import de.welreren.spooler.ws.security.OMSSpoolerAuthenticationService;
import de.welreren.spooler.ws.security.OMSSpoolerSessionTokenService;
import de.welreren.util.SleepUtil;

import java.time.LocalDate;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.springframework.context.ApplicationContext;

/**
 * A daemon thread that handles client communication and life cycle.
 * 
 */
public class SpoolerWebSocketDaemon implements WebSocketCreator, Runnable {
    
    /**
     * Named logger shared by all instances, so start, stop, expiry and rejected-connection
     * messages from every daemon go to one log category.
     */
    private static final Logger log = Logger.getLogger("spooler.http.websocket-daemon");

    /**
     * Used when the configuration has no ping-interval entry; it sets the pause between two passes
     * of the main loop.
     */
    private static final int DEFAULT_PING_INTERVAL = 5000;          // ms
    /**
     * Used when the configuration has no max-inactivity entry; setUp converts it to nanoseconds
     * before any comparison.
     */
    private static final int DEFAULT_MAX_INACTIVITY_INTERVAL = 30000;   // ms

    /**
     * Factor between milliseconds and nanoseconds, used to convert the inactivity limit for
     * comparison with System.nanoTime() and to convert it back for logging.
     */
    private static final long MS_TO_NANOS = 1000000;

    /**
     * Static and built at most once by getWebSocketFactory, so every daemon instance in the
     * process shares the same factory after the first socket is created.
     */
    private static SpoolerWebSocketFactory webSocketFactory;
    
    /**
     * Live sockets keyed by the id made in createWebSocket; Jetty threads add entries while the
     * daemon thread updates and removes them, and close-and-remove passes also lock on this map so
     * they don't interleave.
     */
    private final ConcurrentHashMap<String, SpoolerWebSocket> sockets;
    
    private Thread thread;
    /**
     * Starts as true so createWebSocket refuses requests until start() has cleared it; once stop()
     * sets it again, the loop ends and new requests are refused.
     */
    private boolean stopMe = true;
    /**
     * In milliseconds, as read from configuration.
     */
    private int pingInterval;
    /**
     * Held in nanoseconds, the unit of System.nanoTime(), which removeDeadSockets passes to each
     * socket's expiry check.
     */
    private long maxInactivityInterval; 
    private RemoteMessageProcessorRegistry processorRegistry;
    private Gson gson;
    
    /**
     * Create a new instance which is not started.
     * 
     * @see #start()
     */
    public SpoolerWebSocketDaemon() {
        // Only the map is made here; configuration, Gson and the processor registry stay null
        // until start() calls setUp.
        sockets = new ConcurrentHashMap<String, SpoolerWebSocket>();
    }
    
    /**
     * Start the daemon.
     * 
     * @exception Exception When the instance is running
     */
    synchronized public void start() throws Exception {
        // The thread field is never cleared, not even by stop(), so a second call to start() on
        // the same instance always throws.
        if(thread != null) {
            throw new Exception("already started");
        }
        thread = new Thread(this);
        // The hash code only makes the thread name unique enough to tell daemon threads apart in
        // logs.
        thread.setName("web-socket-daemon@" + thread.hashCode());
        // A daemon thread does not keep the JVM alive, so the process can exit even if stop() is
        // never called.
        thread.setDaemon(true);
        // Cleared before the thread starts so the loop's first check of the flag lets it run.
        stopMe = false;
        // setUp runs here, before the thread starts, so configuration, Gson and the processor
        // registry are built before start() returns and before any socket is created.
        setUp();
        thread.start();
    }
    
    /**
     * Stop the daemon.
     */
    synchronized public void stop() {
        // Note that this call should not throw any exception because we need to call it on shutdown.
        if(thread == null) {
            // Returning quietly instead of throwing keeps shutdown paths that call stop()
            // unconditionally working even if start() never ran.
            log.warn("ignoring stop call -> not running");
            return;
        }
        // Only the flag changes here; the method returns without waiting, and the sockets are
        // closed later on the daemon thread once the loop sees the flag and run() reaches
        // tearDown.
        stopMe = true;
    }
    
    /**
     * Initialize this instance. 
     */
    private void setUp() {
        // Config.getIntProperty falls back to the default when the key is absent, giving 5000 ms
        // between loop passes.
        pingInterval = Config.getIntProperty( "spooler.http-service.sockets.ping-interval",  DEFAULT_PING_INTERVAL );
        int maxInactivityMs = Config.getIntProperty( "spooler.http-service.sockets.max-inactivity-interval", DEFAULT_MAX_INACTIVITY_INTERVAL );
        // The multiplication is done in long because MS_TO_NANOS is long; with the default 30000
        // ms this gives 30,000,000,000 ns, which would not fit in an int.
        maxInactivityInterval = maxInactivityMs * MS_TO_NANOS;
        
        // One Gson instance serves every socket; pretty printing makes output multi-line,
        // disableHtmlEscaping keeps characters such as < > & literal instead of writing them as
        // unicode escapes, and each registerTypeHierarchyAdapter also covers subclasses of the
        // named type, so subtypes of these domain classes use the custom adapter.
        gson = 
            new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .registerTypeHierarchyAdapter(RemoteMessage.class, new RemoteMessageAdapter())
            .registerTypeAdapterFactory(new IntegerAwareTypeAdapterFactory())
            .registerTypeHierarchyAdapter(EventCause.class, new EventCauseAdapter())
            .registerTypeHierarchyAdapter(LocalDate.class, new LocalDateAdapter())
            .registerTypeHierarchyAdapter( PrinterLocator.class, new PrinterLocatorAdapter() )
            .registerTypeHierarchyAdapter( AbstractPrinterDriverDescriptor.class, new PrinterDriverDescriptorAdapter() )
            .registerTypeHierarchyAdapter( PrinterDescriptor.class, new PrinterDescriptorAdapter() )
            .registerTypeHierarchyAdapter( PrintersImportInfo.class, new PrintersImportInfoAdapter() )
            .registerTypeHierarchyAdapter( JobLocator.class, new JobLocatorAdapter() )
            .registerTypeHierarchyAdapter( ClientFilter.class, new ClientFilterAdapter() )
            .registerTypeHierarchyAdapter(OperationList.class, new OperationListAdapter() )
            .registerTypeHierarchyAdapter(RecFunction.class, new RecFunctionAdapter() )
            .registerTypeHierarchyAdapter( PFEvent.class, new PFEventAdapter() )
            .registerTypeHierarchyAdapter( JobSchedule.class, new JobScheduleAdapter() )
            .registerTypeHierarchyAdapter( Program.class, new ProgramAdapter() )
            .registerTypeHierarchyAdapter( Task.class, new TaskAdapter() )
            .registerTypeHierarchyAdapter( TaskItem.class, new TaskItemAdapter() )
            .registerTypeHierarchyAdapter( ConfigInputsData.class, new ConfigInputsDataAdapter() )
            .create();
            
        // Built once here and shared by every socket created afterwards, so processors must not
        // keep per-client state in their own fields.
        processorRegistry = createProcessorRegistry();
        // The inactivity limit is logged in milliseconds, the value before conversion, so it
        // matches the configured number.
        log.info("started, ping interval[" + pingInterval + "ms], max inactivity interval[" + maxInactivityMs +"ms]");
    }

    /**
     * Tear down this instance. 
     */
    private void tearDown() {
        // Locking the map keeps this close-and-clear from interleaving with a removeDeadSockets
        // pass, which locks the same object.
        synchronized(sockets) {
            // A parallelism threshold of Long.MAX_VALUE makes ConcurrentHashMap run the action
            // sequentially on the calling thread, so sockets are closed one after another on the
            // daemon thread.
            sockets.forEachValue(Long.MAX_VALUE, (SpoolerWebSocket sock) -> sock.close() );
            // Clearing after closing leaves no socket in the map, so broadcast() after shutdown
            // reaches nobody.
            sockets.clear();
        }
        log.info("stopped");
    }
    
    /**
     * Main loop: periodic socket updates and removal of expired sockets until stopped. 
     */
    private void doRun() {
        // Each pass runs in a fixed order: periodic updates, then expiry, then a sleep, so a
        // socket that expires still gets its update in the same pass before being closed.
        while(!stopMe) {
            // Sequential on the daemon thread for the same reason as in tearDown; a socket that
            // throws here ends the loop, and run() then tears everything down.
            sockets.forEachValue(Long.MAX_VALUE, (SpoolerWebSocket sock) -> sock.performPeriodicUpdates() );
            // With the default ping interval this check runs roughly every five seconds, so a
            // socket may stay open up to about one interval past its inactivity limit.
            removeDeadSockets();
            
            // sleep in fractions of pingInterval, so that a stop() call doesn't have to wait too long.
            SleepUtil.sleep(pingInterval / 100, 100, () -> stopMe);
        }
    }
        
    /**
     * Run this instance.
     */
    @Override
    public void run() {
        try {
            // Runs on the daemon thread; it returns normally only after stop() has set the flag.
            doRun();
        } catch(Throwable t) {
            // Catching Throwable also covers Errors, so even those are logged before teardown.
            log.error( t.getMessage(), t);
        } finally {
            // tearDown runs even when the loop throws, so open sockets are closed and the
            // map is emptied in every case.
            tearDown();
        }
    }
    
    /**
     * Close and remove sockets that have been inactive longer than the max inactivity interval.
     */
    private void removeDeadSockets() {
        // One timestamp is taken for the whole pass, so every socket is judged against the same
        // moment.
        long currentTimeNanos = System.nanoTime();
        
        // The values view is backed by the map, so removing through this iterator deletes the
        // entry from the map itself.
        Iterator<SpoolerWebSocket> iterator = sockets.values().iterator();
        synchronized(sockets) {
            while(iterator.hasNext()) {
                SpoolerWebSocket webSocket= iterator.next();
                // Both arguments are in nanoseconds; with the defaults the limit passed is
                // 30,000,000,000.
                if(webSocket.isExpired(currentTimeNanos, maxInactivityInterval)) {
                    // Dividing by MS_TO_NANOS turns the limit back into milliseconds for the log,
                    // e.g. 30000ms with the default.
                    log.info("client[" + webSocket.toString() + "] is expired -> closing, max inactivity interval: " + maxInactivityInterval / MS_TO_NANOS + "ms");
                    // The socket is closed before it leaves the map, so a concurrent broadcast may
                    // still call reply on a socket that is already closed.
                    webSocket.close();
                    iterator.remove();
                }
            }
        }
    }
    
    /**
     * Create a new connection wrapper representing a potential new socket. 
     * This method is invoked by Jetty to check if a new socket request should be accepted and to obtain an implementation of the SpoolerWebSocket.
     * The created instance is put into our socket map before it is returned to Jetty, which then wires it with a physical socket.
     * 
     * @param request An upgrade request with several properties like the remote IP address etc.
     * @param response The response to be sent to the client.
     * @return A WebSocket instance to be used by Jetty to handle the socket communication, or null if the spooler is not running.
     * @exception IllegalStateException When the daemon hasn't been started or is being shut down.
     */
    @Override
    public Object createWebSocket( ServletUpgradeRequest request, ServletUpgradeResponse response ) {
        // A null thread means start() was never called, so setUp has not built the Gson or the
        // registry that every new socket needs.
        if(thread == null) {
            throw new IllegalStateException("not started -> can't create sockets");
        }
        // Checked after the thread test, so once stop() has run, requests are refused even while
        // the daemon thread is still finishing its last pass.
        if(stopMe) {
            throw new IllegalStateException("already stopped -> can't create sockets");
        }
        
        // Returning null rather than throwing declines this one request; Jetty then does not
        // upgrade the connection, and the daemon stays usable for later requests.
        if(Spooler.getSpoolerInstance().getStatus() != Spooler.SpoolerStatus.STARTED) {
            // the spooler is not running -> we can't satisfy the request
            log.warn("spooler is not running, ignoring connection request");
            return null;
        }
        
        // The last twelve characters of a random UUID, a dash and the request's hash code; the
        // hash may be negative, giving two dashes, for example a pattern like xxxxxxxxxxxx--123.
        String uid = String.format(
            "%s-%d", 
            UUID.randomUUID().toString().substring(24),
            request.hashCode());

        // Every socket receives the same registry and Gson built in setUp; the factory is created
        // on the first call and reused afterwards.
        SpoolerWebSocket webSocket = getWebSocketFactory().createWebSocket(processorRegistry, gson);
        // The socket is in the map and sees periodic updates, expiry checks and broadcasts from
        // this point on, even before Jetty has connected it.
        sockets.put(uid, webSocket);
        // Hands the socket a reference back to this daemon.
        webSocket.setDaemon(this);
        return webSocket;
    }

    /**
     * Sends the message to every socket in the map at the moment of iteration; ConcurrentHashMap's
     * view tolerates concurrent adds and removals, and no lock is taken, so a socket added during
     * the loop may or may not receive it.
     */
    public void broadcast(RemoteMessage aMessage) {
        for (SpoolerWebSocket socket : sockets.values()) {
            // An exception thrown by one socket's reply leaves the loop, and later sockets do not
            // receive the message.
            socket.reply(aMessage);
        }
    }
    
    /**
     * Get the web-socket factory, i.e. an instance which creates and properly initializes individual web-socket instances.
     * The default implementation returns a DefaultSpoolerWebSocketFactory but the code can be changed to return other factories.
     * Note that any custom factory must be able to create web-sockets that are compatible with the framework (see code below).
     * 
     * @return A web-socket factory.
     */
    @Nonnull
    private static SpoolerWebSocketFactory getWebSocketFactory() {
        // Built on first use rather than at class load, because it needs the spooler instance and
        // its Spring context to exist.
        if(webSocketFactory == null) {
            // create a default web-socket factory. This code can be changed to return another one for customization. The
            // factory class must implement the interface that is defined by the framework and be compatible with the web-socket integration infrastructure.
            
            // We fetch instances from the spooler and the spring application context
            SpoolerInt spooler = Spooler.getSpoolerInstance();
            // The two services are looked up by bean name and cast; a bean of another type under
            // either name raises ClassCastException here, inside createWebSocket.
            ApplicationContext ctx = spooler.getApplicationContext();
            webSocketFactory = 
                new DefaultSpoolerWebSocketFactory(
                    spooler.getPrinterManager(),
                    (OMSSpoolerSessionTokenService)ctx.getBean("sessionTokenService"),
                    (OMSSpoolerAuthenticationService)ctx.getBean("authenticationService"),
                    spooler.getJobSchedulingService(),
                    spooler.getServerName());
        }
        // The cached factory is returned on every later call, so configuration changes to the
        // spooler's services after the first socket do not reach the factory.
        return webSocketFactory;
    }

    private RemoteMessageProcessorRegistry createProcessorRegistry() {
        // Each entry below binds a message name string to a processor instance, and the string,
        // not the class name, is the key, for example "goToPage" is served by
        // SetNavigationPageProcessor and "setJobsMarker" by SetJobsMarkerVariableProcessor.
        RemoteMessageProcessorRegistry registry = new RemoteMessageProcessorRegistry();
        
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

        registry.addProcessor("getJobSchedules", new GetJobSchedulesProcessor());
        registry.addProcessor("setJobSchedules", new SetJobSchedulesProcessor());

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

        registry.addProcessor("login", new LoginProcessor());
        registry.addProcessor("logout", new LogoutProcessor());
        registry.addProcessor("changeUserPassword", new ChangeUserPasswordProcessor());
        registry.addProcessor("changeAdminPassword", new ChangeAdminPasswordProcessor());
        registry.addProcessor("unlockClientSettings", new UnlockClientSettingsProcessor());
        registry.addProcessor("getServerDebugDataURL", new GetServerDebugDataUrlProcessor());

        // Installed after all named entries, as a separate processor rather than under a name key.
        registry.setUnknownMessageProcessor(new UnknownMessageProcessor());
        // The registry is complete when returned; setUp stores it and every socket created
        // afterwards reuses it.
        return registry;
    }
}
