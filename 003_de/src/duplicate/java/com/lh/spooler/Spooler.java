/*
 * Builds, starts and stops one spooler server process and hands its services to the rest of the
 * program. initialize redirects the standard streams, logs runtime details, creates a Spooler,
 * registers it as the shared instance and calls start; if start throws, it calls stop and exits
 * with -1. start brings services up in a fixed order, because later steps read fields that earlier
 * steps fill: timer, local address, queues, security, DAOs, users, printers, Spring contexts, job
 * handler, then the input daemons in jbInit. stop tears the fields down with null checks, so a
 * partly started spooler can be stopped. The startup result goes to an answer file through
 * writeSpooler_ans, which also ends the process on negative codes.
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
import com.lh.util.Streams;
import com.welreren.oms.invoker.service.security.HmacSignatureService;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import de.welreren.spooler.bcxom.BCXOMJobNotificationService;
import de.welreren.spooler.command.GetServerDebugData_CMD;
import de.welreren.spooler.dao.DAORegistry;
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
import de.welreren.spooler.monitor.MonitoringService;
import de.welreren.spooler.monitor.PerfomanceMonitorWriter;
import de.welreren.spooler.monitor.writer.CSVLogValuesWriter;
import de.welreren.spooler.monitor.writer.InfluxDBLogValuesWriter;
import de.welreren.spooler.monitor.writer.InfluxDBRemoteValuesWriter;
import de.welreren.spooler.monitor.writer.MonitorWriter;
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
import de.welreren.spooler.service.input.SpoolJobProducerSessionService;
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
import de.welreren.util.RuntimeInfoQuery;
import de.welreren.util.ThreadNameUtil;
import de.welreren.util.invocation.InvocationQueue;
import de.welreren.util.invocation.InvocationQueueInt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;

/**
 * Central SpoolerInt implementation. Nearly every field starts out null and is filled by one step
 * of start, and the getters below return those fields as they are. Components built during start
 * receive this instance or reach it through getSpoolerInstance, so a getter called before its step
 * has run returns null, or throws if it looks up a bean.
 */
public class Spooler implements SpoolerInt
{
// -----------------------------------------------------------------------------

  public static Logger log = Logger.getLogger("spooler"); 
  /**
   * Logged once start has finished every step. The matching stop marker is logged from the JVM
   * shutdown hook, not from stop.
   */
  private final static String SPOOLER_STARTED_MESSAGE = "----- SPOOLER STARTED -----";
  private final static String SPOOLER_STOPPED_MESSAGE = "----- SPOOLER STOPPED -----";
  /**
   * Instance configuration that supplies the install, logs, work and internal-config directories.
   * Global properties are read separately through the static Config methods.
   */
  private final Config config;
  /**
   * Legacy daemons created in jbInit. A field stays null when its constructor throws and the
   * failure is only recorded, or, for clientDaemon, when the java client is disabled by property.
   */
  private ClientDaemon clientDaemon;
  private DirScanDaemon dirScanDaemon;
  private Variables variables;
  private TaskHandlerDaemon taskHandler;
  private EventHandler eventHandler;
  private ProgramExecutor executor;
  private LPDStarter lpdStarter;
  private PrinterStatus printerStatusDaemon;

  /**
   * Compared with the configured server language in config_dataChanged. It starts out empty and is
   * not reassigned in this class, so any change event with a non-empty server language reloads the
   * language resource.
   */
  private String oldServerlang = "";

  /**
   * Resolved in initSpoolerConfig. HTTP, LPD and OMS2OMS setup substitute it wherever the host
   * property holds the placeholder value "spooler", so those steps must run after
   * initSpoolerConfig.
   */
  private InetAddress localAddress;
  /**
   * Final answer-file path. writeSpooler_ans writes only to answerfiletemp, and the result becomes
   * visible here when the temp file is renamed, either at the end of jbInit or on a fatal negative
   * code. Example: logs directory /opt/s/logs gives /opt/s/logs/spooler.ans.
   */
  private final String answerfilename;
  private final File answerfiletemp;

  /**
   * When true, jbInit starts a thread that reads standard input and shuts the process down on a
   * QUIT line.
   */
  private final boolean STDOn;

  /**
   * Lifecycle flag. start sets STARTED after all services are up, and shutdown sets STOPPING and
   * then STOPPED. stop leaves it unchanged.
   */
  private SpoolerStatus status = SpoolerStatus.STARTING;

  /**
   * Falls back to localAddress in initSpoolerConfig when nothing has set it before. No other code
   * in this class assigns it.
   */
  private InetAddress sapAddress;
  /**
   * Process-wide instance set by initialize before start runs. Steps inside start depend on it,
   * for example jbInit reads the serial key through getSpoolerInstance.
   */
  private static SpoolerInt sharedSpooler;

  /**
   * Created by JobHandlerFactory in start and started later in jbInit. stop sets it back to null,
   * and config_dataChanged treats null as "spooler not running".
   */
  private AbstractJobHandler jobHandler;
  private InfoJobQueueProcessingService ijQueueProcessingService;
  private AbstractReporter failOverReporter;
  private DAORegistry daoRegistry;
  private PrinterManagerImpl printerManager;
  private IPPPrinterStateService ippPrinterStateService;
  private OMS2OMSService oms2omsService;
  private AbstractHTTPService httpService;
  private InvocationQueueInt invocationQueue;

  private JobSchedulingService jobSchedulingService;
  private Timer timer;
  private UserService userService;
  private SecurityService securityService;
  private SecureSignatureService signatureService;
  private TokenService tokenizer;

  /**
   * Three Spring contexts. eomsProxyContext and applicationContext are built during start.
   * ldapContext is built lazily on the first getLdapService call and may never exist.
   */
  private ClassPathXmlApplicationContext eomsProxyContext;
  private ClassPathXmlApplicationContext applicationContext;
  private ClassPathXmlApplicationContext ldapContext;

  /**
   * Filled once by initMonitorWriters at the end of start. A timer task runs every writer in it
   * every minute, and stop closes them quietly.
   */
  private @Nonnull final List<MonitorWriter> monitorWriters;

  /**
   * Used only to name the property in the warning for an unknown API version.
   */
  private static final String PROPERTY_INFLUX_API_VERSION = "spooler.monitor.influxdb-remote.api-version";

  /**
   * Only derives the two answer-file paths and creates the empty writer list; no service is
   * started here. start, or initialize, must follow before any getter returns a useful value.
   */
  public Spooler(boolean aStdOn, @Nonnull Config aConfig)
  {
    this.STDOn = aStdOn;
    config = aConfig;

    answerfilename = config.getLogsDirectory().resolve("spooler.ans").toString();

    answerfiletemp = config.getLogsDirectory().resolve("spooler_ans.tmp").toFile();

    monitorWriters = new ArrayList<>();
  }

  /**
   * Adapts printer-manager events into broadcasts to connected clients. Each message is keyed by
   * the command class name, "@", and the printer locator, so every printer has its own key for
   * each kind of command.
   */
  private PrinterManagerListenerInt getPrinterManagerListener() {
    return new PrinterManagerListenerAdapter() {
      @Override public void printerCreated(PrinterDescriptor aDescriptor) {
        Connection.broadcastMessage(CreatePrinter_CMD.class.getName()+"@"+aDescriptor.getPrinterLocator(),new CreatePrinter_CMD(aDescriptor));
      }

      @Override public void printerUpdated(PrinterDescriptor aDescriptor) {
        Connection.broadcastMessage(UpdatePrinter_CMD.class.getName()+"@"+aDescriptor.getPrinterLocator(),new UpdatePrinter_CMD(aDescriptor));
      }

      @Override public void printerDeleted(PrinterDescriptor aDescriptor) {
        Connection.broadcastMessage(DeletePrinter_CMD.class.getName()+"@"+aDescriptor.getPrinterLocator(),new DeletePrinter_CMD(aDescriptor.getPrinterLocator()));
      }

      // The job locator is ignored. The broadcast carries the printer's queue size as read from
      // the descriptor at the moment the event fires.
      @Override public void jobAdded(PrinterDescriptor aDescriptor, JobLocator aJobLocator)
      {
        Connection.broadcastMessage(UpdatePrinterQueueState_CMD.class.getName()+"@"+aDescriptor.getPrinterLocator(),new UpdatePrinterQueueState_CMD(aDescriptor.getPrinterLocator(),aDescriptor.getQueueSize()));
      }

      // Same message as jobAdded. Clients learn only the new queue size, not which job left.
      @Override public void jobRemoved(PrinterDescriptor aDescriptor, JobLocator aJobLocator)
      {
        Connection.broadcastMessage(UpdatePrinterQueueState_CMD.class.getName()+"@"+aDescriptor.getPrinterLocator(),new UpdatePrinterQueueState_CMD(aDescriptor.getPrinterLocator(),aDescriptor.getQueueSize()));
      }
    };
  }

  private void startOMSContext() {
    Properties properties = new Properties(Config.getProperties());
    String spoolerHost = getLocalAddress().getHostAddress();
    String host = properties.getProperty("spooler.http-service.host","spooler");
    if (host.equalsIgnoreCase("spooler")) {
      properties.setProperty("spooler.http-service.host",spoolerHost);
    }
    log.info("spooler.http-service.host: "+properties.getProperty("spooler.http-service.host"));
    log.info("spooler.http-service.port: "+properties.getProperty("spooler.http-service.port"));
    applicationContext = new ClassPathXmlApplicationContext(new String[]{
        "de/welreren/spooler/spring/oms.xml",
        "de/welreren/spooler/spring/security.xml",
        "de/welreren/spooler/ws/input/spring/inputservice.xml"});
    applicationContext.registerShutdownHook();
    PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
    cfg.setLocation(new ClassPathResource("de/welreren/spooler/spring/oms.properties"));
    // With local override on, the values passed to setProperties win over the same keys in the
    // classpath oms.properties.
    cfg.setLocalOverride(true);
    cfg.setProperties(properties);
    cfg.postProcessBeanFactory(applicationContext.getBeanFactory());

    // init all context-local beans which aren't references by any client-beans
    applicationContext.getBean("systemService");
    applicationContext.getBean("searchService");
    applicationContext.getBean("omsQuartzFactory");
    applicationContext.getBean("quartzRegistry");
  }

  /**
   * Called by start after jbInit. It resets the search service and then schedules the user sync
   * task on the system timer with zero delay, repeating at the computed interval. It therefore
   * needs both the timer and applicationContext to exist.
   */
  public void initSpoolerContextsAfterLegacyStarted() throws Exception {
    // reset search service state
    SearchService searchService = (SearchService)applicationContext.getBean("searchService");
    searchService.reset();
    // start user service synchronizer
    String syncUsersType = Config.getProperty("spooler.user-service.users-synchronization","local","ldap");
    String syncPoliciesType = Config.getProperty("spooler.user-service.policies-synchronization","local","ldap");
    int interval = getUserServiceSyncInterval(syncUsersType,syncPoliciesType);
    getSystemTimer().schedule(createUsersFileWatcherTask(),0,interval);
    log.info("starting user-service synchronization of types for users: ["+syncUsersType+"], policies: ["+syncPoliciesType+"], using sync interval " + interval+" ms");
  }

  /**
   * Picks the floor by sync type and clamps the configured interval to it. Example: users "ldap"
   * and policies "ldap" give a floor of 20000, and a configured 10000 is raised to 20000 with a
   * warning. Users "local" and policies "ldap" give 5000, so a configured 8000 is kept. With the
   * property unset, the floor itself is used.
   */
  private int getUserServiceSyncInterval(String aSyncUsersType, String aSyncPoliciesType) {
    // if both sync types aren't local - use secure interval of 20 seconds
    int minValue = (!"local".equalsIgnoreCase(aSyncUsersType) && !"local".equalsIgnoreCase(aSyncPoliciesType)) ? 20000 : 5000;
    int syncInterval = Config.getIntProperty("spooler.user-service.sync-interval",minValue);
    if (syncInterval<minValue) {
      log.warn("\"spooler.user-service.sync-interval\" with users sync type["+aSyncUsersType+"], "
          +"policies sync type ["+aSyncPoliciesType+"] is set to "+syncInterval+", minimal value is "+minValue+" (ms)"
          +" -> falling back to minimal value");
      syncInterval = minValue;
    }
    return syncInterval;
  }

  /**
   * Catches Throwable so a failing context close is only logged and stop goes on with the
   * remaining services. The field is left set.
   */
  private void stopOMSContext()
  {
    if ( applicationContext!=null ) {
      try {
        applicationContext.close();
      } catch ( Throwable t ) {
        log.warn("can not stop oms-context: "+t.getMessage());
      }
    }
  }

  /**
   * The single-file constructor loads and refreshes the context at once. The getEOMS* getters look
   * beans up here, so they fail before this step.
   */
  private void startEOMSContext() throws Exception
  {
    eomsProxyContext = new ClassPathXmlApplicationContext("de/welreren/spooler/eoms/eoms-service.xml");
    eomsProxyContext.registerShutdownHook();
  }

  private void stopEOMSContext()
  {
    if ( eomsProxyContext!=null ) {
      eomsProxyContext.close();
    }
  }

  /**
   * Built with refresh disabled so the placeholder configurer can be registered before any bean is
   * created, then refreshed by hand. Properties are copied rather than layered, and oms.properties
   * values are again overridden by the global ones.
   */
  private void startLDAPContext() throws Exception
  {
    ldapContext = new ClassPathXmlApplicationContext(new String[]{
        "de/welreren/spooler/spring/ldap.xml"
    },false);
    Properties properties = new Properties();
    properties.putAll(Config.getProperties());
    PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
    cfg.setLocation(new ClassPathResource("de/welreren/spooler/spring/oms.properties"));
    cfg.setLocalOverride(true);
    cfg.setProperties(properties);
    ldapContext.addBeanFactoryPostProcessor(cfg);
    ldapContext.refresh();
    ldapContext.registerShutdownHook();
  }

  private void stopLDAPContext()
  {
    if ( ldapContext !=null ) {
      ldapContext.close();
    }
  }

  /**
   * Reads the work directory from the global properties, or from the classpath oms.properties when
   * the global set or the key is missing; in that case the classpath file replaces the whole
   * property set. The starter is always constructed but only started when LPD is active and
   * isSernoOK holds. The timeout is multiplied by 100 before it is passed on, so 30 becomes 3000.
   * It needs the jobProducerSessionServiceRemote bean, so it must run after startOMSContext.
   */
  private void startLPDService() throws Exception
  {
    Config cfg = getConfig();
    int lpdPort = cfg.getLPDPort();
    int lpdTimeout = cfg.getLPDTimeout();
    boolean lpdKeepOrder = cfg.isLogicalQueueActive();
    Properties properties = Config.getProperties();
    // ensure that work-dir is set
    if (properties==null || properties.getProperty("oms.input.remote.work-dir")==null)
    {
      // load defaults from class-path
      properties = new Properties();
      properties.load(Thread.currentThread().getContextClassLoader().getResourceAsStream("de/welreren/spooler/spring/oms.properties"));
    }
    Path lpdWorkDir = Paths.get(properties.getProperty("oms.input.remote.work-dir").trim());
    lpdStarter = new LPDStarter(localAddress.getHostAddress(),lpdPort,lpdTimeout*100,lpdKeepOrder,getMaxLPDRequestsNumber(),
        (SpoolJobProducerSessionService)applicationContext.getBean("jobProducerSessionServiceRemote"),lpdWorkDir);
    if (cfg.isLPDactiv() && cfg.isSernoOK())
    {
      log.info("starting lpd, port ["+lpdPort+"], timeout ["+lpdTimeout+"], keepOrder ["+lpdKeepOrder+"]");
      lpdStarter.start();
    }
  }

  /**
   * Nulls the field so the pool-size getters return 0 and config_dataChanged can build a fresh
   * starter.
   */
  private void stopLPDService()
  {
    if (lpdStarter!=null)
    {
      lpdStarter.stop();
      lpdStarter = null;
    }
  }

  /**
   * Returns 0 when no starter exists, which is the case before start and after a stop.
   */
  @Override
  public int getCurrentLPDPoolSize()
  {
    return (lpdStarter != null) ? lpdStarter.getCurrentPoolSize() : 0;
  }

  @Override
  public int getMaxLPDPoolSize()
  {
    return (lpdStarter != null) ? lpdStarter.getMaxThreads() : 0;
  }

  /**
   * When UPS input is active and isSernoOK holds, builds a full OMS2OMS service: DAO, an HTTP
   * transporter on the system timer, a receiver on the UPSIn port, and a dispatcher with one
   * processor per message class. Otherwise a stub is started, so the field is non-null after this
   * step either way. It needs daoRegistry and the timer, which start creates earlier.
   */
  private void startOMS2OMSService() throws Exception
  {
    Config cfg = getConfig();
    if (cfg.isUPSIn_activ() && cfg.isSernoOK())
    {
      String protocol = Config.getHTTPProtocol();
      String host = Config.getProperty("spooler.http-service.host","spooler");
      if ( host.equalsIgnoreCase("spooler") ) {
        host = getLocalAddress().getHostAddress();
      }
      String port = String.valueOf(cfg.getUPSIn_Port());
      oms2omsService = new OMS2OMSService();
      oms2omsService.setDAO(daoRegistry.getOMS2OMSDAO());
      OMS2OMSMessageTransporterInt transporter = new HTTPOMS2OMSMessageTransporter(oms2omsService,getSystemTimer());
      oms2omsService.setMessageTransporter(transporter);
      // The receiver's host follows the same "spooler" placeholder rule as the HTTP service. Its
      // optional public overrides are applied only when the property is non-blank after trimming.
      HTTPOMS2OMSMessageReceiver receiver = new HTTPOMS2OMSMessageReceiver(new HTTPOMS2OMSReceiverDescriptor(protocol,host,port));
      // perform spooler.o2o-service.[host|port|protocol].public properties
      String val = Config.getProperty("spooler.o2o-service.host.public","");
      if (!val.trim().isEmpty() ) {
        receiver.getHTTPService().setPublicHost(val);
      }
      val = Config.getProperty("spooler.o2o-service.port.public","");
      if (!val.trim().isEmpty() ) {
        // A non-numeric public port throws NumberFormatException, and the exception leaves start.
        receiver.getHTTPService().setPublicPort(Integer.parseInt(val));
      }
      val = Config.getProperty("spooler.o2o-service.protocol.public","");
      if (!val.trim().isEmpty() ) {
        receiver.getHTTPService().setPublicProtocol(val);
      }

      oms2omsService.setMessageReceiver(receiver);
      OMS2OMSMessageDispatcher dispatcher = new OMS2OMSMessageDispatcher(oms2omsService,5);
      oms2omsService.setMessageDispatcher(dispatcher);
      dispatcher.addMessageProcessor(GetPrinterInfo_CMD.class,new GetPrinterInfo_CMD_Processor(this));
      dispatcher.addMessageProcessor(SetPrinterInfo_CMD.class,new SetPrinterInfo_CMD_Processor(this));
      // New jobs arriving from other servers are handed to a processor rooted at the oms2oms
      // subdirectory of the work directory.
      dispatcher.addMessageProcessor(CreateNewJob_CMD.class, new CreateNewJob_CMD_Processor(this, config.getWorkDirectory().resolve("oms2oms").toFile()));
      dispatcher.addMessageProcessor(GetDestinationJobStatus_CMD.class,new GetDestinationJobStatus_CMD_Processor(this));
      dispatcher.addMessageProcessor(DestinationJobDeleted_MSG.class,new DestinationJobDeleted_MSG_Processor(this));
      dispatcher.addMessageProcessor(DestinationJobStateUpdated_MSG.class,new DestinationJobStateUpdated_MSG_Processor(this));
      dispatcher.addMessageProcessor(DestinationJobUnknown_MSG.class,new DestinationJobUnknown_MSG_Processor(this));
      dispatcher.addMessageProcessor(SourceJobStateUpdated_MSG.class,new SourceJobStateUpdated_MSG_Processor(this));
      dispatcher.addMessageProcessor(SourceJobDeleted_MSG.class,new SourceJobDeleted_MSG_Processor(this));
      oms2omsService.start();
    }
    else {
      oms2omsService = new OMS2OMSServiceStub(cfg);
      oms2omsService.start();
    }
  }

  /**
   * The field is set to null after stopping, so a second call does nothing.
   */
  private void stopOMS2OMSService()
  {
    if (oms2omsService!=null)
    {
      oms2omsService.stop();
    }
    oms2omsService = null;
  }

  /**
   * Registers static providers in HTTPServiceFactory that answer from job variables. Job data is
   * the SOURCENAME path, a named file is resolved under JOB_HOME, and the data type is DATATYPE.
   * The providers call getJobHandler only when asked, so they follow whichever handler is current.
   * The service then starts Jetty on the configured or default port, 62616.
   */
  private void startHTTPService() throws Exception
  {
    String protocol = Config.getHTTPProtocol();
    String host = Config.getProperty("spooler.http-service.host","spooler");
    if ( host.equalsIgnoreCase("spooler") ) {
      host = getLocalAddress().getHostAddress();
    }
    int port = Config.getIntProperty("spooler.http-service.port",62616);
    HTTPServiceFactory.setJobDataProvider(new JobDataProviderInt()
    {
      @Override
      public File getJobData(JobLocator aLocator)  throws Exception
      {
        return new File(getJobHandler().getJobVariable(aLocator,"SOURCENAME"));
      }

      @Override
      public File getData(JobLocator aLocator, String aFileName) throws Exception {
        return new File(getJobHandler().getJobVariable(aLocator,"JOB_HOME"),aFileName);
      }

      @Override
      public String getJobDataType(JobLocator aLocator) throws Exception
      {
        return getJobHandler().getJobVariable(aLocator,"DATATYPE");
      }
    });
    HTTPServiceFactory.setJobVariableProvider(new JobVariableProviderInt()
    {
      @Override
      public String getJobVariable(JobLocator aLocator, String aVariableName) throws Exception
      {
        return getJobHandler().getJobVariable(aLocator,aVariableName);
      }
    });
    List<HTTPAppDescriptor> apps;
    apps = new ArrayList<>();
    // The /oms web app is always deployed. /client is added only when client.war is on the
    // classpath, and then from that resource's URL.
    apps.add(new HTTPAppDescriptor("/oms","spooler.war",true));
    ClassPathResource clientWar = new ClassPathResource("client.war");
    if (clientWar.exists()) {
      log.info("****************************");
      log.info("* client.war detected -> will be deployed as /client web-app");
      log.info("****************************");
      apps.add(new HTTPAppDescriptor("/client",clientWar.getURL().toString(),false));
    }
    httpService = HTTPServiceFactory.createJettyService(protocol,host,port,apps);
    // perform spooler.http-service.[host|port|protocol].public properties
    String val = Config.getProperty("spooler.http-service.host.public","");
    if ( val.trim().length()!=0 ) {
      httpService.setPublicHost(val);
    }
    val = Config.getProperty("spooler.http-service.port.public","");
    if ( val.trim().length()!=0 ) {
      httpService.setPublicPort(Integer.parseInt(val));
    }
    val = Config.getProperty("spooler.http-service.protocol.public","");
    if ( val.trim().length()!=0 ) {
      httpService.setPublicProtocol(val);
    }
    httpService.start();
  }

  /**
   * Nulls the field, so getHTTPService returns null after stop.
   */
  private void stopHTTPService()
  {
    if (httpService!=null)
    {
      httpService.stop();
    }
    httpService = null;
  }

// -----------------------------------------------------------------------------
  private void initSpoolerConfig() throws Exception
  {
    try
    {
      File f = new File(answerfilename);
      if (f.exists())
      { boolean ret = f.delete();
        if(!ret)
          log.error(answerfilename+" konnte nicht gel\u00ef\u00bf\u00bdscht werden.");
      }
    }
    catch (Exception ex)
    { log.error(answerfilename+" konnte nicht gel\u00ef\u00bf\u00bdscht werden.", ex);
    }

    try
    {
      String address = getConfig().getLocalAddress();
      localAddress   = InetAddress.getByName(address);

      if (!isLocalAddress(localAddress))
      {
        throw new IllegalArgumentException("["+address+"] is not a local-address");
      }
    }
    catch (Exception e)
    {
      log.warn("IPAddress not valid, try to bind to local-host", e);
      localAddress = InetAddress.getLocalHost();
      writeSpooler_ans(114,"IPAddress not valid");
    }

    if (sapAddress == null)
    {
      sapAddress = localAddress;
    }
    getConfig().checkDN();

    if (!getConfig().isSernoOK())
    {
      writeSpooler_ans(113,"The Product Authorization Code is not valide.");
    }

  }
// -----------------------------------------------------------------------------
  private void startTimer()  throws Exception
  {
    timer = new Timer(ThreadNameUtil.getThreadName(getClass().getName()),false);
  }

  private void stopTimer()
  {
    if(timer!=null)
    {
      timer.cancel();
    }
  }
// -----------------------------------------------------------------------------
  private void startDAORegistry()  throws Exception
  {
    daoRegistry = new DAORegistry();
    daoRegistry.start();
  }

  private void stopDAORegistry()
  {
    if(daoRegistry!=null)
    {
      daoRegistry.stop();
    }
  }
// -----------------------------------------------------------------------------
  private void startPrinterManager()  throws Exception
  {
    // The broadcasting listener is attached before start is called on the manager.
    printerManager = new PrinterManagerImpl(daoRegistry.getPrinterDAO(),daoRegistry.getPrinterQueueDAO());
    printerManager.addListener(getPrinterManagerListener());
    printerManager.start();
  }

  private void stopPrinterManager()
  {
    if(printerManager!=null)
    {
      printerManager.stop();
    }
  }
// -----------------------------------------------------------------------------
  private void startIPPPrinterStateService() throws Exception
  {
    ippPrinterStateService = new IPPPrinterStateServiceImpl();
    ippPrinterStateService.start();
  }

  private void stopIPPPrinterStateService()
  {
    if (ippPrinterStateService!=null)
    {
      ippPrinterStateService.stop();
    }
  }
// -----------------------------------------------------------------------------
  private void startFailOverReporter() throws Exception
  {
    boolean active = "true".equalsIgnoreCase(Config.getProperties().getProperty("spooler.cluster.active","false"));
    if (active)
    {
      log.info("clustering enabled, starting fail-over-reporter service");
      failOverReporter = ReporterFactory.getRepoter(this,Config.getProperties());
      failOverReporter.start();
    }
    else
    {
      log.info("clustering disabled");
    }
  }

  private void stopFailOverReporter()
  {
    if(failOverReporter!=null)
    {
      failOverReporter.stop();
    }
    failOverReporter = null;
  }

  /**
   * Splits the comma list and trims each entry, so "TLSv1.2, TLSv1.3" becomes ["TLSv1.2",
   * "TLSv1.3"]. Without the property the list is just TLSv1. Any boot failure is rethrown
   * unchecked and aborts start. It runs before the HTTP and OMS2OMS services are created.
   */
  private void startSSLEnvironment()
  {
      String[] protocols = Config.getProperty("spooler.ssl.mode","TLSv1").split(",");
      for(int idx=0; idx<protocols.length; idx++ ) {
        protocols[idx] = protocols[idx].trim();
      }
      try {
        new SSLEnvironmentBooter()
            .withValidation(true)
            .withTrustStoreFile(null)
            .withTrustStorePassword(null)
            .withCustomProtocols(protocols)
            .boot();
      } catch ( Exception e ) {
        throw new RuntimeException(e.getMessage(),e);
      }
  }

  /**
   * Starts every service in dependency order. An exception from any step leaves the later fields
   * null, and initialize then calls stop and exits. Failures that are only recorded through
   * positive answer codes, such as LPD, let startup go on.
   */
  public void start() throws Exception {

    startTimer();

    // Sets localAddress, which the HTTP, LPD and OMS2OMS steps need.
    initSpoolerConfig();

    startInvocationQueue();

    // The signature service must exist before the tokenizer, which is handed that same instance.
    initSignatureService();
    initTokenizer();

    // Building the credentials service may already create the LDAP context through getLdapService
    // when users are not synchronized locally.
    startSecurityService();

    startDAORegistry();

    // Needs the DAO registry started just before.
    startUserService(config.getInternalConfigDirectoryStr());

    startSSLEnvironment();
    startPrinterManager();

    startIPPPrinterStateService();

    startOMS2OMSService();

    startEOMSContext();

    // The handler is created here but not started; jbInit starts it. The scheduling service and
    // the OMS context beans created below can already reach it.
    jobHandler = JobHandlerFactory.getJobHandler(this,Config.getProperties());

    jobSchedulingService = new DefaultJobSchedulingService(getJobHandler(),config.getInternalConfigDirectory());
    jobSchedulingService .start();

    // Created after the job handler and EOMS context. The BCXOM notification bean needed by the
    // system listener is looked up from this context right after.
    startOMSContext();

    SystemJobEventListener systemListener = new SystemJobEventListener(this, jobHandler, getBCXOMJobNotificationService());
    jobHandler.addInfoJobEventListener(systemListener);
    jobHandler.addSpoolJobEventListener(systemListener);
    ijQueueProcessingService = new InfoJobQueueProcessingServiceImpl(jobHandler);
    ijQueueProcessingService.start();
    // An LPD failure is recorded as code 106 and logged, and start continues without LPD.
    try {
      startLPDService() ;
    }
    catch (Exception e) {
      writeSpooler_ans(106,e.getMessage());
      log.error("LPD cannot be started", e ) ;
      writeSpooler_ans(106,"LPD cannot be started");
    }
    startHTTPService();

    // Loads users once right away; a failure is only logged. The periodic sync is scheduled later.
    try {
      getUserServiceSynchronizer().syncUsers();
    } catch (Exception e) {
      log.error("can't sync users list",e);
    }

    jbInit(config.getInternalConfigDirectoryStr());

    // Depends on jbInit having run, and on the timer and applicationContext created earlier.
    initSpoolerContextsAfterLegacyStarted();

    startFailOverReporter();
    log.info(SPOOLER_STARTED_MESSAGE);
    // STARTED is set before job resumption, which runs on a separate thread, so start returns
    // without waiting for it. If resumption fails, that thread logs a fatal error and calls stop.
    status = SpoolerStatus.STARTED;

    Thread t = new Thread(new Runnable() {
      @Override
      public void run()
      {
        try { jobHandler.resumeExecution(); } catch (Exception e) { log.fatal("can't resume spooler execution",e); Spooler.this.stop(); }
      }
    });
    t.setName("ResumeExecutionThread");
    t.start();

    // Monitors are set up last, once the spooler counts as started.
    initMonitorWriters();
    scheduleSystemTimer();
  }

  /**
   * CSV output is on unless the property disables it, the export format is off unless enabled, and
   * the remote writer is added only when fully configured. The list is filled once and never
   * shrinks.
   */
  private void initMonitorWriters() {
    // Standard-Logausgabe im CSV-Format
    if(Config.getBooleanProperty("spooler.monitor.scrappable.enabled",true))
    {
      monitorWriters.add(new MonitorWriter(this, new CSVLogValuesWriter("monitor.scrappable")));
      log.info("spooler.monitor.scrappable initiated");
    }
    // Export-Logausgabe im InfluxDB-Format
    if(Config.getBooleanProperty("spooler.monitor.export.enabled",false))
    {
      monitorWriters.add(new MonitorWriter(this, new InfluxDBLogValuesWriter("monitor.export")));
      log.info("spooler.monitor.export initiated" );
    }
    // Ausgabe an einen entfernten InfluxDB Server
    MonitorWriter influxDBMonitorWriter = initInfluxDBMonitorWriter();
    if (influxDBMonitorWriter != null)
    {
      monitorWriters.add(influxDBMonitorWriter);
      log.info("spooler.monitor.influx-remote initiated" );
    }
  }

  /**
   * All tasks share the single timer thread at fixed periods with zero initial delay, so a slow
   * task delays the others. By java.util.Timer rules, an exception escaping any task cancels the
   * whole timer. The writer task is scheduled only when at least one writer exists, and the
   * performance writer always runs.
   */
  private void scheduleSystemTimer() {

    if ( monitorWriters.size() != 0    )
    {
      timer.schedule(new java.util.TimerTask()
      {
        @Override
        public void run()
        {
          for (MonitorWriter monitorWriter : monitorWriters) {
            monitorWriter.run();
          }
        }
      }, 0, 60000);
    }
    final PerfomanceMonitorWriter performanceWriter = new PerfomanceMonitorWriter(this,"spooler.monitor-perfomance");
    timer.schedule(new java.util.TimerTask()
    {
      @Override
      public void run()
      {
        performanceWriter.run();
      }
    }, 0, 60000);

    final PluginActiveCommandsWatcher pluginActiveCommandsWatcher = new PluginActiveCommandsWatcher(this);
    pluginActiveCommandsWatcher.setRetriesNumber(Config.getIntProperty("spooler.plugin.active-command-watcher.retries",3));
    // Properties are given in seconds and turned into milliseconds, so a retry timeout of 5
    // becomes 5000 and a period of 60 becomes 60000.
    pluginActiveCommandsWatcher.setRetryTimeout(1000L*Config.getIntProperty("spooler.plugin.active-command-watcher.retry-timeout",5));
    timer.schedule(new java.util.TimerTask()
    {
      @Override
      public void run()
      {
        pluginActiveCommandsWatcher.run();
      }
    }, 0, 1000L*Config.getIntProperty("spooler.plugin.active-command-watcher.period",60));
  }

  /**
   * Needs both host and API version to be non-empty, otherwise it returns null quietly. "v1" needs
   * a database and "v2" needs a token, and a missing one gives a warning and null. The v1
   * credentials and the v2 org and bucket may be null. Versions are compared case-sensitively, so
   * "V1" reaches the unknown-version warning.
   */
  @Nullable
  private MonitorWriter initInfluxDBMonitorWriter() {
    String host = Config.getStringProperty("spooler.monitor.influxdb-remote.host");
    String apiVersion = Config.getStringProperty("spooler.monitor.influxdb-remote.api-version");
    if (!host.isEmpty() && !apiVersion.isEmpty()) {
      if (apiVersion.equals("v1")) {
        String database = getInfluxDBProperty("spooler.monitor.influxdb-remote.v1.database");
        return database == null ? null : new MonitorWriter(this, InfluxDBRemoteValuesWriter.createV1(host, database,
            Config.getProperty("spooler.monitor.influxdb-remote.v1.username", null),
            Config.getProperty("spooler.monitor.influxdb-remote.v1.password", null)));
      }
      if (apiVersion.equals("v2")) {
        String token = getInfluxDBProperty("spooler.monitor.influxdb-remote.v2.token");
        return token == null ? null : new MonitorWriter(this, InfluxDBRemoteValuesWriter.create(host, token,
            Config.getProperty("spooler.monitor.influxdb-remote.v2.org", null),
            Config.getProperty("spooler.monitor.influxdb-remote.v2.bucket", null)));
      }
      log.warn(String.format("property '%s' has unknown value (supported values are 'v1' and 'v2'), skipping InfluxDB monitor writer creation",PROPERTY_INFLUX_API_VERSION));
    }
    return null;
  }

  /**
   * Returns null for an empty value and logs which property is missing, so the caller can skip the
   * writer.
   */
  @Nullable
  private String getInfluxDBProperty(@Nonnull String aPropertyName) {
    String result = Config.getStringProperty(aPropertyName);
    if (result.isEmpty()) {
      log.warn(String.format("property '%s' is not set, skipping InfluxDB monitor writer creation"
          ,aPropertyName));
      return null;
    }
    return result;
  }

  /**
   * Tears down in roughly reverse start order. Each helper checks for null, so a partly started
   * spooler stops cleanly, as in the failure paths of initialize and of job resumption. An
   * exception from any step skips the rest, because finally only logs. It does not change status
   * and does not cancel the shutdown hook.
   */
  @Override
  public void stop()
  {
    log.info("try to stop spooler");

    try {
      // Writers are closed first, so the minute task does not work with services that are being
      // stopped.
      for(MonitorWriter monitorWriter : monitorWriters){
        Streams.closeSilently(monitorWriter);
      }
      if (jobSchedulingService!=null) {
        jobSchedulingService.stop();
      }
      stopIPPPrinterStateService();
      stopPrinterManager();
      stopOMS2OMSService();
      stopEOMSContext();
      stopOMSContext();
      stopLDAPContext();
      stopHTTPService();
      stopOMS2OMSService();
      stopLPDService();
      stopFailOverReporter();
      if (ijQueueProcessingService!=null) {
        ijQueueProcessingService.stop();
        ijQueueProcessingService = null;
      }
      // Nulling jobHandler also makes config_dataChanged ignore later configuration events.
      if (jobHandler!=null) {
        jobHandler.stop();
        jobHandler = null;
      }
      if (clientDaemon!=null) {
        clientDaemon.stop();
        clientDaemon = null;
      }
      if (dirScanDaemon!=null) {
        dirScanDaemon.stop();
        dirScanDaemon = null;
      }
      stopUserService();
      stopSecurityService();
      stopDAORegistry();
      stopInvocationQueue();
      stopTimer();
    } finally {
      log.info("spooler stopped");
    }
  }

  /**
   * Looked up by bean name on every call. applicationContext is null until startOMSContext, so
   * calling this earlier throws.
   */
  @Override
  public MonitoringService getMonitoringService()
  {
    return (MonitoringService)applicationContext.getBean("monitoringService");
  }

  public BCXOMJobNotificationService getBCXOMJobNotificationService()
  {
    return (BCXOMJobNotificationService)applicationContext.getBean("bcxomJobNotificationService");
  }

  /**
   * Served from the EOMS context, which exists only after startEOMSContext. This and the next
   * three getters throw before that step.
   */
  @Override
  public EOMSRegistry getEOMSRegistry()
  {
    return (EOMSRegistry)eomsProxyContext.getBean("eomsRegistry");
  }

  @Override
  public EOMSProcessService getEOMSProcessService()
  {
    return (EOMSProcessService)eomsProxyContext.getBean("eomsProcessService");
  }

  @Override
  public EOMSPrinterService getEOMSPrinterService()
  {
    return (EOMSPrinterService)eomsProxyContext.getBean("eomsPrinterService");
  }

  @Override
  public EOMSProgramService getEOMSProgramService()
  {
    return (EOMSProgramService)eomsProxyContext.getBean("eomsProgramService");
  }

  @Override
  public JobLogService getJobLogService()
  {
    return (JobLogService)applicationContext.getBean("jobLogService");
  }

  @Override
  public SpoolJobProducerFactory getLocalFileSpoolJobProducerFactory()
  {
    return (SpoolJobProducerFactory)applicationContext.getBean("localFileSpoolJobProducerFactory");
  }

  /**
   * Builds an HMAC signer keyed from spooler.api-key, which has a built-in default.
   */
  private void initSignatureService() {
    HmacSignatureService service = new HmacSignatureService();
    service.setTokenKey(Config.getProperty("spooler.api-key", "oms"));
    signatureService = service;
  }

  /**
   * The expiration comes from a property, and a non-numeric value such as "1h" falls back to 3600.
   * The tokenizer shares the signature service created just before, so initSignatureService must
   * run first.
   */
  private void initTokenizer() {
    tokenizer = new TokenService();
    tokenizer.setSignatureService(signatureService);
    String expirationProperty = Config.getProperty("spooler.tokenizer.token-expiration", "3600");
    long expiration;
    try {
       expiration = Long.parseLong(expirationProperty);
    } catch ( Exception e ) {
      expiration = 3600;
    }
    tokenizer.setExpirationTimeout(expiration);
  }

  private void stopSecurityService() {
    if (securityService!=null)
    {
      securityService.stop();
    }
  }

  /**
   * Maps each command class to the permission key checked for it. Redirecting, pausing and moving
   * jobs all share "control-printer". The mappings are added before the service is started.
   */
  private void startSecurityService() throws Exception {
    securityService = new SecurityService(this,createBanService(),createCredentialsService());
    securityService.addKey( GetServerDebugData_CMD.class,"get-server-debug-data");
    securityService.addKey( DeleteJobs_CMD.class,"delete-job");
    securityService.addKey( DeleteAllJobs_CMD.class,"delete-all-jobs");
    securityService.addKey( AbortJobs_CMD.class,"abort-job");
    securityService.addKey( RepeatJobs_CMD.class,"repeat-job");
    securityService.addKey( RedirectJobs_CMD.class,"redirect-job");
    securityService.addKey( GetPreviewJobsURL_CMD.class,"preview-job");
    securityService.addKey( ExportJobs_CMD.class,"export-jobs");
    securityService.addKey( SetJobsMarkerVariable_CMD.class,"mark-job");
    securityService.addKey( CreatePrinter_CMD.class,"create-printer");
    securityService.addKey( DeletePrinter_CMD.class,"delete-printer");
    securityService.addKey( DeleteAllPrinters_CMD.class,"delete-all-printers");
    securityService.addKey( UpdatePrinter_CMD.class,"update-printer");
    securityService.addKey( SetPrinterRedirected_CMD.class,"control-printer");
    securityService.addKey( SetPrinterPaused_CMD.class,"control-printer");
    securityService.addKey( RedirectPrinter_CMD.class,"control-printer");
    securityService.addKey( ExportPrinters_CMD.class,"export-printers");
    securityService.addKey( ImportPrinters_CMD.class,"import-printers");
    securityService.addKey( MoveJobInQueue_CMD.class,"control-printer");
    securityService.start();
  }

  /**
   * "local" in any letter case selects the shared default password-hash service. Any other value
   * builds an LDAP-backed service, which creates the LDAP context during start.
   */
  private CredentialsService createCredentialsService() {
    String type = Config.getProperty("spooler.user-service.users-synchronization","local","ldap");
    return "local".equalsIgnoreCase(type) ?
        LocalCredentialsService.DEFAULT_PASSWORD_HASH_SERVICE :
        new LdapCredentialsService(getLdapService());
  }

  /**
   * Login throttling applies only when spooler.login-limit is "on". The defaults are 500, 60, 3
   * attempts and 1800. Any other value gives a stub.
   */
  private BanService createBanService() {
    if ( "on".equalsIgnoreCase(Config.getProperty("spooler.login-limit","off")) )
    {
      BanServiceImpl banService = new BanServiceImpl();
      banService.setThrottleDuration(Config.getIntProperty("spooler.login-limit.throttle-duration",500));
      banService.setTimePeriod(Config.getIntProperty("spooler.login-limit.time-period",60));
      banService.setQueriesBeforeLockout(Config.getIntProperty("spooler.login-limit.attempts-before-lockout",3));
      banService.setLockoutDuration(Config.getIntProperty("spooler.login-limit.lockout-duration",1800));
      return banService;
    } else {
      return new BanServiceStub();
    }
  }

  private void stopUserService() {
    if (userService!=null)
    {
      userService.stop();
    }
  }

  /**
   * Catches every exception, so a failed sync is logged instead of escaping run, which would
   * cancel the shared system timer.
   */
  private TimerTask createUsersFileWatcherTask() {
    return new TimerTask()
    {
      @Override
      public void run()
      {
        try {
          getUserServiceSynchronizer().syncUsers();
        } catch ( Exception e ) {
          log.error("can't load\\sync users list",e);
        }
      }
    };
  }
  /**
   * The exporter provider asks for a synchronizer on every call instead of keeping one. The user
   * service needs daoRegistry already started.
   */
  private void startUserService(@Nonnull String aConfigDirectory) throws Exception
  {
    userService = new UserService(this, aConfigDirectory,Config.res,daoRegistry.getUserDAO());
    userService.setUsersExporterProvider(new UsersExporterProvider()
    {
      @Override
      public UsersExporter getUsersExporter() throws Exception
      {
        return getUserServiceSynchronizer().getUsersExporter();
      }
    });
    userService.start();
  }

  private void stopInvocationQueue() {
    if (invocationQueue!=null)
    {
      invocationQueue.stop();
    }
  }

  /**
   * Batch size defaults to 200 and delay to 2000; the delay is read as an int and widened to long.
   */
  private void startInvocationQueue() throws Exception {
    int batchSize = Config.getIntProperty("spooler.invocation.batch",200);
    long batchDelay = Config.getIntProperty("spooler.invocation.delay",2000);
    invocationQueue = new InvocationQueue("system invocation queue",batchSize,batchDelay);
    invocationQueue.start();
  }

  @Override
  public InvocationQueueInt getSystemInvocationQueue() {
    return invocationQueue;
  }

  @Override
  public SystemService getSystemService()
  {
    return (SystemService)applicationContext.getBean("systemService");
  }

  @Override
  public SecureSignatureService getSignatureService() {
    return signatureService;
  }

  @Override
  public TokenService getTokenService() {
    return tokenizer;
  }

  @Override
  public SecurityService getSecurityService() {
    return securityService;
  }

  /**
   * Null before startTimer. Once stop has cancelled the timer, scheduling on it throws
   * IllegalStateException.
   */
  @Override
  public Timer getSystemTimer() {
    return timer;
  }

  @Override
  public InfoJobQueueProcessingService getInfoJobQueueProcessingService() {
    return ijQueueProcessingService;
  }

  @Override
  public AbstractJobHandler getJobHandler() {
    return jobHandler;
  }

  private boolean isLocalAddress(InetAddress aLocalAddress) throws Exception {
    boolean res = false;
    Enumeration netInterfaces = NetworkInterface.getNetworkInterfaces();
    while (netInterfaces.hasMoreElements() && !res)
    {
      NetworkInterface netInterface = (NetworkInterface) netInterfaces.nextElement();
      Enumeration allLocalAddress = netInterface.getInetAddresses();
      while(allLocalAddress.hasMoreElements() &&  !res)
      {
        InetAddress address = (InetAddress) allLocalAddress.nextElement();
        if (aLocalAddress.equals(address))
        {
          res = true;
        }
      }
    }
    return res;
  }

  /**
   * Starts the legacy components after the modern services. Positive codes (102, 109, 111) are
   * recorded and startup goes on. Negative codes make writeSpooler_ans rename the answer file and
   * exit the process. At the end, code 0 is written and the temp answer file is published.
   */
  private void jbInit(@Nonnull String aConfigDirectory) throws Exception {

    try { variables = new Variables();
         variables.setConfigdir(aConfigDirectory);
         variables.load(this);
         variables.setVar("SPOOLERHOME", config.getInstallDirectoryStr());
         variables.setVar("FS", File.separator);
         // Reads the serial through the shared instance, so setSpoolerInstance must have run
         // before start. Otherwise the exception is caught here and code 102 is recorded.
         variables.setVar("SERIAL", getSpoolerInstance().getConfig().getSernoKey());
    }
    catch (Exception e)
    {
      log.error("Variable File cannot be loaded",e);
      writeSpooler_ans(102,"Variable File cannot be loaded");
    }
    try
    { taskHandler = new TaskHandlerDaemon(this);
      taskHandler.setConfigdir(aConfigDirectory);
      taskHandler.load();
      // The task handler listens to printer-manager events from now on, in addition to the
      // broadcasting listener.
      getPrinterManager().addListener(taskHandler);
    }

    catch (Exception e)
    {
      log.error("TaskHandler cannot be started",e);

      writeSpooler_ans(-104, "TaskHandler cannot be started");

      System.exit(-104);
    }
    try
    {
      // Keep-alive is given in seconds and becomes milliseconds, so 15 becomes 15000. Throwable is
      // caught so that errors thrown while initializing the pool also lead to code -204.
      ProgramDaemonThreadPoolConfig.init(
        Config.getIntProperty("spooler.program-daemon.thread-pool.max",200),
        Config.getIntProperty("spooler.program-daemon.thread-pool.min",1),
        1000*Config.getIntProperty("spooler.program-daemon.thread-pool.keep-alive",15),
        Config.getIntProperty("spooler.program-daemon.thread-pool.pre-create-threads",4)
      );
      log.info("program-daemon's thread-pool config: "+ProgramDaemonThreadPoolConfig.getDump());
    }
    catch (Throwable t)
    {
      log.error("can not init ProgramDaemonThreadPool",t);
      writeSpooler_ans(-204, "can not init ProgramDaemonThreadPool");
      System.exit(-204);
    }

    // Started only after the task handler and the program-daemon pool are configured.
    jobHandler.start();

    getEOMSRegistry().init();
    getMonitoringService().notifyOfSystemStarted();

    // Later configuration changes restart LPD and update clients through config_dataChanged.
    getConfig().addDataChangedListener(new DataChangedListener() {
      @Override
      public void dataChanged(DataChangedEvent e)
      {
        config_dataChanged(e);
      }
    });

    // SNMP is allowed unless spooler.snmp.mode is set to something other than "on", ignoring case.
    String snmpMode = Config.getProperty("spooler.snmp.mode","on");
    boolean snmpAllowed = "on".equalsIgnoreCase(snmpMode);
    printerStatusDaemon  = new PrinterStatus(snmpAllowed,getConfig().getInternalConfigDirectory());

    // The value is trimmed and compared ignoring case, so " TRUE " enables the client daemon. With
    // any other value clientDaemon stays null.
    String javaClient = Config.getProperty("spooler.java-client.enabled","true").trim();
    if ( "true".equalsIgnoreCase(javaClient) ) {
      try
      { clientDaemon = new ClientDaemon(this);
        clientDaemon.setJobHandler(jobHandler);
      } catch (Exception e)
      { log.error("ClientDaemon cannot be started",e);
        writeSpooler_ans(109,"ClientDaemon cannot be started");
      }
    }
    else {
      log.info("****************************");
      log.info("* java-client-interface => DISABLED");
      log.info("****************************");
    }

    if (log.isDebugEnabled())
      log.debug("SpoolIn " + getConfig().getSpoolInputDirectory());
    // Argument-parsing mode and shell command are read from properties, trimmed, with built-in
    // defaults. Error and normal program output go to two files in the logs directory.
    try
    { executor = new ProgramDaemon(
      Config.getProperty("spooler.program-daemon.arguments-parsing-mode","eoms-1.2").trim(),
      Config.getProperty("spooler.program-daemon.shell","/bin/bash -c").trim()
    );
      executor.setLogFilenames(config.getLogsDirectory().resolve("program_error.log").toString(),config.getLogsDirectory().resolve("program.log").toString() );
    }
    catch (Exception e)
    { log.error("ProgramDaemon cannot be started", e);
      writeSpooler_ans(-110,"ProgramDaemon cannot be started");
      System.exit(-110);
    }

    // The daemon is always constructed but only started when isSernoOK holds. stop stops it in
    // both cases.
    try
    { dirScanDaemon = new DirScanDaemon(this);
      if(getConfig().isSernoOK())
      {
        dirScanDaemon.start();
        if (log.isDebugEnabled())
          log.debug("Scan Daemon started" );
      }
    }
    catch (Exception e)
    { log.error("Directory Scan Daemon cannot be started", e);
      writeSpooler_ans(111,"Directory Scan Daemon cannot be started");
    }

    try
    { eventHandler = new EventHandler(this);
      eventHandler.setConfigdir(aConfigDirectory);
      eventHandler.load();
    }
    catch (Exception e)
    { log.error("EventHandler cannot be started",e);

      writeSpooler_ans(-112, "EventHandler cannot be started");

      System.exit(-112);
    }

    // Registered after all legacy components exist, so the hook's shutdown call happens on every
    // later JVM exit, including the exits from writeSpooler_ans.
    addShutdownhook();

    // Reads standard input lines on a separate thread. A line equal to QUIT, ignoring case, runs
    // shutdown and exits with code 0.
    if (STDOn)
    { Thread thread = new Thread("STDonThread")
      {

        @Override
        public void run()
        { BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
          String line;

          try
          { while (!br.ready())
            { line = br.readLine();

              if (log.isDebugEnabled())
                log.debug("line="+line+line.length());

              if (line != null && line.equalsIgnoreCase("QUIT"))
              {
                shutdown();

                log.info("System.exit");

                System.exit(0);
              }
            }
          }
          catch (IOException e)
          {
            log.error(e);
          }

        }
      };

      thread.start();
    }

    // Writes code 0 only when no earlier positive code has already created the temp file. Example:
    // after an LPD failure the temp file holds 106, this call is skipped, and the rename below
    // publishes 106.
    writeSpooler_ans(0,"OK. Spooler is started.");

    //file umbenennen
    boolean ret = answerfiletemp.renameTo(new File(answerfilename));
    if(!ret)
     log.error( answerfiletemp.toString()+" kann nicht umbenannt werden zu "+answerfilename);
  }

  /**
   * Sets STOPPING, logs every thread in the caller's thread group at error level, pauses 1 ms per
   * other thread, then sets STOPPED. It does not stop any service; stop does that.
   */
  @Override
  public void shutdown()
  {
    status = SpoolerStatus.STOPPING;

    log.error("Shutdown wurde aufgerufen");
    ThreadGroup tg = Thread.currentThread().getThreadGroup();
    log.error("tg="+tg);
    tg.list();
    // The array is sized from an estimate, so enumerate may fill fewer slots than its length.
    Thread[] tarr = new Thread[tg.activeCount()];
    tg.enumerate(tarr);

    for (int i=0;i<tarr.length;i++)
    {
      try
      { log.error("Thread="+tarr[i].toString()+",isAlive()="+tarr[i].isAlive()+",isDaemon()="+tarr[i].isDaemon()+",isInterrupted()="+tarr[i].isInterrupted());

        if (Thread.currentThread() != tarr[i])
        {
          Thread.sleep(1);
        }
      }
      catch (NullPointerException e)
      {
        // slot stays empty if fewer threads were enumerated
      }
      catch (Exception ex)
      {
        log.error(ex);
      }
    }

    status = SpoolerStatus.STOPPED;
  }

  @Override
  public SpoolerStatus getStatus() {
    return status;
  }

  /**
   * The hook runs shutdown on JVM exit and always logs the stopped marker in finally, even when
   * shutdown throws.
   */
  private void addShutdownhook()
  {

    Runtime.getRuntime().addShutdownHook(new Thread()
                                         {
                                           @Override
                                           public void run()
                                           {
                                             try
                                             {
                                               log.info("------------------ SHUTDOWN HOOK CALLED -------------- ");

                                               Spooler.this.shutdown();

                                             }
                                             catch (Exception exc)
                                             {
                                               log.error(exc);
                                             }

                                             finally
                                             {
                                               log.info(Spooler.SPOOLER_STOPPED_MESSAGE);
                                             }
                                           }
                                         } );


  }

// -----------------------------------------------------------------------------


  public static void initialize(boolean aWriteStandardStreamsToFiles, boolean aIsStdEnabled, @Nonnull Config aConfig ) throws Exception
  {
    
    // Entry point that prepares the process and starts the spooler. The version line is printed to
    // the original standard output before any redirection.
    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	System.out.flush();
	System.out.println("OMS-Spooler Version "+OMSSpoolerVersion.getVersion());

    // With file output, the streams are wrapped in StdoutStream writing to files in the internal
    // config directory, and the original stream is passed along. Without it, they feed the
    // spooler.std.out and spooler.std.error loggers at INFO and ERROR with autoflush. The
    // "redirecting" line is printed before the swap.
    if (aWriteStandardStreamsToFiles) {
      Path stdOut = aConfig.getInternalConfigDirectory().resolve("spooler.std.out");
      Path stdError = aConfig.getInternalConfigDirectory().resolve("spooler.std.error");
  	  System.out.println("redirecting standard streams to "+stdOut+" and "+stdError);
      System.setOut(new StdoutStream(stdOut.toFile(), System.out));
      System.setErr(new StdoutStream(stdError.toFile(), System.err));
    } else {
      System.setErr(new PrintStream(new LoggingOutputStream(Logger.getLogger("spooler.std.error"), Level.ERROR), true));
      System.setOut(new PrintStream(new LoggingOutputStream(Logger.getLogger("spooler.std.out"), Level.INFO), true));
    }
	
    // The restart banner is logged at four levels, so it shows up in logs filtered to any one of
    // them.
    String restartMessage = "*********************** RESTART OMS-SPOOLER "+OMSSpoolerVersion.getVersion()+" ***************************";
					  log.info(restartMessage);
					  log.error(restartMessage);
					  log.warn(restartMessage);
                      log.debug(restartMessage);

    // runtime-info
    new RuntimeInfoQuery().withExtraProperties(
        new RuntimeInfoQuery.VersionPropertiesLoader("spooler.version","de/welreren/spooler/build.properties")
    ).query(log);
    log.info("*********************");
    aConfig.logPaths(log);
    log.info("*********************");

    // Registered as the shared instance before start, because steps inside start read it. If start
    // fails, stop releases whatever was started and the process exits with -1.
    Spooler spooler = new Spooler(aIsStdEnabled,aConfig);
    setSpoolerInstance(spooler);
    try
    {
      spooler.start();
    } catch (Exception e) {
      log.error("can't start spooler",e);
      spooler.stop();
      System.exit(-1);
    }
  }

  /**
   * Each call asks the factory with the users-authorities and users-policies files from the
   * config.
   */
  @Override
  public UserServiceSynchronizer getUserServiceSynchronizer() throws Exception
  {
    return UserServiceSynchronizerFactory.getInstance(config.getUsersAuthoritiesFile(), config.getUsersPoliciesFile());
  }

  /**
   * Creates the LDAP context on the first call and reuses it afterwards. synchronized keeps two
   * threads from building two contexts. A creation failure is rethrown unchecked and leaves the
   * field null, so the next call tries again.
   */
  @Override
  public synchronized LdapService getLdapService() {
    if ( ldapContext ==null ) {
      try {
        startLDAPContext();
      } catch ( Exception e ) {
        throw new RuntimeException("can't initialize ldap context",e);
      }
    }
    return (LdapService) ldapContext.getBean("ldapService");
  }

  @Override
  public UserService getUserService()
  {
    return userService;
  }

// -----------------------------------------------------------------------------
  @Override
  public Config getConfig()
  {
    return config;
  }

// -----------------------------------------------------------------------------
  @Override
  public Variables getVariables()
  {
    return variables;
  }

// -----------------------------------------------------------------------------
  private void setVariables(Variables variables)
  {
    this.variables = variables;
  }

// -----------------------------------------------------------------------------
  @Override
  public TaskHandlerDaemon getTaskHandler()
  {
    return taskHandler;
  }

// -----------------------------------------------------------------------------
  @Override
  public EventHandler getEventHandler()
  {
    return eventHandler;
  }

// -----------------------------------------------------------------------------
  @Override
  public PrinterStatus getPrinterStatusDaemon()
  {
    return printerStatusDaemon;
  }

  @Nonnull
  @Override
  public JobSchedulingService getJobSchedulingService()
  {
    return jobSchedulingService;
  }

  @Override
  public IPPPrinterStateService getIPPPrinterStateService()
  {
    return ippPrinterStateService;
  }

// -----------------------------------------------------------------------------
  @Override
  public ProgramExecutor getProgramExecutor()
  {
    return executor;
  }

// -----------------------------------------------------------------------------
  private void config_dataChanged( DataChangedEvent e )
  {
    if( jobHandler != null )
    {
      stopLPDService();

      try
      {
        // LPD is restarted only when active and isSernoOK holds. A failure is recorded as code
        // 106, and the client update below still runs.
        if (getConfig().isLPDactiv() && getConfig().isSernoOK())
        {
          startLPDService() ;
        }
      }
      catch (Exception ex)
      { writeSpooler_ans(106,ex.getMessage());
        log.error("LPD cannot be started",ex);

        writeSpooler_ans(106,"LPD cannot be started");
      }

      if(clientDaemon!=null)
      {
       clientDaemon.sendtoallConnections(getConfig().createConfigDocument());
      }

      if ( !oldServerlang.equals(getConfig().getServerlanguage()) )
      {
        config.setLanguageResource();
      }
    }
  }

// -----------------------------------------------------------------------------
  private void writeSpooler_ans(int errcode, String msg)
  {
    try
    {
      if(!answerfiletemp.exists() || errcode<0)
      {
        FileWriter fw = new FileWriter(answerfiletemp);
        fw.write(""+errcode+"\n"+msg);
        fw.close();
        if(errcode<0)
        {
          //file umbenennen
          boolean ret = answerfiletemp.renameTo(new File(answerfilename));
          if(!ret)
            log.error( answerfiletemp.toString()+" kann nicht umbenannt werden zu "+answerfilename);
          System.exit(errcode);
        }


      }
    }
    catch (Exception ex)
    { log.error(answerfilename+" kann nicht geschrieben werden",ex );
    }
  }

// -----------------------------------------------------------------------------
  @Override
  public InetAddress getLocalAddress()
  {
    return localAddress;
  }

  @Nonnull
  @Override
  public String getServerName()
  {
    String name = Config.getProperty("spooler.server-name",null);
    if ( name == null ) {
      name = localAddress.getHostName();
    }
    if ( name.isEmpty() ) {
      name = localAddress.toString();
    }
    return name;
  }

// -----------------------------------------------------------------------------

  public static SpoolerInt getSpoolerInstance()
  {
    return sharedSpooler;
  }

// -----------------------------------------------------------------------------
  public static void setSpoolerInstance(SpoolerInt aSpooler)
  {
    sharedSpooler = aSpooler;
  }

  @Override
  public PrinterManagerImpl getPrinterManager()
  {
    return printerManager;
  }

  @Override
  public OMS2OMSService getOMS2OMSService()
  {
    return oms2omsService;
  }

  @Override
  public HTTPService getHTTPService()
  {
    return httpService;
  }

  @Override
  public ApplicationContext getApplicationContext()
  {
    return applicationContext;
  }

  /**
   * Upper limit on concurrent LPD requests passed to the starter, 25 unless configured.
   */
  private int getMaxLPDRequestsNumber() {
    return Config.getIntProperty("spooler.lpd.active-requests",25);
  }

  // -----------------------------------------------------------------------------

 public enum SpoolerStatus {
   /**
    * STARTING is the initial value, start moves to STARTED, and shutdown passes through STOPPING
    * to STOPPED.
    */
   STARTING,
   STARTED,
   STOPPING,
   STOPPED
 }

}
