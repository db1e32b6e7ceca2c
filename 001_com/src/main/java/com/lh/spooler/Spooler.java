/*
 * Boots, runs and stops a print spooler server. main handles the version, remote-shutdown and help
 * switches, redirects the standard streams and initializes Config. It then creates a Spooler,
 * whose init stores the arguments and registers it as the shared instance, and calls start. start
 * brings components up in a fixed order and hands job execution to a separate thread. Each
 * component is kept in a field so getters can pass it to listeners, processors and commands.
 * Startup results go into an answer file through writeSpooler_ans. stop shuts the components down
 * behind null checks, so a partly started instance can be stopped too.
 */
package com.lh.spooler;

import com.lh.printerstatus.PrinterStatus;
import com.lh.spooler.cluster.AbstractReporter;
import com.lh.spooler.cluster.ReporterFactory;
import com.lh.spooler.execution.ProgramDaemon;
import com.lh.spooler.input.dirscan.DirScanDaemon;
import com.lh.spooler.printer2.ipp.IPPPrinterStateService;
import com.lh.spooler.printer2.ipp.IPPPrinterStateServiceImpl;
import com.lh.spooler.session.Connection;
import com.lh.spooler.workflow.AbstractJobHandler;
import com.lh.spooler.workflow.JobHandlerFactory;
import com.lh.spooler.workflow.event.InfoJobQueueProcessingService;
import com.lh.spooler.workflow.event.InfoJobQueueProcessingServiceImpl;
import com.lh.spooler.workflow.event.SystemJobEventListener;
import com.lh.util.Files;
import com.lh.util.Streams;
import com.lh.xom.XOMSThreadPoolConfig;
import com.welreren.oms.invoker.service.security.HmacSignatureService;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import de.welreren.spooler.bcxom.BCXOMJobNotificationService;
import de.welreren.spooler.command.GetServerDebugData_CMD;
import de.welreren.spooler.dao.DAORegistry;
import de.welreren.spooler.datatype.DataTypeParserFactory;
import de.welreren.spooler.eoms.EOMSPrinterService;
import de.welreren.spooler.eoms.EOMSProcessService;
import de.welreren.spooler.eoms.EOMSProgramService;
import de.welreren.spooler.eoms.EOMSRegistry;
import de.welreren.spooler.http.AbstractHTTPService;
import de.welreren.spooler.http.HTTPAppDescriptor;
import de.welreren.spooler.http.HTTPService;
import de.welreren.spooler.http.HTTPServiceFactory;
import de.welreren.spooler.http.JobDataProviderInt;
import de.welreren.spooler.http.JobVariableProviderInt;
import de.welreren.spooler.input.lpd.LPDStarter;
import de.welreren.spooler.job.command.AbortJobs_CMD;
import de.welreren.spooler.job.command.DeleteAllJobs_CMD;
import de.welreren.spooler.job.command.DeleteJobs_CMD;
import de.welreren.spooler.job.command.ExportJobs_CMD;
import de.welreren.spooler.job.command.GetPreviewJobsURL_CMD;
import de.welreren.spooler.job.command.MoveJobInQueue_CMD;
import de.welreren.spooler.job.command.RedirectJobs_CMD;
import de.welreren.spooler.job.command.RepeatJobs_CMD;
import de.welreren.spooler.job.command.SetJobsMarkerVariable_CMD;
import de.welreren.spooler.job.log.JobLogService;
import de.welreren.spooler.monitor.MonitorWriter;
import de.welreren.spooler.monitor.MonitoringService;
import de.welreren.spooler.monitor.PerfomanceMonitorWriter;
import de.welreren.spooler.monitor.writer.CSVLogValuesWriter;
import de.welreren.spooler.monitor.writer.InfluxDBLogValuesWriter;
import de.welreren.spooler.monitor.writer.InfluxDBRemoteValuesWriter;
import de.welreren.spooler.oms2oms.OMS2OMSMessageDispatcher;
import de.welreren.spooler.oms2oms.OMS2OMSMessageTransporterInt;
import de.welreren.spooler.oms2oms.OMS2OMSService;
import de.welreren.spooler.oms2oms.OMS2OMSServiceStub;
import de.welreren.spooler.oms2oms.command.CreateNewJob_CMD;
import de.welreren.spooler.oms2oms.command.DestinationJobDeleted_MSG;
import de.welreren.spooler.oms2oms.command.DestinationJobStateUpdated_MSG;
import de.welreren.spooler.oms2oms.command.DestinationJobUnknown_MSG;
import de.welreren.spooler.oms2oms.command.GetDestinationJobStatus_CMD;
import de.welreren.spooler.oms2oms.command.GetPrinterInfo_CMD;
import de.welreren.spooler.oms2oms.command.SetPrinterInfo_CMD;
import de.welreren.spooler.oms2oms.command.SourceJobDeleted_MSG;
import de.welreren.spooler.oms2oms.command.SourceJobStateUpdated_MSG;
import de.welreren.spooler.oms2oms.command.processor.CreateNewJob_CMD_Processor;
import de.welreren.spooler.oms2oms.command.processor.DestinationJobDeleted_MSG_Processor;
import de.welreren.spooler.oms2oms.command.processor.DestinationJobStateUpdated_MSG_Processor;
import de.welreren.spooler.oms2oms.command.processor.DestinationJobUnknown_MSG_Processor;
import de.welreren.spooler.oms2oms.command.processor.GetDestinationJobStatus_CMD_Processor;
import de.welreren.spooler.oms2oms.command.processor.GetPrinterInfo_CMD_Processor;
import de.welreren.spooler.oms2oms.command.processor.SetPrinterInfo_CMD_Processor;
import de.welreren.spooler.oms2oms.command.processor.SourceJobDeleted_MSG_Processor;
import de.welreren.spooler.oms2oms.command.processor.SourceJobStateUpdated_MSG_Processor;
import de.welreren.spooler.oms2oms.http.HTTPOMS2OMSMessageReceiver;
import de.welreren.spooler.oms2oms.http.HTTPOMS2OMSMessageTransporter;
import de.welreren.spooler.oms2oms.http.HTTPOMS2OMSReceiverDescriptor;
import de.welreren.spooler.oms2oms.migration.version_3_5.ImportCore_3_4;
import de.welreren.spooler.oms2oms.migration.version_3_5.ImportOMS2OMS_3_4;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterManagerImpl;
import de.welreren.spooler.printer.PrinterManagerListenerAdapter;
import de.welreren.spooler.printer.PrinterManagerListenerInt;
import de.welreren.spooler.printer.command.CreatePrinter_CMD;
import de.welreren.spooler.printer.command.DeleteAllPrinters_CMD;
import de.welreren.spooler.printer.command.DeletePrinter_CMD;
import de.welreren.spooler.printer.command.ExportPrinters_CMD;
import de.welreren.spooler.printer.command.ImportPrinters_CMD;
import de.welreren.spooler.printer.command.RedirectPrinter_CMD;
import de.welreren.spooler.printer.command.SetPrinterPaused_CMD;
import de.welreren.spooler.printer.command.SetPrinterRedirected_CMD;
import de.welreren.spooler.printer.command.UpdatePrinterQueueState_CMD;
import de.welreren.spooler.printer.command.UpdatePrinter_CMD;
import de.welreren.spooler.security.BanService;
import de.welreren.spooler.security.BanServiceImpl;
import de.welreren.spooler.security.BanServiceStub;
import de.welreren.spooler.security.CredentialsService;
import de.welreren.spooler.security.LdapCredentialsService;
import de.welreren.spooler.security.LocalCredentialsService;
import de.welreren.spooler.security.SecurityService;
import de.welreren.spooler.security.TokenService;
import de.welreren.spooler.service.input.SpoolJobProducerFactory;
import de.welreren.spooler.service.jobscheduler.DefaultJobSchedulingService;
import de.welreren.spooler.service.jobscheduler.JobSchedulingService;
import de.welreren.spooler.user.LdapService;
import de.welreren.spooler.user.UserService;
import de.welreren.spooler.user.UserServiceSynchronizer;
import de.welreren.spooler.user.UserServiceSynchronizerFactory;
import de.welreren.spooler.user.UsersExporter;
import de.welreren.spooler.user.UsersExporterProvider;
import de.welreren.spooler.ws.search.SearchService;
import de.welreren.spooler.ws.system.SystemService;
import de.welreren.ssl.SSLEnvironmentBooter;
import de.welreren.util.LoggingOutputStream;
import de.welreren.util.LogsArchiver;
import de.welreren.util.RuntimeInfoQuery;
import de.welreren.util.ThreadNameUtil;
import de.welreren.util.invocation.InvocationQueue;
import de.welreren.util.invocation.InvocationQueueInt;
import de.welreren.util.printer.migration.version_3_4.ImportPrinters_3_2;
import de.welreren.util.user.migration.version_3_4.MigrateUsers_3_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;

/**
 * Most getters just return a field. Before the matching start step has run, or after stop has
 * cleared it, they return null. Many components receive this instance and reach each other through
 * these getters.
 */
public class Spooler implements SpoolerInt {
    /**
     * Public and static so that anonymous inner classes and the static main log to the same
     * "spooler" logger.
     */
    public static Logger log = Logger.getLogger("spooler");

    private static final String SPOOLER_STARTED_MESSAGE="----- SPOOLER STARTED -----";
    private static final String SPOOLER_STOPPED_MESSAGE="----- SPOOLER STOPPED -----";

    private ClientDaemon clientDaemon;
    private DirScanDaemon dirScanDaemon;
    private String[] parameters;
    /**
     * Read from Config.ConfigDir when the object is constructed. main sets Config.ConfigDir from
     * -configdir before it constructs the Spooler, so that switch already shapes this default.
     */
    private String configdir = Config.ConfigDir;
    private String logdir = Config.SystemDir + "log" + File.separator;
    /**
     * Built from the default configdir at construction. A -configdir switch parsed later in
     * initSpoolerConfig changes configdir but not this name; only -configfile replaces it.
     */
    private String configFileName = configdir + "config.xml";
    private Config config;
    private Variables variables;
    private TaskHandlerDaemon taskHandler;
    private EventHandler eventHandler;
    private ProgramExecutor executor;
    private LPDStarter lpdStarter;
    private SAPCom sapComm;
    private String[] sapConfig;
    private String[] sapUserData;
    private PrinterStatus printerStatusDaemon;
    private String oldServerlang = "";
    /**
     * Results are written to answerfiletemp first and renamed to this name at the end of jbInit or
     * on a negative error code. A reader of spooler.ans therefore sees a finished result, not one
     * that is still being written.
     */
    private String answerfilename = logdir + "spooler.ans";
    private File answerfiletemp = new File(logdir + "spooler_ans.tmp");
    private InetAddress localAddress;
    private boolean dhcpOn = false;
    private boolean STDOn = false;
    /**
     * Set to STARTED at the end of start. shutdown moves it to STOPPING and then STOPPED; stop
     * itself does not change it.
     */
    private SpoolerStatus status = SpoolerStatus.STARTING;
    private InetAddress SAPAddress;
    /**
     * Static, so code without a reference to this object can reach it through getSpoolerInstance;
     * jbInit uses it to read the serial key.
     */
    private static SpoolerInt sharedSpooler;
    private AbstractJobHandler jobHandler;
    private InfoJobQueueProcessingService ijQueueProcessingService;
    private AbstractReporter failOverReporter;
    private DAORegistry daoRegistry;
    private PrinterManagerImpl printerManager;
    private IPPPrinterStateService ippPrinterStateService;
    private OMS2OMSService oms2omsService;
    private AbstractHTTPService httpService;
    private InvocationQueueInt invocationQueue;
    private Timer timer;
    private UserService userService;
    private SecurityService securityService;
    private SecureSignatureService signatureService;
    private TokenService tokenizer;
    private ClassPathXmlApplicationContext eomsProxyContext;
    private ClassPathXmlApplicationContext applicationContext;
    private ClassPathXmlApplicationContext ldapContext;
    private JobSchedulingService jobSchedulingService;
    /**
     * Filled by initMonitorWriters and run every minute by one timer task. stop closes each writer
     * silently and then clears the list.
     */
    private final List<de.welreren.spooler.monitor.writer.MonitorWriter> monitorWriters = new ArrayList<de.welreren.spooler.monitor.writer.MonitorWriter>();
    private static final String PROPERTY_INFLUX_API_VERSION = "spooler.monitor.influxdb-remote.api-version";

    /**
     * Keeps the caller's array itself; initSpoolerConfig later trims its entries in place, so the
     * caller's array changes too.
     */
    public void init(String[] args) {
        parameters = args;
        setSpoolerInstance(this);
    }
    /**
     * Turns printer-manager events into broadcasts to connected sessions. Each message key joins
     * the command class name and the printer locator with "@", so each printer gets its own key
     * per message kind.
     */
    private PrinterManagerListenerInt getPrinterManagerListener() {
        return new PrinterManagerListenerAdapter(){
            public void printerCreated(PrinterDescriptor aDescriptor) {
                Connection.broadcastMessage(CreatePrinter_CMD.class.getName() + "@" + aDescriptor.getPrinterLocator(),
                        new CreatePrinter_CMD(aDescriptor));
            }

            public void printerUpdated(PrinterDescriptor aDescriptor) {
                Connection.broadcastMessage(UpdatePrinter_CMD.class.getName() + "@" + aDescriptor.getPrinterLocator(),
                        new UpdatePrinter_CMD(aDescriptor));
            }

            public void printerDeleted(PrinterDescriptor aDescriptor) {
                Connection.broadcastMessage(DeletePrinter_CMD.class.getName() + "@" + aDescriptor.getPrinterLocator(),
                        new DeletePrinter_CMD(aDescriptor.getPrinterLocator()));
            }

            // Both job events send the printer's whole current queue size rather than a plus or
            // minus one, so receivers get an absolute count.
            public void jobAdded(PrinterDescriptor aDescriptor, JobLocator aJobLocator) {
                Connection.broadcastMessage(UpdatePrinterQueueState_CMD.class.getName() + "@" + aDescriptor.getPrinterLocator(),
                        new UpdatePrinterQueueState_CMD(aDescriptor.getPrinterLocator(), aDescriptor.getQueueSize()));
            }

            public void jobRemoved(PrinterDescriptor aDescriptor, JobLocator aJobLocator) {
                Connection.broadcastMessage(UpdatePrinterQueueState_CMD.class.getName() + "@" + aDescriptor.getPrinterLocator(),
                        new UpdatePrinterQueueState_CMD(aDescriptor.getPrinterLocator(), aDescriptor.getQueueSize()));
            }
        };
    }
    /**
     * Builds the main Spring context from a copy of the Config properties. Any of the three host
     * properties that is missing or equals "spooler" (case-insensitive) is replaced by the textual
     * local address, so the beans bind to the address found by initSpoolerConfig.
     * initSpoolerConfig must therefore have run first.
     */
    private void startOMSContext() throws Exception {
        Properties properties=new Properties();
        // Overrides are made on this copy, so Config's own property set is left unchanged.
        properties.putAll(Config.getProperties());

        String spoolerHost=getLocalAddress().getHostAddress();
        String host=properties.getProperty("spooler.http-service.host","spooler");
        if (host.equalsIgnoreCase("spooler")) {
            properties.setProperty("spooler.http-service.host", spoolerHost);
        }
        host=properties.getProperty("spooler.apollo-broker.host","spooler");
        if (host.equalsIgnoreCase("spooler")) {
            properties.setProperty("spooler.apollo-broker.host", spoolerHost);
        }
        host=properties.getProperty("spooler.apollo-worker.host","spooler");
        if (host.equalsIgnoreCase("spooler")) {
            properties.setProperty("spooler.apollo-worker.host", spoolerHost);
        }

        log.info("http-host: " + properties.getProperty("spooler.http-service.host"));
        log.info("http-port: " + properties.getProperty("spooler.http-service.port"));
        
        // This constructor refreshes the context at once. The placeholder configurer is applied to
        // the bean factory afterwards, with local override on so the copied Config values win over
        // oms.properties. The getBean calls that follow then look up or create the named beans.
        applicationContext=new ClassPathXmlApplicationContext(new String[]{
            "de/welreren/spooler/spring/oms.xml",
            "de/welreren/spooler/spring/security.xml",
            "de/welreren/spooler/spring/jms.xml",
            "de/welreren/spooler/ws/input/spring/inputservice.xml"
        });
        // Registers a JVM shutdown hook, so the context is closed at JVM exit even if
        // stopOMSContext is never reached.
        applicationContext.registerShutdownHook();
        PropertyPlaceholderConfigurer cfg=new PropertyPlaceholderConfigurer();
        cfg.setLocation(new ClassPathResource("de/welreren/spooler/spring/oms.properties"));
        cfg.setLocalOverride(true);
        cfg.setProperties(properties);
        cfg.postProcessBeanFactory(applicationContext.getBeanFactory());
        applicationContext.getBean("systemService");
        applicationContext.getBean("printerServiceUpdateDispatcher");
        applicationContext.getBean("jobServiceUpdateDispatcher");
        applicationContext.getBean("searchService");
        applicationContext.getBean("fileDownloadService");
        applicationContext.getBean("apiKeyVerificationService");
        
        // The value is trimmed before parsing, so " TRUE " enables the broker. Any value other
        // than a case-insensitive "true" skips both beans.
        String apolloEnabled=  properties.getProperty("spooler.apollo.enabled", "true");
        if (Boolean.parseBoolean(apolloEnabled.trim())) {
            applicationContext.getBean("apolloBroker");
            applicationContext.getBean("apolloInputWorkerRegistry");
        }else{
            log.info("skipping start of lazy apollo-broker with worker-registry");
        }
       
        applicationContext.getBean("omsQuartzFactory");
        applicationContext.getBean("quartzRegistry");
        
    }
    /**
     * Called at the end of start, after jbInit. It resets the search service and schedules the
     * users-file watcher on the system timer with no initial delay. The repeat interval comes from
     * getUserServiceSyncInterval.
     */
    public void initSpoolerContextsAfterLegacyStarted() throws Exception{
    
        SearchService searchService=(SearchService)applicationContext.getBean("searchService");
        
        searchService.reset();

        String syncUsersType=Config.getProperty("spooler.user-service.users-synchronization", "local", "ldap");
        String syncPoliciesType=Config.getProperty("spooler.user-service.policies-synchronization", "local", "ldap");

        // The same interval is used whatever the two sync types are; only its lower bound depends
        // on them.
        int interval=getUserServiceSyncInterval(syncUsersType,syncPoliciesType);
        
        getSystemTimer().schedule(createUsersFileWatcherTask(), 0, interval);

        log.info("starting user-service synchronization of types for users: ["+syncUsersType+"], policies: ["+syncPoliciesType+"], using sync interval " + interval + " ms");
    
    }
    /**
     * The lower bound is 20000 ms when neither type is "local", else 5000 ms. An unset property
     * yields that bound. Example: users "ldap", policies "local" gives a bound of 5000, so a
     * configured 1000 is logged as a warning and raised to 5000.
     */
    private int getUserServiceSyncInterval(String aSyncUsersType, String aSyncPoliciesType){
        int minValue=(!"local".equalsIgnoreCase(aSyncUsersType) && !"local".equalsIgnoreCase(aSyncPoliciesType))?20000:5000;
        int syncInterval=Config.getIntProperty("spooler.user-service.sync-interval", minValue);
        if (syncInterval < minValue) {
            log.warn("\"spooler.user-service.sync-interval\" with users sync type["
                    + aSyncUsersType + "], policies sync type ["
                    + aSyncPoliciesType + "] is set to " + syncInterval
                    + ", minimal value is " + minValue
                    + " (ms) -> falling back to minimal value");
            syncInterval = minValue;
        }
        return syncInterval;    
    }
    /**
     * A failure while closing is logged as a warning rather than thrown, so stop goes on with the
     * remaining steps.
     */
    private void stopOMSContext() {
        if (applicationContext!=null) {
            try {
                applicationContext.close();
            }
            catch (Throwable t) {
                log.warn("can not stop oms-context: "+t.getMessage());
            }
        }
    }
    /**
     * The getEOMS getters look up their beans in this context. It must exist before jbInit calls
     * getEOMSRegistry().run().
     */
    private void startEOMSContext() throws Exception {
        eomsProxyContext=new ClassPathXmlApplicationContext("de/welreren/spooler/eoms/eoms-service.xml");
        eomsProxyContext.registerShutdownHook();
    }
    private void stopEOMSContext() {
        if (eomsProxyContext!=null) {
            eomsProxyContext.close();
        }
    }
    /**
     * Created with refresh set to false, so the placeholder configurer can be registered before
     * the single explicit refresh. Started on demand by getLdapService, not by start.
     */
    private void startLDAPContext() throws Exception {
        ldapContext=new ClassPathXmlApplicationContext(
            new String[]{
                "de/welreren/spooler/spring/ldap.xml"
            },
            false
        );
        Properties properties=new Properties();
        properties.putAll(Config.getProperties());
        PropertyPlaceholderConfigurer cfg=new PropertyPlaceholderConfigurer();
        cfg.setLocation(new ClassPathResource("de/welreren/spooler/spring/oms.properties"));
        cfg.setLocalOverride(true);
        cfg.setProperties(properties);
        ldapContext.addBeanFactoryPostProcessor(cfg);
        ldapContext.refresh();
        ldapContext.registerShutdownHook();
    }
    private void stopLDAPContext() {
        if (ldapContext!=null) {
            ldapContext.close();
        }
    }
    /**
     * Configures the LPD starter from Config. The timeout is turned from seconds to milliseconds,
     * so 30 becomes 30000. The remote port comes from spooler.http-service.port (default 62616).
     * The starter is only started when LPD is active and the serial is valid. Otherwise the object
     * still exists, so getMaxLPDPoolSize reports its thread limit.
     */
    private void startLPDService() throws Exception {
        Config config=getConfig();
        int lpdPort=config.getLPDPort();
        int lpdTimeout=config.getLPDTimeout();
        boolean lpdKeepOrder=config.isLogicalQueueActive();

        lpdStarter=new LPDStarter();
        lpdStarter.setParentContext(getApplicationContext());
        lpdStarter.setRemoteHost(localAddress.getHostAddress());
        lpdStarter.setLpdPort(lpdPort);
        lpdStarter.setTimeout(lpdTimeout * 1000);
        lpdStarter.setKeepOrder(lpdKeepOrder);

        // When Config has no properties or no remote work dir, the bundled oms.properties from the
        // classpath is loaded instead.
        Properties properties=Config.getProperties();
        if (properties==null || properties.getProperty("oms.input.remote.work-dir")==null) {
            properties=new Properties();
            properties.load(Spooler.class.getClassLoader().getResourceAsStream("de/welreren/spooler/spring/oms.properties"));
        }
        String remoteWorkDir=properties.getProperty("oms.input.remote.work-dir").trim();
        int remotePort=Config.getIntProperty("spooler.http-service.port",62616);
        lpdStarter.setRemotePort(remotePort);
        lpdStarter.setRemoteWorkDir(remoteWorkDir);
        lpdStarter.setMaxThreads(getMaxLPDRequestsNumber());
        if (config.isLPDactiv() && config.isSernoOK()) {
            log.info("starting lpd, port ["+lpdPort+"], timeout ["+lpdTimeout+"], keepOrder ["+lpdKeepOrder+"]");
            lpdStarter.start();
        }
    }
    private void stopLPDService() {
        if (lpdStarter!=null) {
            lpdStarter.stop();
            lpdStarter=null;
        }
    }
    /**
     * Both LPD pool getters return 0 when no starter exists, for example after stopLPDService.
     */
    public int getCurrentLPDPoolSize() {
        return lpdStarter!=null?lpdStarter.getCurrentPoolSize():0;
    }
    public int getMaxLPDPoolSize() {
        return lpdStarter!=null?lpdStarter.getMaxThreads():0;
    }
    /**
     * The three SAP pool getters catch every Throwable and return 0. Monitoring callers get a
     * number even when SAPCom is missing or fails.
     */
    public int getCurrentSAPJobsPoolSize() {
        try{
            SAPCom sapCom=getSAPServer();
            return sapCom!=null?sapCom.getCurrentSAPJobsPoolSize():0;
        }
        catch(Throwable t) {
            return 0;
        }
    }
    public int getPendingSAPJobsPoolSize() {
        try {
            SAPCom sapCom=getSAPServer();
            return sapCom!=null?sapCom.getPendingPrintJobs():0;
        }
        catch(Throwable t) {
            return 0;
        }
    }
    public int getMaxSAPJobsPoolSize() {
        try{
            SAPCom sapCom=getSAPServer();
            return sapCom!=null?sapCom.getMaxSAPJobsPoolSize():0;
        }
        catch(Throwable t) {
            return 0;
        }
    }
    /**
     * With UPS input active and a valid serial, builds the full OMS2OMS service: the DAO from
     * daoRegistry, an HTTP transporter on the system timer, a receiver on the UPS input port, and
     * a dispatcher with one processor per message class. Otherwise an OMS2OMSServiceStub is
     * started in its place. The DAO registry and the timer must therefore be started first.
     */
    private void startOMS2OMSService() throws Exception {
        Config cfg = getConfig();
        if (cfg.isUPSIn_activ() && cfg.isSernoOK()) {
            String protocol = Config.getHTTPProtocol();
            String host = Config.getProperty("spooler.http-service.host", "spooler");
            if (host.equalsIgnoreCase("spooler")) {
                host = getLocalAddress().getHostAddress();
            }
            String port = String.valueOf(cfg.getUPSIn_Port());
            oms2omsService = new OMS2OMSService();
            oms2omsService.setDAO(daoRegistry.getOMS2OMSDAO());
            OMS2OMSMessageTransporterInt transporter = new HTTPOMS2OMSMessageTransporter(oms2omsService,getSystemTimer());
            oms2omsService.setMessageTransporter(transporter);
            HTTPOMS2OMSMessageReceiver receiver = new HTTPOMS2OMSMessageReceiver(new HTTPOMS2OMSReceiverDescriptor(protocol, host,port));
            // Blank public overrides are ignored. A port value is parsed with Integer.parseInt, so
            // a non-numeric value throws NumberFormatException out of start.
            String val=Config.getProperty("spooler.o2o-service.host.public", "");
            if (!val.trim().isEmpty()) {
                receiver.getHTTPService().setPublicHost(val);
            }
            val=Config.getProperty("spooler.o2o-service.port.public", "");
            if (!val.trim().isEmpty()) {
                receiver.getHTTPService().setPublicPort(Integer.parseInt(val));
            }
            val=Config.getProperty("spooler.o2o-service.protocol.public", "");
            if (!val.trim().isEmpty()) {
                receiver.getHTTPService().setPublicProtocol(val);
            }
            oms2omsService.setMessageReceiver(receiver);
            OMS2OMSMessageDispatcher dispatcher = new OMS2OMSMessageDispatcher(oms2omsService, 5);
            oms2omsService.setMessageDispatcher(dispatcher);
            // register of all O-O-O message processors
            dispatcher.addMessageProcessor(GetPrinterInfo_CMD.class, new GetPrinterInfo_CMD_Processor(this));
            dispatcher.addMessageProcessor(SetPrinterInfo_CMD.class, new SetPrinterInfo_CMD_Processor(this));
            // Received jobs are handed a working folder named "oms2oms" below the configured work
            // dir.
            dispatcher.addMessageProcessor(CreateNewJob_CMD.class, new CreateNewJob_CMD_Processor(this, new File(Config.getWorkDir(), "oms2oms")));
            dispatcher.addMessageProcessor(GetDestinationJobStatus_CMD.class, new GetDestinationJobStatus_CMD_Processor(this));
            dispatcher.addMessageProcessor(DestinationJobDeleted_MSG.class, new DestinationJobDeleted_MSG_Processor(this));
            dispatcher.addMessageProcessor(DestinationJobStateUpdated_MSG.class, new DestinationJobStateUpdated_MSG_Processor(this));
            dispatcher.addMessageProcessor(DestinationJobUnknown_MSG.class, new DestinationJobUnknown_MSG_Processor(this));
            dispatcher.addMessageProcessor(SourceJobStateUpdated_MSG.class, new SourceJobStateUpdated_MSG_Processor(this));
            dispatcher.addMessageProcessor(SourceJobDeleted_MSG.class, new SourceJobDeleted_MSG_Processor(this));
            oms2omsService.start();
        }
        else {
            oms2omsService = new OMS2OMSServiceStub(cfg);
            oms2omsService.start();
        }
    }

    /**
     * The field is cleared after stopping, so a repeated call does nothing.
     */
    private void stopOMS2OMSService() {
        if (oms2omsService != null) {
            oms2omsService.stop();
        }
        oms2omsService = null;
    }

    /**
     * The job data and variable providers registered here call getJobHandler() on every request,
     * so they only resolve jobs once start has set the job handler. Job data is the file named by
     * the job's SOURCENAME variable. Other files are looked up by name under JOB_HOME.
     */
    private void startHTTPService() throws Exception {
        String protocol = Config.getHTTPProtocol();
        String host = Config.getProperty("spooler.http-service.host", "spooler");
        if (host.equalsIgnoreCase("spooler")) {
            host = getLocalAddress().getHostAddress();
        }
        int port = Config.getIntProperty("spooler.http-service.port", 62616);
        HTTPServiceFactory.setJobDataProvider(new JobDataProviderInt() {
            public File getJobData(JobLocator aLocator) throws Exception {
                return new File(getJobHandler().getJobVariable(aLocator, "SOURCENAME"));
            }

            public File getData(JobLocator aLocator, String aFileName) throws Exception {
                return new File(getJobHandler().getJobVariable(aLocator, "JOB_HOME"),aFileName);
            }
            public String getJobDataType(JobLocator aLocator) throws Exception {
                return getJobHandler().getJobVariable(aLocator,"DATATYPE");
            }
        });
        HTTPServiceFactory.setJobVariableProvider(new JobVariableProviderInt() {
            public String getJobVariable(JobLocator aLocator, String aVariableName) throws Exception {
                return getJobHandler().getJobVariable(aLocator, aVariableName);
            }
        });
        List<HTTPAppDescriptor> apps = new ArrayList<HTTPAppDescriptor>();
        // /oms is always deployed. /client is added only when client.war sits in the system bin
        // dir.
        apps.add(new HTTPAppDescriptor("/oms", "spooler.war", true));
        if (new File(Config.getSystemBinDir(), "client.war").exists()) {
            log.info("****************************");
            log.info("* client.war detected in system-bin-dir -> will be deployed as /client web-app");
            log.info("****************************");
            apps.add(new HTTPAppDescriptor("/client", new File(Config.getSystemBinDir(), "client.war").getPath(), false));
        }
        httpService = HTTPServiceFactory.createJettyService(protocol, host,port, apps);
        // Optional public host, port and protocol work as in the OMS2OMS service: blank values are
        // skipped and the port must parse as an int.
        String val = Config.getProperty("spooler.http-service.host.public","");
        if (val.trim().length() != 0) {
            httpService.setPublicHost(val);
        }
        val = Config.getProperty("spooler.http-service.port.public", "");
        if (val.trim().length() != 0) {
            httpService.setPublicPort(Integer.parseInt(val));
        }
        val = Config.getProperty("spooler.http-service.protocol.public","");
        if (val.trim().length()!=0) {
            httpService.setPublicProtocol(val);
        }
        httpService.start();
    }
    private void stopHTTPService() {
        if (httpService!=null) {
            httpService.stop();
        }
        httpService=null;
    }
    /**
     * Parses the command-line switches, removes a stale answer file, loads Config and the language
     * bundle, checks the local address and the serial. Positive error codes written here do not
     * end startup.
     */
    private void initSpoolerConfig() throws Exception {
        //Pars parameter
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                // Entries are trimmed in place, so " -dhcp " matches below.
                parameters[i] = parameters[i].trim();
                // Pars config and take parameters
                if (parameters[i].startsWith("-configfile=")) {
                    // len("-configfile=")=12
                    configFileName = parameters[i].substring(12,parameters[i].length());
                }
                // Pars config and take parameters
                if (parameters[i].startsWith("-configdir=")) {
                    // The 11 characters of "-configdir=" are cut off and a separator is appended
                    // when missing, so "-configdir=/opt/etc" gives "/opt/etc/". A path that is not
                    // a directory is logged and the default is kept.
                    String configdir_temp = parameters[i].substring(11,parameters[i].length());
                    if (!configdir_temp.endsWith(File.separator)) {
                        configdir_temp = configdir_temp + File.separator;
                    }
                    // check-it for a directory
                    File file = new File(configdir_temp);
                    if (file.isDirectory()) {
                        configdir = configdir_temp;
                    }
                    else {
                        log.error("Konfigurationverzeichnis \"" + configdir_temp + "\"nicht gefunden.");
                    }
                }
                // Matched case-insensitively. Only the -configfile=, -configdir= and -sii=
                // prefixes are case-sensitive.
                if (parameters[i].equalsIgnoreCase("-dhcp")) {
                    dhcpOn = true;
                }
                if (parameters[i].equalsIgnoreCase("-std")) {
                    STDOn = true;
                }
                // If the -sii= address can't be resolved, SAPAddress stays null and later falls
                // back to localAddress.
                if (parameters[i].startsWith("-sii=")) {
                    try {
                        String SapAddressStr = parameters[i].substring(5);
                        SAPAddress = InetAddress.getByName(SapAddressStr);
                    }
                    catch (Exception e) {
                        log.error("SAPinterface-IP can?t set.", e);
                    }
                }
            }
        }
       
        //Spooler_ans lschen
        try {
            // A spooler.ans left from an earlier run is removed. The file then only appears again
            // when this start renames the temporary file, at the end of jbInit or on a negative
            // code.
            File f = new File(answerfilename);
            if (f.exists()) {
                boolean ret = f.delete();
                if (!ret) {
                    log.error(answerfilename + " konnte nicht gel\u00ef\u00bf\u00bdscht werden.");
                }
            }
        }
        catch (Exception ex) {
            log.error(answerfilename + " konnte nicht gel\u00ef\u00bf\u00bdscht werden.", ex);
        }
        
        // read configuration
        try {
            // bundle Localisation
            Config.res = new ResourceBundleWrapper(ResourceBundle.getBundle(this.getClass().getPackage().getName() + ".lang",new Locale("en", "", "")));
            // config file
            config = new Config(configFileName);
            config.setConfigdir(configdir);
            config.load();
            setLanguageResource();
        }
        catch (Exception e) {
            // Code 101 is positive, so startup continues with whatever state config holds.
            log.error("Configuration cannot be loaded", e);
            writeSpooler_ans(101, "Configuration cannot be loaded");
        }
        //get Local IP-Adresses or Loopback
        try {
            // The configured address must match one bound to a network interface. Otherwise, or if
            // it can't be resolved, the host's own address from getLocalHost is used and code 114
            // is recorded.
            String address=getConfig().getLocalAddress();
            localAddress=InetAddress.getByName(address);
            if (!isLocalAddress(localAddress)) {
                throw new IllegalArgumentException("["+address+"] is not a local-address");
            }
        }
        catch (Exception e) {
            log.warn("IPAddress not valid, try to bind to local-host", e);
            localAddress = InetAddress.getLocalHost();
            writeSpooler_ans(114, "IPAddress not valid");
        }
        // The SAP interface binds to the local address unless -sii= gave a resolvable one.
        if (SAPAddress == null) SAPAddress = localAddress;
        getConfig().checkDN();
        //Pr?fen Serno
        if (!getConfig().isSernoOK()) {
            writeSpooler_ans(113,"The Product Authorization Code is not valide.");
        }
    }
    /**
     * The second argument false makes the timer thread non-daemon, so it keeps the JVM alive until
     * stopTimer cancels it. It is started first because the OMS2OMS transporter and the scheduled
     * tasks run on it.
     */
    private void startTimer() throws Exception {
        timer = new Timer(ThreadNameUtil.getThreadName(getClass().getName()), false);
    }
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }
    /**
     * Supplies the printer, queue, user and OMS2OMS DAOs, so it must start before the printer
     * manager, the user service and OMS2OMS.
     */
    private void startDAORegistry() throws Exception {
        daoRegistry = new DAORegistry();
        daoRegistry.start();
    }

    private void stopDAORegistry() {
        if (daoRegistry != null) {
            daoRegistry.stop();
        }
    }
    private void startPrinterManager() throws Exception {
        printerManager = new PrinterManagerImpl(daoRegistry.getPrinterDAO(), daoRegistry.getPrinterQueueDAO());
        // The listener is attached before start, so any events raised while the manager starts
        // reach the sessions.
        printerManager.addListener(getPrinterManagerListener());
        printerManager.start();
    }

    private void stopPrinterManager() {
        if (printerManager != null) {
            printerManager.stop();
        }
    }
    private void startIPPPrinterStateService() throws Exception {
        ippPrinterStateService = new IPPPrinterStateServiceImpl();
        ippPrinterStateService.start();
    }

    private void stopIPPPrinterStateService() {
        if (ippPrinterStateService != null) {
            ippPrinterStateService.stop();
        }
    }
    /**
     * Clustering is on only when spooler.cluster.active is "true" in any case. The default is
     * "false".
     */
    private void startFailOverReporter() throws Exception {
        boolean active= "true".equalsIgnoreCase(Config.getProperties().getProperty("spooler.cluster.active","false"));
        if (active) {
            log.info("clustering enabled, starting fail-over-reporter service");
            failOverReporter = ReporterFactory.getRepoter(this, Config.getProperties());
            failOverReporter.start();
        }else{
            log.info("clustering disabled");
        }
    }
    private void stopFailOverReporter() {
        if (failOverReporter!=null) {
            failOverReporter.stop();
        }
        failOverReporter = null;
    }
    /**
     * Runs before initSpoolerConfig, so configdir is still the value taken from Config.ConfigDir
     * at construction, not one parsed from the arguments here.
     */
    private void migrateData() throws Exception {
        migrateUsers();
        migratePrinters();
        migrateCORE();
        migrateOMS2OMS();
    }
    /**
     * Creates the users folder under the config dir. It passes the old user and policy files from
     * the config dir and their new places in the users subfolder.
     */
    private void migrateUsers() throws Exception {
        File etcDir=new File(configdir);
        etcDir.mkdirs();
        File usersDir=new File(etcDir,"users");
        usersDir.mkdirs();
        new MigrateUsers_3_2().migrate(new File(etcDir,"spooler.users"),new File(etcDir, "spooler.policy"), new File(usersDir,"spooler.users"), new File(usersDir,"spooler.policy"));
    }
    /**
     * Runs only when no printers folder exists yet. config.xml must exist as a plain file, or an
     * IllegalArgumentException stops the whole start.
     */
    private void migratePrinters() throws Exception{
        File etcDir=new File(configdir);
        File printersDir=new File(etcDir,"printers");
        if (!printersDir.exists()) {
            log.info("automatic printres migration started");
            File confgiFile=new File(etcDir,"config.xml");
            if (confgiFile.isDirectory()) {
                throw new IllegalArgumentException("config.xml can't be a directory: "+confgiFile.getAbsolutePath());
            }
            if (!confgiFile.exists()) {
                throw new IllegalArgumentException("config.xml does not exist: "+confgiFile.getAbsolutePath());
            }
            new ImportPrinters_3_2().doImport(confgiFile, printersDir);
            log.info("automatic printres migration complete");
        }
    }
    /**
     * core_3_4.dat is looked up relative to the working directory. If it exists, any old data/core
     * store is deleted and rebuilt from it. Then Files.rename is called on the source with
     * ".migrated".
     */
    private void migrateCORE() throws Exception {
        File sourceFile=new File("core_3_4.dat");
        if (sourceFile.isDirectory()) {
            throw new IllegalArgumentException("core-data source-file can't be directory");
        }
        if (sourceFile.exists()) {
            log.info("automatic CORE migration started: "+sourceFile.getAbsolutePath());
            File prevaylerBase=new File("data","core");
            if (prevaylerBase.exists()) {
                Files.delete(prevaylerBase);
            }
            new ImportCore_3_4().doImport(prevaylerBase, sourceFile);
            Files.rename(sourceFile, ".migrated");
            log.info("automatic CORE migration complete");
        }
    }
    /**
     * Same steps as migrateCORE for oms2oms_3_4.dat and the data/oms2oms store.
     */
    private void migrateOMS2OMS() throws Exception {
        File sourceFile=new File("oms2oms_3_4.dat");
        if (sourceFile.isDirectory()) {
            throw new IllegalArgumentException("oms2oms-data source-file can't be directory");
        }
        if (sourceFile.exists()) {
            log.info("automatic OMS2OMS migration started: "+sourceFile.getAbsolutePath());
            File prevaylerBase=new File("data","oms2oms");
            if (prevaylerBase.exists()) {
                Files.delete(prevaylerBase);
            }
            new ImportOMS2OMS_3_4().doImport(prevaylerBase, sourceFile);
            Files.rename(sourceFile, ".migrated");
            log.info("automatic OMS2OMS migration complete");
        }
    }
    /**
     * spooler.ssl.mode lists protocols separated by commas, default "TLSv1". Entries are trimmed,
     * so "TLSv1.2, TLSv1.3" gives two clean names. Boot failures are rethrown as RuntimeException
     * and stop the start.
     */
    private void startSSLEnvironment() {
        String[] protocols=Config.getProperty("spooler.ssl.mode", "TLSv1").split(",");
        for (int idx = 0; idx < protocols.length; idx++) {
            protocols[idx] = protocols[idx].trim();
        }
        try {
            new SSLEnvironmentBooter().withValidation(true).withTrustStoreFile(null).withTrustStorePassword(null).withCustomProtocols(protocols).boot();
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    public void start() throws Exception {
        // The timer comes first: OMS2OMS, the user sync task and the monitor tasks are scheduled
        // on it later.
        startTimer();
       
        // Migration runs before Config is loaded, because migratePrinters reads config.xml itself
        // and fills the printers folder the later steps use.
        migrateData();

        initSpoolerConfig();

        startDataTypeParserService();
        
        startInvocationQueue();
  
        // The tokenizer takes the signature service, so it must be built after it.
        initSignatureService();
        
        initTokenizer();
        
        // createCredentialsService may start the LDAP context here when user sync is not "local".
        startSecurityService();
        
        startDAORegistry();
        
        startUserService();
        
        startSSLEnvironment();
        
        startPrinterManager();
        
        startIPPPrinterStateService();
        
        // Needs daoRegistry and the timer started above.
        startOMS2OMSService();
        
        startEOMSContext();
        
        jobHandler = JobHandlerFactory.getJobHandler(this, Config.getProperties());
        
        // The scheduling service gets the job handler and the config dir. Its start waits until
        // jbInit has started the job handler.
        jobSchedulingService = new DefaultJobSchedulingService(getJobHandler(), Paths.get(configdir));
        
        startOMSContext();
        
        // One listener receives both info-job and spool-job events.
        SystemJobEventListener systemListener = new SystemJobEventListener(this,jobHandler,getBCXOMJobNotificationService());
        
        jobHandler.addInfoJobEventListener(systemListener);
        jobHandler.addSpoolJobEventListener(systemListener);
        
        ijQueueProcessingService = new InfoJobQueueProcessingServiceImpl(jobHandler);
        ijQueueProcessingService.start();
        
        // A failing LPD start does not end startup. Only the first message, the exception text,
        // reaches the file: writeSpooler_ans skips positive codes once the temporary file exists.
        try {
            startLPDService();
        } catch (Exception e) {
            writeSpooler_ans(106, e.getMessage());
            log.error("LPD cannot be started", e);
            writeSpooler_ans(106, "LPD cannot be started");
        }
        startHTTPService();
        
        // A failed first sync is only logged. The timer task scheduled after jbInit tries again.
        try {
            getUserServiceSynchronizer().syncUsers();
        } catch (Exception e1) {
            log.error("can't sync users list",e1);
        }
        
        // Read Config and Start Spooler
        jbInit();
        
        // Must follow jbInit, because it schedules on the timer and uses services the legacy start
        // relies on.
        initSpoolerContextsAfterLegacyStarted();
        
        startFailOverReporter();
        
        log.info("----- SPOOLER STARTED -----");
        // STARTED is set before the resume thread runs, so it does not mean interrupted jobs have
        // already resumed.
        status=SpoolerStatus.STARTED;
        // If resuming fails, the whole spooler is stopped. Log archiving runs either way, and any
        // Throwable from it is only logged.
        Thread t=new Thread(new Runnable() {
            public void run() {
                try {
                    jobHandler.resumeExecution();
                }
                catch (Exception e) {
                    log.fatal("can't resume spooler execution", e);
                    stop();
                }
                try {
                    new LogsArchiver().zipLogs();
                }
                catch(Throwable t) {
                    log.error("ups",t);
                }
            }
        });
        t.setName("ResumeExecutionThread");
        t.start();
        // Monitor writers are built before scheduleSystemTimer, which schedules the shared list
        // only when it is not empty.
        initMonitorWriters();
        scheduleSystemTimer();
    }
    /**
     * The CSV writer is on by default, the InfluxDB export file is off by default, and the remote
     * InfluxDB writer is added only when fully configured.
     */
    private void initMonitorWriters() {
        // Standard-Logausgabe im CSV-Format
        if (Config.getBooleanProperty("spooler.monitor.scrappable.enabled", true)) {
            monitorWriters.add(new de.welreren.spooler.monitor.writer.MonitorWriter(this, new CSVLogValuesWriter("monitor.scrappable")));
            log.info("spooler.monitor.scrappable initiated");
        }
        // Export-Logausgabe im InfluxDB-Format
        if (Config.getBooleanProperty("spooler.monitor.export.enabled", false)) {
            monitorWriters.add(new de.welreren.spooler.monitor.writer.MonitorWriter(this, new InfluxDBLogValuesWriter("monitor.export")));
            log.info("spooler.monitor.export initiated");
        }
        // Ausgabe an einen entfernten InfluxDB Server
        de.welreren.spooler.monitor.writer.MonitorWriter influxDBMonitorWriter = initInfluxDBMonitorWriter();
        if (influxDBMonitorWriter != null) {
            monitorWriters.add(influxDBMonitorWriter);
            log.info("spooler.monitor.influx-remote initiated");
        }
    }
    /**
     * Needs both a host and an API version. "v1" also needs a database, and "v2" also needs a
     * token. A missing value logs a warning and returns null. Username, password, org and bucket
     * may stay null. Any other version is logged and yields null.
     */
    private de.welreren.spooler.monitor.writer.MonitorWriter initInfluxDBMonitorWriter() {
        String host = Config.getProperty("spooler.monitor.influxdb-remote.host", "");
        String apiVersion = Config.getProperty(PROPERTY_INFLUX_API_VERSION, "");
        if (!host.isEmpty() && !apiVersion.isEmpty()) {
            if (apiVersion.equals("v1")) {
                String database = getInfluxDBProperty("spooler.monitor.influxdb-remote.v1.database");
                return database == null ? null : new de.welreren.spooler.monitor.writer.MonitorWriter(this, InfluxDBRemoteValuesWriter.createV1(host, database,
                    Config.getProperty("spooler.monitor.influxdb-remote.v1.username", null),
                    Config.getProperty("spooler.monitor.influxdb-remote.v1.password", null)));
            }
            if (apiVersion.equals("v2")) {
                String token = getInfluxDBProperty("spooler.monitor.influxdb-remote.v2.token");
                return token == null ? null : new de.welreren.spooler.monitor.writer.MonitorWriter(this, InfluxDBRemoteValuesWriter.create(host, token,
                    Config.getProperty("spooler.monitor.influxdb-remote.v2.org", null),
                    Config.getProperty("spooler.monitor.influxdb-remote.v2.bucket", null)));
            }
            log.warn(String.format("property '%s' has unknown value (supported values are 'v1' and 'v2'), skipping InfluxDB monitor writer creation", PROPERTY_INFLUX_API_VERSION));
        }
        return null;
    }
    /**
     * Returns null instead of an empty string, so callers can skip writer creation with a single
     * null check.
     */
    private String getInfluxDBProperty(String aPropertyName) {
        String result = Config.getProperty(aPropertyName, "");
        if (result.isEmpty()) {
            log.warn(String.format("property '%s' is not set, skipping InfluxDB monitor writer creation", aPropertyName));
            return null;
        }
        return result;
    }
    /**
     * Each task starts at once and repeats every 1*60*1000 = 60000 ms, except the watcher, whose
     * period is its property in seconds times 1000. The default 60 gives 60000. All tasks share
     * the one timer thread, so a slow task delays the others.
     */
    private void scheduleSystemTimer() throws Exception {
        //schedule monitor-writer
        MonitorWriter writer = new MonitorWriter(this,"spooler.monitor");
        timer.schedule(new TimerTask() {
            public void run() {
                writer.run();
            }
        }, 0, 1*60*1000);
        // The list is checked only now, so writers added later are run by no task.
        if (monitorWriters.size() != 0) {
            timer.schedule(new TimerTask() {
                public void run() {
                    for (de.welreren.spooler.monitor.writer.MonitorWriter monitorWriter : monitorWriters) {
                        monitorWriter.run();
                    }
                }
            }, 0, 1*60*1000);
        }
        //schedule performance-monitor-writer
        PerfomanceMonitorWriter perfomanceWriter = new PerfomanceMonitorWriter(this,"spooler.monitor-perfomance");
        timer.schedule(new TimerTask() {
            public void run() {
                perfomanceWriter.run();
            }
        }, 0, 1*60*1000);
        //schedule active-plugin-commands-observer
        PluginActiveCommandsWatcher pluginActiveCommandsWatcher = new PluginActiveCommandsWatcher(this);
        // The retry timeout is given in seconds and multiplied by 1000, so the default 5 becomes
        // 5000 ms.
        pluginActiveCommandsWatcher.setRetriesNumber(Config.getIntProperty("spooler.plugin.active-command-watcher.retries", 3));
        pluginActiveCommandsWatcher.setRetryTimeout(1000 * Config.getIntProperty("spooler.plugin.active-command-watcher.retry-timeout", 5));
        timer.schedule(new TimerTask() {
            public void run() {
                pluginActiveCommandsWatcher.run();
            }
        }, 0, 1000 * Config.getIntProperty("spooler.plugin.active-command-watcher.period", 60));
    }
    /**
     * Components are stopped roughly in reverse start order, and each step skips a component that
     * was never created. A runtime exception from any step leaves the remaining steps unrun; only
     * the closing log line in finally is certain to run.
     */
    public void stop() {
        log.info("try to stop spooler");
        try {
            for (de.welreren.spooler.monitor.writer.MonitorWriter monitorWriter : monitorWriters) {
                Streams.closeSilently(monitorWriter);
            }
            monitorWriters.clear();
            if (jobSchedulingService != null) {
                jobSchedulingService.stop();
                jobSchedulingService = null;
            }
            //IPP
            stopIPPPrinterStateService();
            //Priner-Manager
            stopPrinterManager();
            //o2o-Service
            stopOMS2OMSService();
            //EOMS-Service
            stopEOMSContext();
            //oms-context
            stopOMSContext();
            // The LDAP context exists only if getLdapService was called, for example by LDAP
            // credentials.
            stopLDAPContext();
            //HTTP-Service
            stopHTTPService();
            //shutdown o2o-service
            stopOMS2OMSService();
            // shutdown LPD
            stopLPDService();
            //fail-over-reporter
            stopFailOverReporter();
            // shutdown jobhandle info queue executioner
            if (ijQueueProcessingService!=null) {
                ijQueueProcessingService.stop();
                ijQueueProcessingService=null;
            }
            // shutdown jobhandle
            if (jobHandler != null) {
                jobHandler.stop();
                jobHandler=null;
            }
            // shutdown sapcom
            if(sapComm!=null) {
                sapComm.stopOMS();
                sapComm=null;
            }
            // shutdown java-client-daemon
            if(clientDaemon!=null) {
                clientDaemon.stop();
                clientDaemon=null;
            }
            // shutdown dirscan daemon
            if(dirScanDaemon!=null) {
                dirScanDaemon.stop();
                dirScanDaemon=null;
            }
            stopUserService();
            stopSecurityService();
            stopDAORegistry();
            stopInvocationQueue();
            stopDataTypeParserService();
            stopDataTypeParserService();
            stopTimer();
        }
        finally {
            log.info("spooler stopped");
        }
    }
    /**
     * Each bean getter asks the context on every call. Before startOMSContext the field is null
     * and the call throws NullPointerException; after it is closed, Spring refuses the lookup.
     */
    public MonitoringService getMonitoringService() {
        return (MonitoringService)applicationContext.getBean("monitoringService");
    }
    public BCXOMJobNotificationService getBCXOMJobNotificationService() {
        return (BCXOMJobNotificationService)applicationContext.getBean("bcxomJobNotificationService");
    }
    /**
     * The EOMS getters have the same limits, tied to startEOMSContext and stopEOMSContext.
     */
    public EOMSRegistry getEOMSRegistry() {
        return (EOMSRegistry)eomsProxyContext.getBean("eomsRegistry");
    }
    public EOMSProcessService getEOMSProcessService() {
        return (EOMSProcessService)eomsProxyContext.getBean("eomsProcessService");
    }
    public EOMSPrinterService getEOMSPrinterService() {
        return (EOMSPrinterService)eomsProxyContext.getBean("eomsPrinterService");
    }
    public EOMSProgramService getEOMSProgramService() {
        return (EOMSProgramService)eomsProxyContext.getBean("eomsProgramService");
    }
    public JobLogService getJobLogService() {
        return (JobLogService)applicationContext.getBean("jobLogService");
    }
    public SpoolJobProducerFactory getLocalFileSpoolJobProducerFactory()  {
        return (SpoolJobProducerFactory)applicationContext.getBean("localFileSpoolJobProducerFactory");
    }
    /**
     * Token signing uses an HMAC service keyed by spooler.api-key.
     */
    private void initSignatureService() {
        HmacSignatureService service=new HmacSignatureService();
        service.setTokenKey(Config.getProperty("spooler.api-key", "oms"));
        signatureService=service;
    }
    /**
     * Expiration comes from spooler.tokenizer.token-expiration in seconds. A value that does not
     * parse, such as "abc", falls back to 60*60 = 3600.
     */
    private void initTokenizer() {
        tokenizer = new TokenService();
        tokenizer.setSignatureService(signatureService);
        String expirationProperty=Config.getProperty("spooler.tokenizer.token-expiration", "3600");
        long expiration;
        try{
            expiration=Long.parseLong(expirationProperty);
        }
        catch(Exception e) {
            expiration=60*60; // one hour default expiration
        }
        tokenizer.setExpirationTimeout(expiration);
    }
    private void stopSecurityService() {
        if (securityService!=null) {
            securityService.stop();
        }
    }
    /**
     * Maps each command class to the permission key it requires, before the service starts.
     * Pausing, redirecting and moving jobs in a queue all share "control-printer", so one grant
     * covers all of them.
     */
    private void startSecurityService() throws Exception {
        securityService=new SecurityService(this, createBanService(), createCredentialsService());
        securityService.addKey(GetServerDebugData_CMD.class, "get-server-debug-data");
        //jobs
        securityService.addKey(DeleteJobs_CMD.class, "delete-job");
        securityService.addKey(DeleteAllJobs_CMD.class, "delete-all-jobs");
        securityService.addKey(AbortJobs_CMD.class, "abort-job");
        securityService.addKey(RepeatJobs_CMD.class, "repeat-job");
        securityService.addKey(RedirectJobs_CMD.class, "redirect-job");
        securityService.addKey(GetPreviewJobsURL_CMD.class, "preview-job");
        securityService.addKey(ExportJobs_CMD.class, "export-jobs");
        securityService.addKey(SetJobsMarkerVariable_CMD.class, "mark-job");
        //printers
        securityService.addKey(CreatePrinter_CMD.class, "create-printer");
        securityService.addKey(DeletePrinter_CMD.class, "delete-printer");
        securityService.addKey(DeleteAllPrinters_CMD.class, "delete-all-printers");
        securityService.addKey(UpdatePrinter_CMD.class, "update-printer");
        securityService.addKey(SetPrinterRedirected_CMD.class, "control-printer");
        securityService.addKey(SetPrinterPaused_CMD.class, "control-printer");
        securityService.addKey(RedirectPrinter_CMD.class, "control-printer");
        securityService.addKey(ExportPrinters_CMD.class, "export-printers");
        securityService.addKey(ImportPrinters_CMD.class, "import-printers");
        //print-queue
        securityService.addKey(MoveJobInQueue_CMD.class, "control-printer");
        // start security service
        securityService.start();
    }
    /**
     * "local" uses the shared LocalCredentialsService.DEFAULT_PASSWORD_HASH_SERVICE. Any other
     * value builds LDAP credentials, which start the LDAP context at once through getLdapService.
     */
    private CredentialsService createCredentialsService() {
        String type=Config.getProperty("spooler.user-service.users-synchronization", "local","ldap");
        return "local".equalsIgnoreCase(type)?LocalCredentialsService.DEFAULT_PASSWORD_HASH_SERVICE:new LdapCredentialsService(getLdapService());
    }
    /**
     * Login limiting is active only when spooler.login-limit is "on". The defaults are a throttle
     * of 500, a period of 60, 3 attempts before lockout, and a lockout of 30*60 = 1800. Otherwise
     * BanServiceStub is used.
     */
    private BanService createBanService(){
        if ("on".equalsIgnoreCase(Config.getProperty("spooler.login-limit","off"))) {
            BanServiceImpl banService=new BanServiceImpl();
            banService.setThrottleDuration(Config.getIntProperty("spooler.login-limit.throttle-duration", 500));
            banService.setTimePeriod(Config.getIntProperty("spooler.login-limit.time-period", 60));
            banService.setQueriesBeforeLockout(Config.getIntProperty("spooler.login-limit.attempts-before-lockout", 3));
            banService.setLockoutDuration(Config.getIntProperty("spooler.login-limit.lockout-duration", 30*60));
            return banService;
        }else{
            return new BanServiceStub();
        }
    }
    private void stopUserService() {
        if (userService!=null) {
            userService.stop();
        }
    }
    /**
     * Exceptions are caught inside run, because an exception escaping a TimerTask ends the Timer
     * thread and with it every other task on the system timer.
     */
    private TimerTask createUsersFileWatcherTask() {
        return new TimerTask() {
            @Override
            public void run() {
                try{
                    getUserServiceSynchronizer().syncUsers();
                }
                catch(Exception e) {
                    log.error("can't load\\sync users list",e);
                }
            }
        };
    }
    /**
     * The exporter provider asks the synchronizer factory on each call instead of keeping one
     * exporter.
     */
    private void startUserService() throws Exception {
        userService=new UserService(this, configdir, Config.res, daoRegistry.getUserDAO());
        userService.setUsersExporterProvider(new UsersExporterProvider() {
            public UsersExporter getUsersExporter()  throws Exception {
                return getUserServiceSynchronizer().getUsersExporter();
            }
        });
        userService.start();
    }
    private void startDataTypeParserService() throws Exception {
        DataTypeParserFactory.start();
    }
    private void stopDataTypeParserService() {
        DataTypeParserFactory.stop();
    }
    private void stopInvocationQueue(){
        if (invocationQueue!=null) {
            invocationQueue.stop();
        }
    }
    /**
     * Batches default to 200 invocations with a 2000 delay. The int property is widened to long.
     */
    private void startInvocationQueue() throws Exception {
        int batchSize=Config.getIntProperty("spooler.invocation.batch", 200);
        long batchDelay=Config.getIntProperty("spooler.invocation.delay", 2000);
        invocationQueue = new InvocationQueue("system invocation queue", batchSize, batchDelay);
        invocationQueue.start();
    }
    public InvocationQueueInt getSystemInvocationQueue() {
        return invocationQueue;
    }
    public SystemService getSystemService() {
        return (SystemService)applicationContext.getBean("systemService");
    }
    public SecureSignatureService getSignatureService() {
        return signatureService;
    }
    public TokenService getTokenService() {
        return tokenizer;
    }
    /**
     * Returns the securityService.
     * @return SecurityService The securityService to return.
     */
    public SecurityService getSecurityService() {
        return securityService;
    }
    /**
     * Null before startTimer. A cancelled timer stays in the field after stopTimer.
     */
    public Timer getSystemTimer() {
        return this.timer;
    }
    public InfoJobQueueProcessingService getInfoJobQueueProcessingService() {
        return ijQueueProcessingService;
    }
    public AbstractJobHandler getJobHandler() {
        return jobHandler;
    }

    /**
     * Walks every interface and its addresses and stops at the first match. InetAddress.equals
     * compares the raw address, so a matching loopback address counts as local.
     */
    private boolean isLocalAddress(InetAddress aLocalAddress) throws Exception{
        boolean res=false;
        Enumeration<NetworkInterface> netInterfaces=NetworkInterface.getNetworkInterfaces();
        while(netInterfaces.hasMoreElements() && !res)
        {
            NetworkInterface netInterface = netInterfaces.nextElement();
            Enumeration<InetAddress> allLocalAddress=netInterface.getInetAddresses();
            while(allLocalAddress.hasMoreElements() && !res) {
                InetAddress address=allLocalAddress.nextElement();
                if(aLocalAddress.equals(address)) {
                    res=true;
                }
            }
        }
        return res;
    }
    /**
     * Starts the older components. Failures with positive codes are logged and startup goes on.
     * Negative codes go through writeSpooler_ans, which exits the JVM with that code.
     */
    private void jbInit() throws Exception {
        try {
            variables = new Variables();
            variables.setConfigdir(configdir);
            variables.load(this);
            variables.setVar("SPOOLERHOME", Config.InstallDir);
            variables.setVar("FS", File.separator);
            // SERIAL is read through the shared instance, which init set to this object.
            variables.setVar("SERIAL", getSpoolerInstance().getConfig().getSernoKey());
        }
        catch (Exception e) {
            log.error("Variable File cannot be loaded", e);
            writeSpooler_ans(102, "Variable File cannot be loaded");
        }

        try {
            taskHandler = new TaskHandlerDaemon(this);
            taskHandler.setConfigdir(configdir);
            taskHandler.load();
            // The task handler receives printer-manager events through the same listener list as
            // the broadcasts.
            getPrinterManager().addListener(taskHandler);
        }
        catch(Exception e) {
            log.error("TaskHandler cannot be started", e);
            writeSpooler_ans(-104, "TaskHandler cannot be started");
            System.exit(-104);
        }
        
        try {
            // Pool defaults: max 200, min 1, keep-alive 15 seconds turned into 15000 ms, and 4
            // threads created up front.
            ProgramDaemonThreadPoolConfig.init(
                Config.getIntProperty("spooler.program-daemon.thread-pool.max",200),
                Config.getIntProperty("spooler.program-daemon.thread-pool.min",1),
                1000*Config.getIntProperty("spooler.program-daemon.thread-pool.keep-alive",15),
                Config.getIntProperty("spooler.program-daemon.thread-pool.pre-create-threads",4)
            );
            log.info("program-daemon's thread-pool config: " + ProgramDaemonThreadPoolConfig.getDump());
        }
        catch(Throwable t) {
            log.error("can not init ProgramDaemonThreadPool", t);
            writeSpooler_ans(-204,"can not init ProgramDaemonThreadPool");
            System.exit(-204);
        }
    
        // start jobhandler
        jobHandler.start();
        // the schedules' timers run once the jobhandler has started
        jobSchedulingService.start();
        // start eoms-server
        getEOMSRegistry().run();
        // notify of system started
        getMonitoringService().notifyOfSystemStarted();

        try {
            // Same pattern for the XOMS pool: keep-alive 120 becomes 120000 ms, with a bounded
            // buffer of 50 switched on by default.
            XOMSThreadPoolConfig.init(
                Config.getIntProperty("spooler.xoms.thread-pool.max", 200),
                Config.getIntProperty("spooler.xoms.thread-pool.min", 4),
                1000*Config.getIntProperty("spooler.xoms.thread-pool.keep-alive", 120),
                Config.getIntProperty("spooler.xoms.thread-pool.pre-create-threads", 4),
                Config.getBooleanProperty("spooler.xoms.thread-pool.use-bounded-buffer", true),
                Config.getIntProperty("spooler.xoms.thread-pool.bounded-buffer-size", 50)
            );
            log.info("xoms's thread-pool config: " + XOMSThreadPoolConfig.getDump());
            // init SAPCom
            sapComm=new SAPCom(this);
            if (getConfig().isSAPactiv() && jcocheck() && getConfig().isBC_XOM_ON() && getConfig().isSernoOK()) {
                // init SAP config
                sapConfig=getSAPServer().getConfigData();
                sapUserData=getSAPServer().getSAPData();
    
                getConfig().setSAPDirectory(sapConfig[4]);
                getSAPServer().setAddress(SAPAddress);
                getConfig().setROMS(sapConfig[5]);
                boolean isSAP_LB = getConfig().isBC_XOM_Load_Balancing();
                if (isSAP_LB && !sapConfig[7].equals("1")) sapConfig[7]="1";
                if (!isSAP_LB && !sapConfig[7].equals("0")) sapConfig[7]="0";
                if (getConfig().isBC_XOM_Fail_over() && !sapConfig[8].equals("1")) sapConfig[8]="1";
                if (!getConfig().isBC_XOM_Fail_over() && !sapConfig[8].equals("0")) sapConfig[8]="0";
                getSAPServer().setConfigData(sapConfig);
    
                // Slots 0 to 4 of the user data are the user, password, host name, system number
                // and mandant, copied into Config.
                getConfig().setSAPUser(sapUserData[0]);
                getConfig().setSAPPassword(sapUserData[1]);
                getConfig().setSAPHostName(sapUserData[2]);
                getConfig().setSAPSystemNo(sapUserData[3]);
                getConfig().setSAPMandant(sapUserData[4]);
                sapComm.startOMS();
            } else if (getConfig().isSAPactiv() && !jcocheck()) {
                log.error("SAP-Interface cannot be started ,because jCO.class can not loaded.");
                writeSpooler_ans(105, "SAP-Interface cannot be started ,because jCO.class can not loaded.");
            }
        } catch (Exception e) {
            log.error("SAP-Interface cannot be started ,because jCO.jar can not loaded.", e);
            writeSpooler_ans(105, "SAP-Interface cannot be started");
        }
        // add a DataChangedListener to config
        getConfig().addDataChangedListener(
            new DataChangedListener(){
                public void dataChanged(DataChangedEvent e) {
                    config_dataChanged(e);
                }
            }
        );
        // SNMP is allowed only when spooler.snmp.mode is "on", which is also the default.
        String snmpMode=Config.getProperty("spooler.snmp.mode","on");
        boolean snmpAllowed="on".equalsIgnoreCase(snmpMode);
        printerStatusDaemon = new PrinterStatus(snmpAllowed, Paths.get(configdir));
        // init client-daemon
        String javaClient=Config.getProperty("spooler.java-client.enabled", "true").trim();
        if ("true".equalsIgnoreCase(javaClient)) {
            try {
                clientDaemon = new ClientDaemon(this);
                clientDaemon.setJobHandler(jobHandler);
            }
            catch (Exception e) {
                log.error("ClientDaemon cannot be started", e);
                writeSpooler_ans(109, "ClientDaemon cannot be started");
            }
        }
        else{
            log.info("****************************");
            log.info("* java-client-interface => DISABLED");
            log.info("****************************");
        }

        if (log.isDebugEnabled()) {
            log.debug("SpoolIn, SpoolJob " + getConfig().getSpoolInputDirectory() + "," + getConfig().getSpoolJobsDirectory());
        }

        // initialize programm-daemon
        try {
            // The argument-parsing mode and the shell command come from properties with defaults
            // and are trimmed. A failure exits with -110.
            executor= new ProgramDaemon(
                Config.getProperty("spooler.program-daemon.arguments-parsing-mode","eoms-1.2").trim(),
                Config.getProperty("spooler.program-daemon.shell","/bin/bash -c").trim()
            );
            executor.setLogFilenames(Config.LogDir + "program_error.log", Config.LogDir + "program.log");
        }
        catch (Exception e) {
            log.error("ProgramDaemon cannot be started",e);
            writeSpooler_ans(-110, "ProgramDaemon cannot be started");
            System.exit(-110);
        }

        // Directory Scan Daemon
        try {
            // The daemon is created in every case but only started with a valid serial.
            dirScanDaemon = new DirScanDaemon(this);
            if (getConfig().isSernoOK()) {
                dirScanDaemon.start();
                if (log.isDebugEnabled()) {
                    log.debug("Scan Daemon started");
                }
            }
        }
        catch (Exception e) {
            log.error("Directory Scan Daemon cannot be started", e);
            writeSpooler_ans(111, "Directory Scan Daemon cannot be started");
        }
        // initialize event-daemon
        try {
            eventHandler = new EventHandler(this);
            eventHandler.setConfigdir(configdir);
            eventHandler.load();
        }
        catch (Exception e) {
            log.error("EventHandler cannot be started", e);
            writeSpooler_ans(-112, "EventHandler cannot be started");
            System.exit(-112);
        }

        //ShutdownHook
        addShutdownhook();

        // With -std, a thread reads standard input line by line. A case-insensitive "QUIT" calls
        // shutdown and exits with 0. End of input ends the thread without exiting.
        if (STDOn) {
            // Standard Input start Thread
            Thread thread = new Thread("STDonThread") {
                public void run() {
                    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
                    try {
                        while (!br.ready()) {
                            String line = br.readLine();
                            if (line == null) {
                                // stdin geschlossen: es kommt kein QUIT mehr
                                break;
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("line=" + line + line.length());
                            }
                            if (line != null && line.equalsIgnoreCase("QUIT")) {
                                shutdown();
                                log.info("System.exit");
                                System.exit(0);
                            }
                        }
                    }
                    catch (IOException e) {
                        log.error(e);
                    }
                }
            };
            thread.start();
        }
        // The OK line is written only if no positive error code was written before. Otherwise the
        // first error message becomes spooler.ans.
        writeSpooler_ans(0, "OK. Spooler is started.");
        boolean ret=answerfiletemp.renameTo(new File(answerfilename));
        if (!ret) {
            log.error(answerfiletemp.toString() + " kann nicht umbenannt werden zu " + answerfilename);
        }
    }

    /**
     * Does not stop components: it marks the status, logs every thread in the caller's group at
     * error level with a 1 ms pause between them, and sets STOPPED.
     */
    public void shutdown() {
        status = SpoolerStatus.STOPPING;
        log.error("Shutdown wurde aufgerufen");
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        log.error("tg=" + tg);
        tg.list();
        // The array is sized before enumerate fills it, so threads that ended in between leave
        // null slots. The NullPointerException catch skips those slots.
        Thread[] tarr = new Thread[tg.activeCount()];
        tg.enumerate(tarr);
        for (int i = 0; i < tarr.length; i++) {
            try {
                log.error("Thread=" + tarr[i].toString() + ",isAlive()=" + tarr[i].isAlive() + ",isDaemon()=" + tarr[i].isDaemon() + ",isInterrupted()=" +
                             tarr[i].isInterrupted());
                if (Thread.currentThread() != tarr[i]) {
                    Thread.sleep(1);
                }
            }
            catch (NullPointerException e) {
            }
            catch (Exception ex) {
                log.error(ex);
            }
        }
        status = SpoolerStatus.STOPPED;
    }
    public SpoolerStatus getStatus(){
        return status;
    }
    /**
     * The JVM runs this at exit. It only logs and updates the status through shutdown; the Spring
     * contexts have their own hooks.
     */
    private void addShutdownhook() {
        // shutdown hock
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    log.info("------------------ SHUTDOWN HOOK CALLED -------------- ");
                    shutdown();
                }
                catch (Exception exc) {
                    log.error(exc);
                }
                finally
                {
                    log.info("----- SPOOLER STOPPED -----");
                }
            }
        });
    }

    /**
     * "-v" or "-ver" prints the version, "-shutdown [host]" sends a shutdown command to
     * ClientDaemon.PORT, and the help switches print usage. Any other arguments start the spooler.
     */
    public static void main(String[] args) throws Exception {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        System.out.flush();

        if (args.length > 0 && (args[0].equals("-v") || args[0].equals("-ver"))) {
            System.out.println("OMS-Spooler Version " + OMSSpoolerVersion.getVersion());
            return;
        }
        else if (args.length > 0 && args[0].equalsIgnoreCase("-shutdown")) {
            try {
                InetAddress IP;
                if (args.length > 1) {
                    IP = InetAddress.getByName(args[1]);
                }
                else {
                    IP = InetAddress.getLocalHost();
                }
                // The command is sent gzip-compressed. The process then sleeps 10 seconds before
                // returning.
                String shutdown =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Command>shutdown</Command>";
                Socket s = new Socket(IP, ClientDaemon.PORT);
                OutputStream out = s.getOutputStream();
                GZIPOutputStream zout = new GZIPOutputStream(out);
                zout.write(shutdown.getBytes());
                zout.finish();
                zout.flush();
                out.write("</Command>".getBytes());
                Thread.sleep(10000);
                if (log.isDebugEnabled()) {
                    log.debug("shutdown sent on " + IP);
                }
            }
            catch (Exception ex) {
                log.error(ex);
                log.info("-shutdown [Host]");
            }
            return;
        }

        else if (args.length > 0 && args[0].endsWith("?") | args[0].equals("-help") | args[0].equals("/help") | args[0].equals("help")) {
            System.out.println("Parameter:");
            System.out.println("-configfile=<configFilename>");
            System.out.println("-configdir=<configDirectory>");
            System.out.println("-v (zeigt die Version an)");
            System.out.println("-shutdown [Host] beendet den Server");
        }
        else {
            System.out.println("OMS-Spooler Version " + OMSSpoolerVersion.getVersion());
            // "-stdfile" anywhere in the arguments sends standard output and error to files in
            // ../log. Otherwise both go to log4j loggers through autoflushing PrintStreams, output
            // at INFO and errors at ERROR.
            boolean standartStreamsToFile=false;
            try {
                for (int i = 0; i < args.length && !standartStreamsToFile; i++) {
                    String argument = args[i];
                    if (argument.equals("-stdfile")) {
                        standartStreamsToFile=true;
                    }
                }
            }
            catch(Throwable t) {
            }
            if (standartStreamsToFile) {
                File logDir=new File("..","log");
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }
                StdoutStream stdout=new StdoutStream(new File(logDir,"spooler.std.out"),System.out);
                StdoutStream stderr=new StdoutStream(new File(logDir,"spooler.std.error"),System.err);
                System.setOut(stdout);
                System.setErr(stderr);

            }else{
                System.setErr(new PrintStream(new LoggingOutputStream(Logger.getLogger("spooler.std.error"), Level.ERROR), true));
                System.setOut(new PrintStream(new LoggingOutputStream(Logger.getLogger("spooler.std.out"), Level.INFO), true));
            }

            // Logging the banner at INFO, ERROR, WARN and DEBUG makes it show up under any of
            // those log thresholds.
            String restartMessage="*********************** RESTART OMS-SPOOLER "+OMSSpoolerVersion.getVersion()+" ***************************";
            log.info(restartMessage);
            log.error(restartMessage);
            log.warn(restartMessage);
            log.debug(restartMessage);

            new RuntimeInfoQuery().withExtraProperties(
                new RuntimeInfoQuery.VersionPropertiesLoader(
                    "spooler.version",
                    "de/welreren/spooler/build.properties"
                )
            ).query(log);
            log.info("*********************");
            //initialize config vars
            // -configdir= gibt das Konfigurationsverzeichnis vor: dort liegt auch spoolerinst.xml
            String configDirArg = getConfigDirArgument(args);
            if (configDirArg != null) {
                Config.ConfigDir = configDirArg;
            }
            // A failing Config.init is only printed; the spooler is still created and started.
            try {
                Config.init();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (configDirArg != null) {
                Config.ConfigDir = configDirArg;
            }
            //get new Object
            SpoolerInt spooler = new Spooler();
            spooler.init(args);
            // stop skips components that were never created, so it can clean up after a start that
            // failed partway. The JVM then exits with -1.
            try {
                spooler.start();
            } catch (Exception e) {
                log.error("can't start spooler",e);
                spooler.stop();
                System.exit(-1);
            }
        }
    }

    /**
     * Das Verzeichnis aus "-configdir=" (mit Trennzeichen am Ende), wenn es existiert, sonst null.
     */
    static String getConfigDirArgument(String[] args) {
        // Arguments are trimmed. Paths that are not directories are ignored, and the last valid
        // -configdir wins.
        String result = null;
        for (int i = 0; i < args.length; i++) {
            String argument = args[i].trim();
            if (argument.startsWith("-configdir=")) {
                String dir = argument.substring(11);
                if (!dir.endsWith(File.separator)) {
                    dir = dir + File.separator;
                }
                if (new File(dir).isDirectory()) {
                    result = dir;
                }
            }
        }
        return result;
    }
    public UserServiceSynchronizer getUserServiceSynchronizer() throws Exception {
        return UserServiceSynchronizerFactory.getInstance();
    }
    /**
     * Synchronized, so concurrent first callers start the LDAP context only once. A start failure
     * is rethrown as RuntimeException.
     */
    public synchronized LdapService getLdapService() {
        if (ldapContext==null) {
            try{
                startLDAPContext();
            }
            catch(Exception e) {
                throw new RuntimeException("can't initialize ldap context",e);
            }
        }
        return (LdapService)ldapContext.getBean("ldapService");
    }
    public UserService getUserService() {
        return userService;
    }
    /**
     * Null until initSpoolerConfig has built the Config.
     */
    public Config getConfig() {
        return config;
    }
    public Variables getVariables() {
        return variables;
    }

    private void setVariables(Variables newVariables) {
        variables = newVariables;
    }
    public TaskHandlerDaemon getTaskHandler() {
        return taskHandler;
    }
    public EventHandler getEventHandler() {
        return eventHandler;
    }
    public PrinterStatus getPrinterStatusDaemon() {
        return printerStatusDaemon;
    }
    public JobSchedulingService getJobSchedulingService() {
        return jobSchedulingService;
    }
    /**
     * Uses spooler.server-name when set, otherwise the local address's host name. If that is
     * empty, the address's toString form is used.
     */
    public String getServerName() {
        String name = Config.getProperty("spooler.server-name", null);
        if (name == null) {
            name = localAddress.getHostName();
        }
        if (name.isEmpty()) {
            name = localAddress.toString();
        }
        return name;
    }
    public IPPPrinterStateService getIPPPrinterStateService() {
        return ippPrinterStateService;
    }
    public SAPCom getSAPServer() {
        return sapComm;
    }
    /**
     * Without a SAPCom, one is created and started only when SAP is active, JCo loads, BC-XOM is
     * on and the serial is valid. An existing one is restarted through stopStartOMS under the same
     * four conditions. Otherwise nothing happens.
     */
    synchronized public void restartSAP() {
        if (sapComm == null) {
            if (getConfig().isSAPactiv() && jcocheck() && getConfig().isBC_XOM_ON() && getConfig().isSernoOK()) {
                sapComm = new SAPCom(this);
                try {
                    sapComm.setAddress(SAPAddress);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                sapComm.startOMS();
            }
        }
        //SAP neu starten?
        else if (getConfig().isSAPactiv() && jcocheck() && getConfig().isBC_XOM_ON() && getConfig().isSernoOK()) {
            sapComm.stopStartOMS();
            if (log.isDebugEnabled()) {
                log.debug("sapComm.stopstartOMS()");
            }
        }
    }
    public ProgramExecutor getProgramExecutor() {
        return executor;
    }
    
    /**
     * The LPD, client and language part runs only once start has set the job handler. The SAP part
     * runs on every change and relies on getSAPServer returning the object jbInit created.
     */
    private void config_dataChanged(DataChangedEvent e) {
        if (jobHandler != null) {
            // LPD is stopped and then started again only when still active with a valid serial, so
            // port or timeout changes take effect.
            stopLPDService(); 
            try {
                if (getConfig().isLPDactiv() && getConfig().isSernoOK()) {
                    startLPDService();
                }
            }
            catch (Exception ex) {
                writeSpooler_ans(106, ex.getMessage());
                log.error("LPD cannot be started", ex);
                writeSpooler_ans(106, "LPD cannot be started");
            }

            if (clientDaemon!=null)clientDaemon.sendtoallConnections(getConfig().createConfigDocument());
            if (!oldServerlang.equals(getConfig().getServerlanguage())){
                setLanguageResource();
            }
        }
        //SAP
        sapConfig = getSAPServer().getConfigData();
        sapUserData = getSAPServer().getSAPData(); 
        getSAPServer().setAddress(SAPAddress);

        // Slots 4 and 5 and user-data slots 0 to 4 are refilled from Config, in the reverse
        // direction of jbInit. A null slot 5 in the user data becomes an empty string.
        sapConfig[5] = getConfig().getROMS();
        sapConfig[4] = getConfig().getSAPDirectory();
        getSAPServer().setConfigData(sapConfig);

        String Hosts = getConfig().getSAPHostName();
        sapUserData[0] = getConfig().getSAPUser();
        sapUserData[1] = getConfig().getSAPPassword();
        sapUserData[2] = Hosts;
        sapUserData[3] = getConfig().getSAPSystemNo();
        sapUserData[4] = getConfig().getSAPMandant();
        if (sapUserData[5] == null) sapUserData[5] = "";
        getSAPServer().setSAPData(sapUserData); 
        if (sapComm!=null){
            // The SAP interface is stopped when its state is 0 and SAP is no longer active. It is
            // started when the state is not 0 and all four start conditions hold.
            if (getSAPServer().getOMSServerState() == 0 && !getConfig().isSAPactiv()) { 
                sapComm.stopOMS();
            }
            if (getSAPServer().getOMSServerState() != 0 && getConfig().isSAPactiv() && jcocheck() && getConfig().isBC_XOM_ON() && getConfig().isSernoOK()) {
                sapComm.startOMS();
            }
        }
    }

    /**
     * Tests whether the JCo library is on the classpath by loading one of its classes by name. A
     * failed load is logged at error level and yields false.
     */
    private boolean jcocheck() {
        try {
            // jCO testen
            getClass().getClassLoader().loadClass("com.sap.conn.jco.JCoContext");
            if (log.isDebugEnabled()) {
                log.debug("jCO exist");
            }
            return true;
        }
        catch (Exception ex) {
            log.error("JCO not installed",ex);
            return false;
        }
    }
    /**
     * The temporary file is written only if it does not exist yet or the code is negative, so the
     * first positive code wins. Example: 101, then 114, leaves 101 in the file. A later -104
     * overwrites it, renames it to spooler.ans and exits the JVM with -104.
     */
    private void writeSpooler_ans(int errcode, String msg) {
        try {
            if (!answerfiletemp.exists() || errcode < 0) {
                FileWriter fw = new FileWriter(answerfiletemp);
                fw.write("" + errcode + "\n" + msg);
                fw.close();
                if (errcode < 0) {
                    boolean ret = answerfiletemp.renameTo(new File(answerfilename));
                    if (!ret) {
                        log.error(answerfiletemp.toString() + " kann nicht umbenannt werden zu " + answerfilename);
                    }
                    System.exit(errcode);
                }
            }
        }
        catch (Exception ex) {
            log.error(answerfilename + " kann nicht geschrieben werden" , ex);
        }
    }

    /**
     * A language missing from the available list is replaced by "en" and saved. The country is
     * "DE" for "de" and "US" otherwise, so "fr" becomes fr_US. The bundle is reloaded under the
     * new default locale.
     */
    private void setLanguageResource() {
        String lang = getConfig().getServerlanguage();
        Vector aLangs = getConfig().getAvailableLanguage();
        boolean found = false;
        for (int i = 0; i < aLangs.size(); i++) {
            if (aLangs.get(i).toString().equals(lang)) {
                found = true;
            }
        }
        if (found==false) {
            getConfig().setServerlanguage("en");
            getConfig().save();
        }
        String country = "DE";
        if (getConfig().getServerlanguage().equalsIgnoreCase("de") == false) {
            country = "US";
        }
        Locale.setDefault(new Locale(getConfig().getServerlanguage(), country));
        Config.res = new ResourceBundleWrapper(
            ResourceBundle.getBundle(this.getClass().getPackage().getName() + ".lang")
        );
    }
    private void setDhcpOn(boolean dhcpOn) {
        this.dhcpOn = dhcpOn;
    }
    /**
     * True only when "-dhcp" was among the arguments.
     */
    public boolean isDhcpOn() {
        return dhcpOn;
    }
    public InetAddress getLocalAddress() {
        return localAddress;
    }
    static public SpoolerInt getSpoolerInstance() {
        return sharedSpooler;
    }
    static public void setSpoolerInstance(SpoolerInt aSpooler) {
        sharedSpooler = aSpooler;
    }
    public PrinterManagerImpl getPrinterManager() {
        return printerManager;
    }
    public OMS2OMSService getOMS2OMSService() {
        return oms2omsService;
    }
    public HTTPService getHTTPService() {
        return httpService;
    }
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }
    /**
     * At most 25 concurrent LPD requests unless spooler.lpd.active-requests says otherwise.
     */
    private int getMaxLPDRequestsNumber() {
        getConfig();
        return Config.getIntProperty("spooler.lpd.active-requests", 25);
    }
    /**
     * Lifecycle states in the order they are set: STARTING at construction, STARTED by start,
     * STOPPING and STOPPED by shutdown.
     */
    static public enum SpoolerStatus{
        STARTING
        ,STARTED
        ,STOPPING
        ,STOPPED
    }
}
