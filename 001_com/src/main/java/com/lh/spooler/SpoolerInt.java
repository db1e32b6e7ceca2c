/*
 * Central access point to the running spooler: one getter per subsystem, such as security, HTTP,
 * printer management, job handling, SAP communication, users, EOMS services, monitoring and
 * scheduling. It also holds lifecycle methods and a few pool-size figures. SAPCom, for example,
 * receives this interface and reaches the job handler, printer manager, printer status daemon,
 * system service and configuration through it. SpoolerService calls init before start on its
 * Spooler and uses stop to end it.
 */
package com.lh.spooler;

import com.lh.printerstatus.PrinterStatus;
import com.lh.spooler.printer2.ipp.IPPPrinterStateService;
import com.lh.spooler.workflow.AbstractJobHandler;
import com.lh.spooler.workflow.event.InfoJobQueueProcessingService;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import de.welreren.spooler.eoms.EOMSPrinterService;
import de.welreren.spooler.eoms.EOMSProcessService;
import de.welreren.spooler.eoms.EOMSProgramService;
import de.welreren.spooler.eoms.EOMSRegistry;
import de.welreren.spooler.http.HTTPService;
import de.welreren.spooler.job.log.JobLogService;
import de.welreren.spooler.monitor.MonitoringService;
import de.welreren.spooler.oms2oms.OMS2OMSService;
import de.welreren.spooler.printer.PrinterManagerImpl;
import de.welreren.spooler.security.SecurityService;
import de.welreren.spooler.security.TokenService;
import de.welreren.spooler.service.input.SpoolJobProducerFactory;
import de.welreren.spooler.service.jobscheduler.JobSchedulingService;
import de.welreren.spooler.user.LdapService;
import de.welreren.spooler.user.UserService;
import de.welreren.spooler.user.UserServiceSynchronizer;
import de.welreren.spooler.ws.system.SystemService;
import de.welreren.util.invocation.InvocationQueueInt;

import java.net.InetAddress;
import java.util.Timer;

import org.springframework.context.ApplicationContext;

public interface SpoolerInt
{
  public SecurityService getSecurityService();

  public InvocationQueueInt getSystemInvocationQueue();

  public Timer getSystemTimer();

  public HTTPService getHTTPService();

  public OMS2OMSService getOMS2OMSService();

  public PrinterManagerImpl getPrinterManager();
  
  public AbstractJobHandler getJobHandler();

  public InfoJobQueueProcessingService getInfoJobQueueProcessingService();
  
  /**
   * shutdown and stop are separate operations; SpoolerService uses stop.
   */
  public void shutdown();

  public Config getConfig();
  
  public Variables getVariables();
  
  public TaskHandlerDaemon getTaskHandler();
  
  public EventHandler getEventHandler();
  
  public PrinterStatus getPrinterStatusDaemon();

  /**
   * Returns the SAPCom bridge that relays job transfers and state reports between SAP and the
   * spooler.
   */
  public SAPCom getSAPServer();
  
  public void restartSAP();

  public ProgramExecutor getProgramExecutor();

  /**
   * Unlike the other getters, this one and getLdapService declare a checked Exception that callers
   * must handle.
   */
  public UserServiceSynchronizer getUserServiceSynchronizer() throws Exception;

  public UserService getUserService();

  public LdapService getLdapService() throws Exception;
  
  public boolean isDhcpOn();

  public InetAddress getLocalAddress();
  
  /**
   * Takes command-line style arguments; SpoolerService passes an empty array.
   */
  public void init(String[] args);

  public void start() throws Exception;
  
  public void stop();
  
  public Spooler.SpoolerStatus getStatus();
  
  public JobLogService getJobLogService();
  
  public SpoolJobProducerFactory getLocalFileSpoolJobProducerFactory();
  
  public ApplicationContext getApplicationContext();

  public SecureSignatureService getSignatureService();

  public TokenService getTokenService();
  
  public EOMSRegistry getEOMSRegistry();

  public EOMSProcessService getEOMSProcessService();

  public EOMSProgramService getEOMSProgramService();
  
  public EOMSPrinterService getEOMSPrinterService();
  
  public MonitoringService getMonitoringService();
  
  public SystemService getSystemService();
  
  public int getCurrentLPDPoolSize();
  
  public int getMaxLPDPoolSize();
  
  public int getCurrentSAPJobsPoolSize();
  
  public int getPendingSAPJobsPoolSize();
  
  public int getMaxSAPJobsPoolSize();
  
	IPPPrinterStateService getIPPPrinterStateService();

	JobSchedulingService getJobSchedulingService();

	String getServerName();

}
