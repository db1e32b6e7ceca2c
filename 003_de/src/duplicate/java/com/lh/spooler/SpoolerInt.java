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

import javax.annotation.Nonnull;

import org.springframework.context.ApplicationContext;

/**
 * Dieses Interface beschreibt die vom Spooler verwendete Fassade für den Zugriff auf alle Ressourcen.
 */
public interface SpoolerInt
{
    /**
     * Liefert den Sicherheitsdienst.
     */
    SecurityService getSecurityService();

    /**
     * Liefert die SystemInvocation-Queue.
     */
    InvocationQueueInt getSystemInvocationQueue();

    /**
     * Liefert den systemweiten Timer.
     */
    Timer getSystemTimer();

    /**
     * Liefert den HTTP-Dienst.
     */
    HTTPService getHTTPService();

    /**
     * Liefert den OMS2OMS-Dienst.
     */
    OMS2OMSService getOMS2OMSService();

    /**
     * Returns the printer manager.
     */
    PrinterManagerImpl getPrinterManager();

    /**
     * Liefert den Jobhandler.
     */
    AbstractJobHandler getJobHandler();

    /**
     * Liefert den InfoJobQueueProcessingService.
     */
    InfoJobQueueProcessingService getInfoJobQueueProcessingService();
    
    /**
     * Führt eine Herunterfahren des Spoolers durch.
     */
    void shutdown();

    /**
     * Liefert die Konfiguration.
     */
    Config getConfig();

    /**
     * Liefert die verfuegbaren Systemvariablen.
     */
    Variables getVariables();

    /**
     * Liefert den Task-Handler.
     */
    TaskHandlerDaemon getTaskHandler();

    /**
     * Returns the event handler.
     */
    EventHandler getEventHandler();

    /**
     * Returns the daemon that tracks printer status.
     */
    PrinterStatus getPrinterStatusDaemon();

    /**
     * Liefert den ProgramExecutor.
     */
    ProgramExecutor getProgramExecutor();

    /**
     * Liefert den Synchronisierer des User-Service.
     */
    UserServiceSynchronizer getUserServiceSynchronizer() throws Exception;

    /**
     * liefert das User-Service
     */
    UserService getUserService();

    /**
     * LDAP-Service holen
     */
    LdapService getLdapService() throws Exception;

    /**
     * liefert die lokale Address des Servers
     */
    InetAddress getLocalAddress();

    /**
     * Stoppt den Spooler
     */
    void stop();

    /**
     * liefert Status des Spoolers
     *
     * @return Statusindikator
     */
    Spooler.SpoolerStatus getStatus();

    /**
     * Returns the service that keeps job logs.
     */
    JobLogService getJobLogService();

    /**
     * Returns the factory for spool job producers that read local files.
     */
    SpoolJobProducerFactory getLocalFileSpoolJobProducerFactory();

    /**
     * Returns the Spring application context the services are taken from.
     */
    ApplicationContext getApplicationContext();

    /**
     * Returns the service used for secure signatures.
     */
    SecureSignatureService getSignatureService();

    /**
     * Returns the token service used by security.
     */
    TokenService getTokenService();

    /**
     * The following four accessors return the EOMS registry and the EOMS process, program and
     * printer services.
     */
    EOMSRegistry getEOMSRegistry();

    EOMSProcessService getEOMSProcessService();

    EOMSProgramService getEOMSProgramService();

    EOMSPrinterService getEOMSPrinterService();

    /**
     * Returns the monitoring service.
     */
    MonitoringService getMonitoringService();

    /**
     * Returns the system service.
     */
    SystemService getSystemService();

    /**
     * Implementations must never return null.
     */
    @Nonnull
    JobSchedulingService getJobSchedulingService();

    /**
     * Liefert den Namen des Servers
     */
    @Nonnull
    String getServerName();
    
    /**
     * Liefert die aktuelle Anzahl der LPD-Dienst-Threads
     */
    int getCurrentLPDPoolSize();
    
    /**
     * Liefert die maximale Anzahl der LPD-Dienst-Threads
     */
    int getMaxLPDPoolSize();

    /**
     * Returns the service that tracks IPP printer state.
     */
    IPPPrinterStateService getIPPPrinterStateService();
}
