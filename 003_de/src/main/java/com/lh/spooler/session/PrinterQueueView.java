/*
 * Keeps one client dialog's view of a single printer's queue and status current over a Connection.
 * start registers the object for job and printer events and runs a poll thread. That thread first
 * launches a loader that sends every queued job as a "QueueJobs" add document, then refreshes and
 * sends the printer state, sleeping five seconds between refreshes. The event callbacks push add,
 * remove, move and update documents for jobs on this printer. The state comes from the
 * descriptor's display message, from SNMP/PJL polling, a remote request, IPP or a fixed label,
 * chosen by driver type.
 */
package com.lh.spooler.session;

import com.lh.printerstatus.PrinterStatus;
import com.lh.printerstatus.PrtStatus;
import com.lh.spooler.Config;
import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SmallSpoolJob;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.printer2.ipp.IPPPrinterDriver;
import com.lh.spooler.workflow.event.InfoJobEventListenerInt;
import com.lh.util.XmlDocument;

import de.welreren.spooler.monitor.ExecutionPoint;
import de.welreren.spooler.oms2oms.OMS2OMSReceiverDescriptor;
import de.welreren.spooler.oms2oms.command.GetPrinterInfo_CMD;
import de.welreren.spooler.oms2oms.http.HTTPOMS2OMSReceiverDescriptor;
import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManagerListenerInt;
import de.welreren.spooler.printer.docxworld.DocxworldFTPPrinterDriverDescriptor;
import de.welreren.spooler.printer.docxworld.DocxworldFilePrinterDriverDescriptor;
import de.welreren.spooler.printer.docxworld.DocxworldSFTPPrinterDriverDescriptor;
import de.welreren.spooler.printer.ipp.IPPPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.KonicaMinoltaPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.LPRPrinterDriverDescriptor;
import de.welreren.spooler.printer.oms2oms.OMS2OMSPrinterDriverDescriptor;
import de.welreren.spooler.printer.omsremote.OMSRemoteFTPPrinterDriverDescriptor;
import de.welreren.spooler.printer.omsremote.OMSRemoteFilePrinterDriverDescriptor;
import de.welreren.spooler.printer.omsremote.OMSRemoteHTTPPrinterDriverDescriptor;
import de.welreren.spooler.printer.queue.command.CloseQueueView_CMD;
import de.welreren.spooler.printer.queue.command.SetPrinterDisplayInfo_CMD;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Every document sent carries dialogID, so the client can route it to the right dialog; every
 * event handler drops events for printers other than printerLocator.
 */
public class PrinterQueueView implements Runnable, PrinterManagerListenerInt, InfoJobEventListenerInt {
    private static final Logger log = Logger.getLogger("spooler.printer.queue-view");
    private final Connection connection;
    private final PrinterLocator printerLocator;
    private final String dialogID;
    /**
     * Cleared in start before the poll thread runs and set in stop; the poll loop and the initial
     * loader both check it to end early.
     */
    private boolean stopMe;
    /**
     * Non-null while the view runs, so a second start is a no-op; stop resets it so the view can
     * be started again.
     */
    private Thread t;
    /**
     * Together with snmpCheckCount this lets doSNMPRequest skip SNMP for a while after it has
     * fallen back to PJL. Trace: SNMP fails on poll 1, so PJL is used and the count becomes 1.
     * Polls 2 to 5 query only PJL, and poll 5 finds the count at 4 and re-enables SNMP. Poll 6
     * tries SNMP again.
     */
    private boolean snmpActive = true;
    private int snmpCheckCount = 0;
    
    /**
     * Connection and locator must be non-null; dialogID is not checked and is copied into every
     * outgoing document.
     */
    public PrinterQueueView(Connection aConnection, PrinterLocator aPrinterLocator, String aDialogID) {
        super();
        if (aPrinterLocator == null) {
            throw new IllegalArgumentException("printer-locator can't be NULL");
        }
        if (aConnection == null) {
            throw new IllegalArgumentException("connection can't be NULL");
        }
        
        this.connection = aConnection;
        this.printerLocator = aPrinterLocator;
        this.dialogID = aDialogID;
    }
    
    /**
     * Event handlers and the poll loop reach the spooler through the connection, while the initial
     * loader uses the static Spooler instance.
     */
    private SpoolerInt getSpooler() {
        return connection.getSpooler();
    }
    
    /**
     * Listeners are registered before the thread starts, so job events can be pushed while the
     * initial load is still streaming.
     */
    public synchronized void start() {
        if (t != null) {
            return;
        }

        getSpooler().getJobHandler().addInfoJobEventListener(this);
        getSpooler().getPrinterManager().addListener(this);
        
        t = new Thread(this);
        t.setName("QueueViewThread@" + t.hashCode());
        this.stopMe = false;
        t.start();
    }
    
    /**
     * Listeners are removed first so no further documents are pushed. The join can wait up to one
     * sleep interval, because the poll loop checks stopMe only between cycles. The loader thread
     * is not joined; it only sees stopMe between jobs.
     */
    public synchronized void stop() {
        getSpooler().getJobHandler().removeInfoJobEventListener(this);
        getSpooler().getPrinterManager().removeListener(this);
    
        this.stopMe = true;
        try {
            if (t != null) {
                t.join();
            }
        } catch (InterruptedException e) {
            log.error("can't join queue view thread", e);
        } finally {
            // Cleared even if the join was interrupted, so a later start is not blocked.
            t = null;
        }
    }

    /**
     * Ermitteln und senden der Spoolerdateiliste in einem eigenen Thread.
     *
     */
    private void loadQueueViewAssync () {
        // The load runs on its own thread so the first state refresh in mainLoop is not held up by
        // a long queue.
        Thread loader = new Thread(new Runnable() {
            public void run() {
                ExecutionPoint point = null;
                try {
                    PrinterDescriptor printer = Spooler.getSpoolerInstance().getPrinterManager().findByLocator(printerLocator);
                    // The timer is labelled with the printer's name, or with the locator's string
                    // when the printer cannot be found.
                    point = Spooler.getSpoolerInstance().getMonitoringService().startExecutionTimer("queue-view.load",
                            printer != null? printer.getName(): printerLocator.toString());
                    loadQueueView();
                } catch (Throwable t) {
                    log.error("can not load queue-view", t);
                } finally {
                    // The timer is stopped only if it was started, since the printer lookup or
                    // timer start can throw first.
                    if (point != null) {
                        Spooler.getSpoolerInstance().getMonitoringService().stopExecutionTimer(point);
                    }
                }
            }
        });
        
        loader.setName("QueueViewLoader@" + loader.hashCode());
        loader.start();
    }
    
    /**
     * Enumerates the queue's job locators and sends each job in its own document, in queue order.
     */
    private void loadQueueView() {
        SpoolerInt spooler = Spooler.getSpoolerInstance();
        Collection locators;
        try {
            locators = spooler.getPrinterManager().enumerateQueue(printerLocator);
        } catch (Exception e) {
            // A failed enumeration is treated as an empty queue, so the client just gets no
            // initial jobs.
            locators = Collections.EMPTY_LIST;
            log.error("can't emunerate printer's queue: " + printerLocator, e);
        }
        
        int i = 0;
        // Stops between jobs once stop has been called.
        for (Iterator it = locators.iterator(); it.hasNext() && !stopMe;) {
            JobLocator locator = (JobLocator) it.next();
            SpoolJob job = spooler.getJobHandler().getJob(locator);
            if (job != null) {
                SmallSpoolJob smallJob = connection.createSmallSpoolJob(job);
                if (smallJob != null) {
                	final com.lh.util.XmlDocument doc = new com.lh.util.XmlDocument();
                    final Element jobNode = doc.createElement("QueueJobs");
                	doc.appendChild(jobNode);
                    
                    jobNode.setAttribute("dialog-id", dialogID);
                    jobNode.setAttribute("typ", "add");
                    // Pos counts only the jobs actually sent, so skipped entries leave no gaps.
                    // For a queue A, B, C where B cannot be loaded, A gets Pos 0 and C gets Pos 1.
                    jobNode.setAttribute("Pos", String.valueOf(i++));
                    jobNode.appendChild(smallJob.createXmlNode(doc));
                    connection.sendDoctoQueue(doc);
                }
            } else {
                log.warn("can't load job defined in printer-queue: " + printerLocator + ":" + dialogID);
            }
        }
    }
    
    private void setUp() throws Exception {
        log.info("queue view started: " + printerLocator + ":" + dialogID);
    }
    
    private void tearDown() {
        log.info("queue view stopped: " + printerLocator + ":" + dialogID);
    }
    
    /**
     * Interruptions and other exceptions are swallowed, so only stopMe ends the poll loop, not an
     * interrupt.
     */
    private void sleep() {
        try {
            Thread.currentThread().sleep(5000);
        } catch (Exception e) { }
    }
    
    /**
     * Starts the initial job load once, then refreshes the printer state until stopped.
     */
    private void mainLoop() throws Exception {
        loadQueueViewAssync();
        while (!stopMe) {
            try {
                refreshPrinterState();
            } catch (Exception e) {
                log.error("can't refresh printer's state", e);
            } finally {
                // Sleeping in finally keeps the five second spacing even after a failure, so a
                // broken printer is not polled in a tight loop.
                sleep();
            }
        }
    }
    
    /**
     * Called from the poll thread and from printerUpdated on the event thread. It throws when the
     * locator no longer resolves to a printer; otherwise it sends the three-string state from
     * getPrinterState.
     */
    public void refreshPrinterState() throws Exception {
        PrinterDescriptor descriptor = getPrinterDescriptor();
        if (descriptor == null) {
            throw new RuntimeException("printer unknown: " + printerLocator);
        }
        
        connection.sendMessage(
            new SetPrinterDisplayInfo_CMD(
                descriptor.getPrinterLocator(),
                getPrinterState(descriptor)
            )
        );
    }
    
    private PrinterDescriptor getPrinterDescriptor() throws Exception {
        return getSpooler().getPrinterManager().findPrinterDescriptorByLocator(printerLocator);
    }

    /**
     * tearDown runs in finally, so the stop message is logged even when mainLoop ends with an
     * error.
     */
    public void run() {
        try {
            setUp();
            mainLoop();
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
        } finally {
            tearDown();
        }
    }

    public void printerCreated(PrinterDescriptor aDescriptor) {
        // wird noch nicht benutzt
    }

    /**
     * Pushes a fresh state right away instead of waiting for the next poll; errors are logged so
     * they are not thrown back to the printer manager.
     */
    public void printerUpdated(PrinterDescriptor aDescriptor) {
        if (aDescriptor.getPrinterLocator().equals(printerLocator)) {
            try {
                refreshPrinterState();
            } catch (Throwable t) {
                log.error(t.getMessage(), t);
            }
        }
    }

    /**
     * Only asks the connection to close the dialog; the poll thread keeps running until stop is
     * called.
     */
    public void printerDeleted(PrinterDescriptor aDescriptor) {
        if (aDescriptor.getPrinterLocator().equals(printerLocator)) {
            connection.closeQueueView(new CloseQueueView_CMD(printerLocator, dialogID));
        }
    }

    /**
     * Unlike the initial load, the add document carries no Pos attribute. A job that cannot be
     * found or converted sends nothing.
     */
    public void jobAdded(PrinterDescriptor aDescriptor, JobLocator aJobLocator) {
        try {
            if (printerLocator.equals(aDescriptor.getPrinterLocator())) {
                SpoolJob job = getSpooler().getJobHandler().getJob(aJobLocator);
                if (job != null) {
                    SmallSpoolJob smallJob = connection.createSmallSpoolJob(job);
                    if (smallJob != null) {
                    	final com.lh.util.XmlDocument doc = new com.lh.util.XmlDocument();
                        final Element jobNode = doc.createElement("QueueJobs");

                        jobNode.setAttribute("dialog-id", dialogID);
                        jobNode.setAttribute("typ", "add");
                        doc.appendChild(jobNode);
                        jobNode.appendChild(smallJob.createXmlNode(doc));
                        connection.sendDoctoQueue(doc);
                    }
                } else {
                    log.warn("can't process evet - job could not be found: " + aJobLocator);
                }
            }
        } catch (Throwable t) {
            log.error("can't process job-added event", t);
        }    
    }

    /**
     * Sends only the job and info-job IDs without looking the job up, so it still works after the
     * job has gone from the handler.
     */
    public void jobRemoved(PrinterDescriptor aDescriptor, JobLocator aJobLocator) {
        try {
            if (printerLocator.equals(aDescriptor.getPrinterLocator())) {
                final com.lh.util.XmlDocument newDoc = new com.lh.util.XmlDocument();
                final Element removeJobNode = newDoc.createElement("QueueJobs");

                removeJobNode.setAttribute("typ", "remove");
                removeJobNode.setAttribute("dialog-id", dialogID);
                removeJobNode.setAttribute("JobID", String.valueOf(aJobLocator.getJobID()));
                removeJobNode.setAttribute("InfoJobID", String.valueOf(aJobLocator.getInfoJobID()));
                newDoc.appendChild(removeJobNode);
                connection.sendDoctoQueue(newDoc);
            }
        } catch (Exception e) {
            log.error("can't process event", e);
        }    
    }

    /**
     * Sends both the new and the old index, so the client can move the entry without reloading the
     * queue.
     */
    public void jobIndexUpdated(PrinterDescriptor aDescriptor, JobLocator aJobLocator, int aOldIndex, int aNewIndex) {
        try {
            if (printerLocator.equals(aDescriptor.getPrinterLocator())) {
            	final com.lh.util.XmlDocument newDoc = new com.lh.util.XmlDocument();
                final Element movedJobNode = newDoc.createElement("QueueJobs");

                movedJobNode.setAttribute("typ", "move");
                movedJobNode.setAttribute("dialog-id", dialogID);
                movedJobNode.setAttribute("JobID", String.valueOf(aJobLocator.getJobID()));
                movedJobNode.setAttribute("InfoJobID", String.valueOf(aJobLocator.getInfoJobID()));
                movedJobNode.setAttribute("Pos", String.valueOf(aNewIndex));
                movedJobNode.setAttribute("oldPos", String.valueOf(aOldIndex));
                newDoc.appendChild(movedJobNode);
                connection.sendDoctoQueue(newDoc);
            }
        } catch (Exception e) {
            log.error("can't process event", e);
        }
    }
    
    /**
     * Returns a three-element array. SNMP is tried while snmpActive is set, and PJL is tried when
     * enabled and SNMP gave no valid message. A localized "not responding" text is used when
     * neither source gives a valid result.
     */
    private String[] doSNMPRequest(SpoolerInt aSpooler, String aHostName, String aPort, boolean aPJLEnabled) {
        String[] res = null;
        PrtStatus state = null;
        if (snmpActive) {
            state = aSpooler.getPrinterStatusDaemon().getPrinterStatusSNMP(aHostName);
        }
        
        if (state != null) {
            res = convertStateToStringArray(state);
        }
        
        if ((aPJLEnabled) && (!isPrinterDisplayMessageValid(res))) {
            state = aSpooler.getPrinterStatusDaemon().getPrinterStatusPJL(aHostName, "", aPort);
            // The first four PJL fallbacks disable SNMP and count up; the next one re-enables it
            // and resets the count, as traced at snmpActive.
            if (snmpCheckCount < 4) {
                this.snmpActive = false;
                snmpCheckCount++;
             } else {
                 this.snmpActive = true;
                 this.snmpCheckCount = 0;
             }
            if (state != null) {
                res = convertStateToStringArray(state);
            }
        } else {
            // Any poll that does not fall back to PJL re-enables SNMP but leaves snmpCheckCount as
            // it is.
            snmpActive = true;
        }
        
        if (!isPrinterDisplayMessageValid(res)) {
            res = new String[] {Config.res.getString("connection_Device_not_responsible"), null, null};  
        }
        return res;
    }
        
    /**
     * A display message set on the descriptor overrides every driver-specific lookup and is
     * returned as the first element.
     */
    public String[] getPrinterState(PrinterDescriptor aDescriptor) {
        String msg = aDescriptor.getDisplayMessage();
        if(msg != null) {
            return new String[] {msg, null, null};
        }
        
        SpoolerInt spooler = getSpooler();
        AbstractPrinterDriverDescriptor driverDescriptor = aDescriptor.getDriverDescriptor();
        String[] res = null;
        String hostName = "";
        String port = "";
        boolean pjlEnabled = false;
        
        if (driverDescriptor instanceof LPRPrinterDriverDescriptor) {
            LPRPrinterDriverDescriptor d = (LPRPrinterDriverDescriptor)driverDescriptor;
            hostName = d.getHostName();
            // LPR and Konica Minolta printers are queried on the fixed port 9100; only RAW uses
            // its configured port.
            port = "9100";
            pjlEnabled = d.isPjlCompatible();
        } else if (driverDescriptor instanceof KonicaMinoltaPrinterDriverDescriptor) {
            final KonicaMinoltaPrinterDriverDescriptor d = (KonicaMinoltaPrinterDriverDescriptor)driverDescriptor;
            hostName = d.getHostName();
            // pjlEnabled stays false here, so Konica Minolta printers never fall back to PJL.
            port = "9100";
        } else if (driverDescriptor instanceof RAWPrinterDriverDescriptor) {
            RAWPrinterDriverDescriptor d = (RAWPrinterDriverDescriptor)driverDescriptor;
            hostName = d.getHostName();
            port = d.getPort();
            pjlEnabled = d.isPjlCompatible();
        }
        
        if ((driverDescriptor instanceof LPRPrinterDriverDescriptor) || 
                (driverDescriptor instanceof RAWPrinterDriverDescriptor) || 
                 (driverDescriptor instanceof KonicaMinoltaPrinterDriverDescriptor)) {
            // Only these three network drivers are polled live; the remote and portal drivers get
            // fixed label triples.
            res = doSNMPRequest(spooler, hostName, port, pjlEnabled);
        } else if (driverDescriptor instanceof OMS2OMSPrinterDriverDescriptor) {
            res = getOMS2OMSPrinterState(aDescriptor);
        } else if (driverDescriptor instanceof OMSRemoteFTPPrinterDriverDescriptor) {
            res = new String[] {"OMS.REMOTE.FTP",  "www.spooler-vendor.example", null};
        } else if (driverDescriptor instanceof OMSRemoteFilePrinterDriverDescriptor) {
            res = new String[] {"OMS.REMOTE.FILE", "www.spooler-vendor.example", null};
        } else if (driverDescriptor instanceof OMSRemoteHTTPPrinterDriverDescriptor) {
            res = new String[] {"OMS.REMOTE.HTTP", "www.spooler-vendor.example", null};
        } else if (driverDescriptor instanceof DocxworldFilePrinterDriverDescriptor) {
            res = new String[] {"docxworld.FILE", "www.print-portal.example", null};
        } else if (driverDescriptor instanceof DocxworldFTPPrinterDriverDescriptor) {
            res = new String[] {"docxworld.FTP", "www.print-portal.example", null};
        } else if (driverDescriptor instanceof DocxworldSFTPPrinterDriverDescriptor) {
            res = new String[] {"docxworld.SFTP", "www.print-portal.example", null};
        } else if (driverDescriptor instanceof IPPPrinterDriverDescriptor) {
            // A new IPP driver is built on every call, so IPP printers are queried on every
            // refresh.
            IPPPrinterDriver ippDriver = new IPPPrinterDriver(aDescriptor, spooler);
            res = ippDriver.getPrinterState();
        } else {
            // Any other driver type falls back to a generic label instead of an error.
            res = new String[] {"OMS SPOOLER", "www.spooler-vendor.example", null};
        }
        
        return res;
    }
    
    
    /**
     * Sends a printer-info request to the remote spooler named in the driver descriptor and
     * returns a placeholder at once instead of waiting for the reply.
     */
    private String[] getOMS2OMSPrinterState(PrinterDescriptor aDescriptor) {
        String[] result;
        try {
            OMS2OMSPrinterDriverDescriptor driverDescriptor = (OMS2OMSPrinterDriverDescriptor) aDescriptor.getDriverDescriptor();
            OMS2OMSReceiverDescriptor destination = new HTTPOMS2OMSReceiverDescriptor(
                                                            driverDescriptor.getProtocol(), 
                                                            driverDescriptor.getHostName(), 
                                                            driverDescriptor.getPort());
            
            getSpooler().getOMS2OMSService().transferMessage(destination,
                                                            new GetPrinterInfo_CMD(aDescriptor.getPrinterLocator()));
            result = new String[] { "OMS2OMS", "waiting for response...", null };
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            // Any failure, including the cast or the transfer, becomes an ERROR triple with the
            // exception message, so the client still gets a state.
            result = new String[] {"ERROR", t.getMessage(), null};
        }
            
        return result;
    }
    
    /**
     * Valid means exactly three elements with at least one non-null. For example {null, null,
     * null} and a two-element array are both invalid and trigger a fallback.
     */
    private boolean isPrinterDisplayMessageValid(String[] aMessage) {
        return (aMessage != null)
               && (aMessage.length == 3)
               && ((aMessage[0] != null) || (aMessage[1] != null) || (aMessage[2] != null));
    }
    
    /**
     * Builds {status, error, device description}. A timeout returns the PrtStatus.TIMEOUT_STRINGS
     * constant as is, without decoding or trimming.
     */
    private String[] convertStateToStringArray(PrtStatus aState) {
            if (PrtStatus.TIMEOUT.equals(aState)) {
                return PrtStatus.TIMEOUT_STRINGS;
            }
            
            String displayStr = aState.getConsolenDisplayText();
            String errorStr = null;
            String status = aState.getPrinterStatusString();
 
            if ((displayStr != null) && (displayStr.length() > 0)) {
                // Decoded console text is appended to the printer status after a space, or
                // replaces it when the status is null. For example, status "READY" and console
                // text "TONER LOW" give "READY TONER LOW".
                displayStr = PrinterStatus.convertHexString2ASCIIString(displayStr);
                
                if (status != null) {
                    status = status + " " + displayStr;
                } else {
                    status = displayStr;
                }
            }
            
            if(aState.getError() != null) {
                errorStr = PrinterStatus.convertHexString2ASCIIString(aState.getError());
            }

            if (status != null) {
                // Each part is passed through convert2XmlString before it goes into the array.
                status = com.lh.util.XmlDocument.convert2XmlString(status);
            }
            
            if (errorStr != null) {
                errorStr = com.lh.util.XmlDocument.convert2XmlString(errorStr);
            }
            
            if (aState.getDeviceDescription() != null) {
                // Writes the converted description back into the passed state object, so the
                // caller's PrtStatus is changed.
                aState.setDeviceDescription(com.lh.util.XmlDocument.convert2XmlString(aState.getDeviceDescription()));
            }
            
            String[] result = new String[] { status, errorStr, aState.getDeviceDescription() };
            trim(result);
            return result;
    }
    
    /**
     * Trims the elements in place and leaves null elements and a null array alone.
     */
    private void trim(String[] aArray) {
        if(aArray != null) {
            for(int i=0; i < aArray.length; i++) {
                String s = aArray[i];
                if(s != null) {
                    aArray[i] = s.trim();
                }
            }
        }
    }

    /**
     * Creation, commit and deletion of info jobs are ignored; queue changes reach the view through
     * jobAdded and jobRemoved.
     */
    public void infoJobCreated(InfoJob aInfoJob) {}
    public void infoJobCommited(InfoJob aInfoJob) {}
    public void infoJobDeleted(InfoJob aInfoJob) {}
    
    /**
     * Both update kinds go to onJobUpdated, which filters by printer.
     */
    public void infoJobUpdated(InfoJob aInfoJob, SpoolJob aJob) {
        onJobUpdated(aJob);
    }
    
    public void infoJobStateUpdated(InfoJob aInfoJob, SpoolJob aJob, Integer aOldState, Integer aNewState) {
        onJobUpdated(aJob);
    }
    
    /**
     * Gets the job's printer from its PRINTER_LOCATOR variable and ignores jobs without it or
     * belonging to another printer. A non-numeric value throws, and the error is logged with the
     * raw string. The update document has no Pos, so the client keeps the job's current position.
     */
    private void onJobUpdated(SpoolJob aJob) {
        String locatorString = null;
        try {
            locatorString = aJob.getVar("PRINTER_LOCATOR");
            if (locatorString != null) {
                PrinterLocator locator = new PrinterLocator(new Long(locatorString));
                if (printerLocator.equals(locator)) {
                    SmallSpoolJob smallJob = connection.createSmallSpoolJob(aJob);
                    if (smallJob != null) {
                    	final com.lh.util.XmlDocument doc = new com.lh.util.XmlDocument();
                        final Element jobCreateNode = doc.createElement("QueueJobs");

                        jobCreateNode.setAttribute("typ", "update");
                        jobCreateNode.setAttribute("dialog-id", dialogID);
                        doc.appendChild(jobCreateNode);
                        jobCreateNode.appendChild(smallJob.createXmlNode(doc));
                        connection.sendDoctoQueue(doc);
                    }
                }
            }
        } catch (Throwable t) {
            log.error("can't process 'spool job state updated' event. job-locator: " + aJob.getJobLocator() + " printer-locator: " + locatorString, t);
        }
    }
}
