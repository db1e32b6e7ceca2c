/*
 * Holds one spooler printer's settings and its job queue, with the name, last error and
 * redirection kept in a shared PrinterDescriptor that this object reads and writes through. The
 * other settings are written to an XML element by getElementNode and read back by setElementNode,
 * and a device string form is parsed by setDevice. The first call to getLocalQueue builds the
 * queue from the descriptor's driver, and setPrinterDescriptor moves waiting jobs to a new queue
 * when the driver class changes. getPrinterState asks the status daemon over SNMP or PJL, and
 * registered listeners get job-change events.
 */
package com.lh.spooler;

import com.lh.printerstatus.PrinterStatus;
import com.lh.printerstatus.PrtStatus;
import com.lh.spooler.workflow.JobHandlerInt;
import com.lh.util.XmlDocument;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.lpr.KonicaMinoltaPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.LPRPrinterDriverDescriptor;
import de.welreren.spooler.printer.management.ManagementPrinterDriverDescriptor;
import de.welreren.spooler.printer.oms2oms.OMS2OMSPrinterDriverDescriptor;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is the data class for Printers, the class will be stored to disk.
 */
public class Printer implements Comparable, Serializable
{
    private static final long serialVersionUID = 0L;
	private static final Logger log = Logger.getLogger("spooler.printer");
    /**
     * Values of typ; getElementNode writes the number itself as the Typ attribute, so these values
     * must stay stable for stored XML to read back the same.
     */
    public static final int LPR_TYP      =  0;
    public static final int RESOURCE_TYP =  1;
    public static final int RAW_TYP      =  2;
    public static final int DP92_TYP     =  3;
    public static final int UPS_TYP      =  4;
    public static final int MANAGEMENT_TYP =  5;

	transient boolean O2Ozip = true;				//O2O PJL/PostScript Daemon Setting
	transient byte O2OCrypt= ( byte ) 1;			//O2O PJL/PostScript Daemon Setting

	transient String displayInfo=null;		//Pjl/Snmp Abfrage Display

    /**
     * These settings are transient, so default serialization skips them and on deserialization
     * they come back as 0, false or null, not as the initializers here; for example typ reads back
     * as 0 (LPR_TYP) and RAWPort as 0.
     */
    private   transient int     typ            = RAW_TYP;
    private   transient String  resource       = "";
    private   transient String  host           = "";
    private   transient String  queue          = "";
    private   transient String  jfTyp          = "";
    /**
     * Built on first use by getLocalQueue and tied back to this printer by setLocalQueue; guarded
     * by this object's monitor.
     */
    private   transient Queue localQueue = null;

    private   transient String  comment        = "";
    private   transient int     RAWPort        = 9100;
    private   transient int     LPDPort        = 515;
    private   transient boolean PJLActiv       = false;
    private   transient boolean PJLRequestActiv= false;
    private   transient boolean dataFileFirst  = false;
    transient String redirectionString =null;
    private   transient boolean fixSendPorts   = false;
    /**
     * Set while getPrinterState runs so a second call returns null instead of starting another
     * query; cleared at its end or in getDisplayInfoArray.
     */
    private   transient boolean getPrinterstaterun   = false;
    private   transient boolean fileAppend = false;
    private   transient int     UPSPort        = 12100;
    /**
     * snmpActiv and snmpCheckCount decide whether getPrinterState tries SNMP before falling back
     * to PJL.
     */
    private   transient boolean snmpActiv      = true;
    private   transient int     snmpCheckCount  = 0;

    /**
     * The only non-transient field, so it is the one default serialization stores; name, last
     * error and redirection state are read from it.
     */
    private PrinterDescriptor printerDescriptor;

    public void printerDescriptorCreated(PrinterDescriptor aDescriptor) {
    }
    public void printerDescriptorDeleted(PrinterLocator aLocator) {
    }
    /**
     * Depends on PrinterDescriptor.equals to match the same printer; queued jobs are moved only if
     * the replacement's class differs from the current one.
     */
    public void printerDescriptorUpdated(PrinterDescriptor aDescriptor) {
        if(aDescriptor.equals(getPrinterDescriptor())) {
            setPrinterDescriptor(aDescriptor);
        }
    }

    /** @todo check, why this method exists at all */
    public void setPrinterDescriptor(PrinterDescriptor aPrinterDescriptor) {
        // The swap happens under the lock, but the job transfer below runs outside it.
        PrinterDescriptor oldDescriptor = null;
        synchronized (this) {
            oldDescriptor = printerDescriptor;
            printerDescriptor = aPrinterDescriptor;
        }
        // stop the current queue and hand its waiting jobs over again
        if(oldDescriptor != null && (aPrinterDescriptor == null || !oldDescriptor.getClass().equals(aPrinterDescriptor.getClass()))) {
            // Runs only when the old descriptor is replaced by null or by a descriptor of another
            // class, because the queue type chosen in getLocalQueue follows the descriptor's
            // driver.
            Queue oldQueue = getLocalQueue();
            if(oldQueue != null) {
                oldQueue.stopQueue(); // will stop current job
                setLocalQueue(null);
                // localQueue is null now, so this builds a fresh queue from the new descriptor.
                Queue newQueue = getLocalQueue();
                JobHandlerInt jh = Spooler.getSpoolerInstance().getJobHandler();
                // Each waiting job is looked up by its locator in the job handler and printed on
                // the new queue; a failure for one job is logged and the loop goes on with the
                // next.
                Iterator it = oldQueue.getQueueItems().iterator();
                while(it.hasNext()) {
                    try {
                        JobLocator locator = (JobLocator)it.next();
                        SpoolJob job = jh.getJob(locator);
                        if(job != null) {
                            newQueue.print(job);
                        } else {
                            log.error("can't transfer job to new queue - job could not bee foud: " + locator);
                        }
                    } catch(Exception e) {
                        log.error("can't transfer job to new queue", e);
                    }
                }
            }
        }
    }
    public synchronized PrinterDescriptor getPrinterDescriptor() {
        return printerDescriptor;
    }

    /**
     * Sets the name
     * @param newName new name
     */
    public void setName(String newName) {
        // Always throws, because the name is taken from the printer descriptor.
        throw new RuntimeException("operation does not supported");
    }

    /**
     * Returns the name
     * @return Returns the name
     */
    public String getName() {
        // Returns the text "null", not a null reference, while no descriptor is set.
        PrinterDescriptor descriptor = getPrinterDescriptor();
        return descriptor == null ? "null" : descriptor.getName();
    }

    /**
     * Sets the typ
     * @param newTyp new typ
     */
    public void setTyp(int newTyp) {
        this.typ = newTyp;
    }

    /**
     * Returns the typ
     * @return Returns the typ
     */
    public int getTyp() {
        return this.typ;
    }

    /**
     * Sets the resource
     * @param newResource new resource
     */
    public void setResource(String newResource) {
        this.resource = newResource;
    }

    /**
     * Returns the resource
     * @return Returns the resource
     */
    public String getResource() {
        return this.resource;
    }

    /**
     * Sets the host
     * @param newHost new host
     */
    public void setHost(String newHost) {
        this.host = newHost;
    }

    /**
     * Returns the host
     * @return Returns the host
     */
    public String getHost() {
        return this.host;
    }

    /**
     * Sets the queue
     * @param newQueue new queue
     */
    public void setQueue(String newQueue) {
        this.queue = newQueue;
    }

    /**
     * Returns the queue
     * @return Returns the queue
     */
    public String getQueue() {
        return this.queue;
    }

    /**
     * Sets the JF typ
     * @param newJFTyp new JF typ
     */
    public void setJFTyp(String newJFTyp) {
        this.jfTyp = newJFTyp;
    }

    /**
     * Returns the JF type.
     * @return Returns the JF type
     */
    public String getJFTyp() {
        return this.jfTyp;
    }

    /**
     * Returns the printer element node the document.
     * @param doc document for which the element node is to be build
     * @return Returns the elementNode
     */
    public Node getElementNode(Document doc) {
        // PrinterNode
        Element PrinterNode = doc.createElement("printer");
        // Typ
        if (typ != LPR_TYP)
            PrinterNode.setAttribute("Typ", typ+"");
        // Host
        if (host.length() > 0)
            PrinterNode.appendChild(XmlDocument.createNode(doc, "Host", host));
        // Queue
        if (queue.length() > 0)
            PrinterNode.appendChild(XmlDocument.createNode(doc, "Queue", queue));
        // Printer
        if (resource.length() > 0)
            PrinterNode.appendChild(XmlDocument.createNode(doc, "Resource", resource));

        // Each value is written only when it differs from its default, and setElementNode resets
        // every field to that default first, so a missing element reads back as the default; for
        // example RAWPort 9100 gives no RAWPort element at all.
        if (RAWPort != 9100)
            PrinterNode.appendChild(XmlDocument.createNode(doc, "RAWPort", RAWPort+""));

        if (PJLActiv)
            PrinterNode.appendChild(XmlDocument.createNode(doc, "PJLActiv", PJLActiv+""));

        if (PJLRequestActiv)
            PrinterNode.appendChild(XmlDocument.createNode(doc, "PJLRequestActiv", PJLRequestActiv+""));

        if (LPDPort != 515)
            PrinterNode.appendChild(XmlDocument.createNode(doc, "LPDPort", LPDPort+""));

        if (UPSPort != 12100)
            PrinterNode.appendChild(XmlDocument.createNode(doc, "UPSPort", UPSPort+""));

        // JF Typ
        if (jfTyp.length() > 0)
            PrinterNode.appendChild(XmlDocument.createNode(doc, "JFtyp", jfTyp));

        //dataFileFirst
        if (dataFileFirst)
            PrinterNode.appendChild(XmlDocument.createNode(doc, "DataFileFirst", dataFileFirst+""));

        //fixSendPorts
        if (fixSendPorts)
            PrinterNode.appendChild(XmlDocument.createNode(doc, "FixSendPorts", fixSendPorts+""));

        // redirectionString is read by setElementNode but not written here, and the SNMP and
        // display state are never written.
        if (comment.length() > 0)
            PrinterNode.appendChild(XmlDocument.createNode(doc, "Comment",comment));

        if (fileAppend)
            PrinterNode.appendChild(XmlDocument.createNode(doc, "FileAppend",String.valueOf(fileAppend)));

        // Written as "false" only when compression is off, because true is the default.
        if (!O2Ozip)
            PrinterNode.appendChild(XmlDocument.createNode(doc,
                    "O2Ocompressed", String.valueOf(O2Ozip)));
        if (O2OCrypt != 1)
            PrinterNode.appendChild(XmlDocument.createNode(doc,
                    "O2OCrypt", String.valueOf(O2OCrypt)));

        // The caller must append this element to the document itself.
        return PrinterNode;
    }

    /**
     * Sets the element node.
     * @param newElementNode new element node
     */
    public void setElementNode(Element newElementNode) {
        // Every known child element overwrites one field; any other node, including whitespace
        // text between elements, is skipped.
        Node runNode;

        // The reset gives the same defaults that getElementNode leaves out, so elements left out
        // read back as these values.
        typ             = LPR_TYP;
        resource        = "";
        host            = "";
        queue           = "";
        jfTyp           = "";
        comment         = "";
        dataFileFirst   = false;
        redirectionString = null;
        fixSendPorts    = false;
        RAWPort         = 9100;
        LPDPort         = 515;
        UPSPort         = 12100;
        PJLActiv        = false;
        PJLRequestActiv = false;
        fileAppend = false;
		O2Ozip = true;					//PJL/PostScript Daemon Setting
		O2OCrypt = 1;					        //PJL/PostScript Daemon Setting
        
        // An empty or absent Typ attribute and the value "0" both leave typ as LPR_TYP; any other
        // text must parse as an int or NumberFormatException leaves this method.
        String typStr = newElementNode.getAttribute("Typ");
        if (typStr!=null && typStr.length() > 0) {
            if(typStr.equals("0")==false) {
                typ = Integer.parseInt(typStr);
            }
        }

        // Run through subnodes
        runNode = newElementNode.getFirstChild();
        // Walks the direct children of the element in document order, so if a name appears twice
        // the later one wins.
        while (runNode != null) {
            if(runNode.getNodeName().equals("Host")) {
                if(runNode.getFirstChild()!=null) {
                    // Only the first child node's value is taken, trimmed; an empty element clears
                    // the field to "".
                    host   = runNode.getFirstChild().getNodeValue().toString().trim();
                }	else { host   = ""; }
            }
            else if(runNode.getNodeName().equals("Queue")) {
                if(runNode.getFirstChild()!=null) {
                    queue  = runNode.getFirstChild().getNodeValue().toString().trim();
                } else {queue  = ""; }
            }
            else if(runNode.getNodeName().equals("Resource")) {
                if(runNode.getFirstChild()!=null) {
                    resource  = runNode.getFirstChild().getNodeValue().toString().trim();
                } else {resource  = ""; }
            }
            else if(runNode.getNodeName().equals("RAWPort")) {
                if(runNode.getFirstChild()!=null) {
                    // A value that is not a number is reported on standard error and RAWPort keeps
                    // the 9100 set above; the LPD and UPS ports below work the same way.
                    try {
                        RAWPort  = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
                    } catch (Exception ex)
                      {
                          System.err.println("RAWPORT cannot parsing at Printer "+this);
                      }
                }
            }
            else if(runNode.getNodeName().equals("LPDPort")) {
                if(runNode.getFirstChild()!=null) {
                    try {
                        LPDPort  = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
                    } catch (Exception ex)
                      {
                          System.err.println("LPDPort cannot parsing at Printer "+this);
                      }
                }
            }
            else if(runNode.getNodeName().equals("UPSPort")) {
                if(runNode.getFirstChild()!=null) {
                    try {
                        UPSPort  = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
                    } catch (Exception ex)
                      {
                          System.err.println("UPSPort cannot parsing at Printer "+this);
                      }
                }
            }
            else if(runNode.getNodeName().equals("Comment")) {
                if(runNode.getFirstChild()!=null) {
                    comment  = runNode.getFirstChild().getNodeValue().toString().trim();
                } else {comment  = ""; }
            }
            else if(runNode.getNodeName().equals("LastError")) {
                // the last error is kept by the printer descriptor
            }
            else if(runNode.getNodeName().equals("JFtyp")) {
                if(runNode.getFirstChild()!=null) {
                    jfTyp  = runNode.getFirstChild().getNodeValue().toString().trim();
                } else {jfTyp  = ""; }
            }
            else if(runNode.getNodeName().equals("Hold")) {
                // obsolete setting, the value is ignored
                Boolean BoolHold         = new Boolean(runNode.getFirstChild().getNodeValue().toString().trim());
            }
            else if(runNode.getNodeName().equals("FileAppend")) {
                // Boolean(String) gives true only for "true" in any letter case, so any other text
                // turns the flag off.
                Boolean BoolFileAppend   = new Boolean(runNode.getFirstChild().getNodeValue().toString().trim());
                this.fileAppend = BoolFileAppend.booleanValue();
            }
            else if(runNode.getNodeName().equals("O2Ocompressed")) {
                // Only "true" in any letter case keeps compression on.
                O2Ozip = runNode.getFirstChild().getNodeValue().toString().trim().equalsIgnoreCase("true");
            }
            else if(runNode.getNodeName().equals("O2OCrypt")) {
                // The value must parse as a byte, -128 to 127, or Byte.parseByte throws
                // NumberFormatException out of this method.
                String cryptStr = runNode.getFirstChild().getNodeValue().toString().trim();
                if (cryptStr!=null && cryptStr.length() > 0) {
                    if(cryptStr.equals("1")==false) {
                    }
                }
                O2OCrypt = Byte.parseByte(cryptStr);
            }
            else if(runNode.getNodeName().equals("redirect")) {
                // obsolete flag, the value is ignored
                Boolean BoolHold         = new Boolean(runNode.getFirstChild().getNodeValue().toString().trim());
            }
            else if(runNode.getNodeName().equals("Redirection")) {
                if(runNode.getFirstChild()!=null) {
                    // An empty Redirection element leaves redirectionString at the null set by the
                    // reset.
                    this.redirectionString  = runNode.getFirstChild().getNodeValue().toString().trim();
                }
            }
            else if(runNode.getNodeName().equals("PJLActiv")) {
                Boolean BoolPJLActiv = new Boolean(runNode.getFirstChild().getNodeValue().toString().trim());
                this.PJLActiv        = BoolPJLActiv.booleanValue();
            }
            else if(runNode.getNodeName().equals("PJLRequestActiv")) {
                Boolean BoolPJLRequestActiv = new Boolean(runNode.getFirstChild().getNodeValue().toString().trim());
                this.PJLRequestActiv        = BoolPJLRequestActiv.booleanValue();
            }
            else if(runNode.getNodeName().equals("FixSendPorts")) {
                Boolean BoolFixSendPorts = new Boolean(runNode.getFirstChild().getNodeValue().toString().trim());
                this.fixSendPorts        = BoolFixSendPorts.booleanValue();
            }
            else if(runNode.getNodeName().equals("DataFileFirst")) {
                Boolean BoolDataFileFirst = new Boolean(runNode.getFirstChild().getNodeValue().toString().trim());
                this.dataFileFirst        = BoolDataFileFirst.booleanValue();
            }
            // Moves on after every node, whether or not its name matched.
            runNode = runNode.getNextSibling();
        }
    }

    /**
     * Returns a String representation of this object.
     * @return  Returns a String representation of this object.
     */
    @Override
	public String toString() {
        // Needs a descriptor to be set; the name from it is also what compareTo compares against.
        return getPrinterDescriptor().getName();
    }

    /**
     * Passing null drops the queue, and the next getLocalQueue builds a new one.
     */
    public synchronized void setLocalQueue(Queue newLocalQueue) {
        localQueue = newLocalQueue;
        // Gives the queue its back-reference to this printer's settings.
        if(localQueue != null) {
            localQueue.printerData = this;
        }
    }
    public synchronized Queue getLocalQueue() {
        // Built lazily on first request; on failure the cause is logged and null is returned, so
        // callers must allow for a null queue.
        if(localQueue == null) {
            try {
                PrinterDescriptor descriptor = getPrinterDescriptor();
                if(descriptor == null) {
                    throw new RuntimeException("printer descriptor can't be NULL");
                }
                AbstractPrinterDriverDescriptor driverDescriptor = descriptor.getDriverDescriptor();
                if(driverDescriptor == null) {
                    throw new RuntimeException("driver descriptor can't be NULL");
                }
                // Descriptors of this driver class must not ask for a queue here, so the call is
                // turned into an error.
                if(driverDescriptor instanceof OMS2OMSPrinterDriverDescriptor) {
                    throw new RuntimeException("this method should never be called");
                }
                // A management driver gets a ManagementQueue; every other driver gets a
                // PrinterQueue.
                if(driverDescriptor instanceof ManagementPrinterDriverDescriptor) {
                    localQueue = new ManagementQueue(this);
                } else {
                    localQueue = new PrinterQueue(this);
                }
            } catch (Exception e) {
                log.error("can't create printer's queue", e);
            }
        }
        return localQueue;
    }

    /**
     * While this text is not null, getPrinterState returns it for LPR and RAW drivers instead of
     * querying the device.
     */
    public void setPrintingDisplay(String DisplayInfo)
    {
        this.displayInfo=DisplayInfo;
    }


    /**
     * Returns the stored display text in slot 0 and also clears the query-running flag, because
     * getPrinterState returns through here.
     */
    public String[] getDisplayInfoArray()
    {
        String[] arrtemp = { this.displayInfo,null,null}; //groesse von 3 -> displaymessage,infomessage, Druckermodel
        this.getPrinterstaterun=false;
        return arrtemp;
    }

    /**
     * Returns status, error and device description in three slots, or null while another call is
     * still running.
     */
    public String[] getPrinterState(SpoolerInt spooler) {
    	// Abfrage laeuft bereits
    	if ( this.getPrinterstaterun )
    		return null;
		// The flag is a plain field with no lock, so two threads can still both get past the check
		// above.
		this.getPrinterstaterun = true;

        // Starting value, kept when no query gives a state.
        String[] res = {Config.res.getString("connection_Device_not_responsible"),null,null};

        // Needs a descriptor and driver to be set.
        AbstractPrinterDriverDescriptor driverDescriptor = getPrinterDescriptor().getDriverDescriptor();
        //Pjl+Snmp Abfrage für LPD(Host+Queue), RAW Drucker
        String hostName = getHostName(driverDescriptor);
        // getHostName returns null for other driver classes; the empty string is passed on to the
        // status daemon instead.
        if(hostName == null) hostName = "";
        boolean pjlEnabled = false;
        // Exact class match for LPR, while RAW subclasses also count.
        if(driverDescriptor.getClass().equals(LPRPrinterDriverDescriptor.class))
        	pjlEnabled = ((LPRPrinterDriverDescriptor)driverDescriptor).isPjlCompatible();
        else if(driverDescriptor instanceof RAWPrinterDriverDescriptor)
        	pjlEnabled = ((RAWPrinterDriverDescriptor) driverDescriptor).isPjlCompatible();

        // Only LPR and RAW drivers, subclasses included, are queried; every other driver gets
        // fixed text.
        if (driverDescriptor instanceof LPRPrinterDriverDescriptor || driverDescriptor instanceof RAWPrinterDriverDescriptor) {

	        	// Display text set earlier wins over a live query.
	        	if(this.displayInfo != null)
	        		return getDisplayInfoArray();

	        	//snmp wird immer versucht, wenn es aktiv ist
	        	PrtStatus state = null;
	        	// When snmpActiv is false the state stays null, so the PJL check below is what
	        	// runs.
	        	if ( snmpActiv )
	            {
	            	//nur Host fuer SNMP
	        		state = spooler.getPrinterStatusDaemon().getPrinterStatusSNMP(hostName);
	            }
	        	//SNMP Null oder nicht vorhanden bzw kommunikation nicht gewaehrleistet ( bei nicht unterstuetzendem snmp -> pruefung via console )
	        	if ( pjlEnabled && (state == null || (state.getConsolenDisplayText() == null) || ( state.getError() != null && state.getError().equalsIgnoreCase(Config.res.getString("Printer_Device_not_reachable")))) )
	            {
	        		//snmp erst nach vier PJL-Abfragen wieder versuchen
	            	state = spooler.getPrinterStatusDaemon().getPrinterStatusPJL(hostName,this.queue,""+this.RAWPort);
	        		// Worked example: SNMP fails on call 1, count goes 0 to 1 and SNMP is switched
	        		// off; calls 2 to 4 raise it to 4 with PJL only; on call 5 the count is 4, so
	        		// SNMP is switched back on and the count reset, and call 6 tries SNMP again.
	        		if ( this.snmpCheckCount < 4)
	        		{
	        			this.snmpActiv = false;
	        			this.snmpCheckCount ++;
	        		}
	        		else
	        		{
	        			this.snmpActiv = true;
	        			this.snmpCheckCount = 0;
	        		}
	            }
	        	else
	        		this.snmpActiv = true;
	            // With no state the not-responding text from above is kept.
	            if (state != null)
	            	res = StatetoStringArray(state);

	            // A status that decodes to null falls back to display text if some is set by now.
	            if(this.displayInfo != null && res[0] == null)
	            	return getDisplayInfoArray();
        }
        else
        {
        	// Fixed answer for drivers that are neither LPR nor RAW.
        	res[0] = "OMS SPOOLER";
        	res[1] = "www.vendor.example";
        	res[2] = null;
        }
        // Reached on the normal path; the early returns clear the flag in getDisplayInfoArray
        // instead.
        this.getPrinterstaterun = false;
        return res;
    }
    public static String getHostName(AbstractPrinterDriverDescriptor aDriverDescriptor) {
        // LPR and the second named class must match exactly, while RAW also accepts subclasses; a
        // subclass of LPR that is not the second named class gets null.
        Class<?> cl = aDriverDescriptor.getClass();
        if(cl.equals(LPRPrinterDriverDescriptor.class)) {
            return ((LPRPrinterDriverDescriptor)aDriverDescriptor).getHostName();
        } else if (cl.equals(KonicaMinoltaPrinterDriverDescriptor.class)) {
            return ((KonicaMinoltaPrinterDriverDescriptor)aDriverDescriptor).getHostName();
        } else if(aDriverDescriptor instanceof RAWPrinterDriverDescriptor) {
            return ((RAWPrinterDriverDescriptor)aDriverDescriptor).getHostName();
        } else {
            // No host name for other drivers; getPrinterState turns null into "".
            return null;
        }
    }

    public void setComment(String newComment) {
        this.comment = newComment;
    }
    public String getComment() {
        return this.comment;
    }

    public void setLastError(String newLastError) {
        // Last error, redirect locator and redirect flag live in the printer descriptor, so these
        // calls need one to be set.
        getPrinterDescriptor().setLastError(newLastError);
    }
    public String getLastError() {
        return this.getPrinterDescriptor().getLastError();
    }

    public void setDataFileFirst(boolean newDataFileFirst) {
        this.dataFileFirst = newDataFileFirst;
    }
    public boolean isDataFileFirst() {
        return this.dataFileFirst;
    }

    public void setRAWPort(int newRAWPort) {
        this.RAWPort = newRAWPort;
    }
    public int getRAWPort() {
        return this.RAWPort;
    }

    public void setLPDPort(int port) {
        this.LPDPort = port;
    }
    public int getLPDPort() {
        return this.LPDPort;
    }

    public void setPJLActiv(boolean activ) {
        this.PJLActiv = activ;
    }
    public boolean isPJLActiv() {
        return this.PJLActiv;
    }

    public void setPJLRequestActiv(boolean activ) {
        this.PJLRequestActiv = activ;
    }
    public boolean isPJLRequestActiv() {
        return this.PJLRequestActiv;
    }
    public PrinterLocator getRedirectionLocator() {
        return getPrinterDescriptor().getRedirectionLocator();
    }
    public Printer getRedirectionPrinter() {
        // not implemented
        return null;
    }
    public void setRedirect(boolean aRedirected) {
        getPrinterDescriptor().setRedirected(aRedirected);
    }
    public boolean isRedirect() {
        return getPrinterDescriptor().isRedirected();
    }

    public void setFixSendPorts(boolean newFixSendPorts) {
        this.fixSendPorts = newFixSendPorts;
    }
    public boolean isFixSendPorts() {
        return this.fixSendPorts;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
    	// Case-insensitive, so "Lp1" and "lp1" compare as 0; compared with another Printer, its
    	// toString gives its descriptor name.
    	return getPrinterDescriptor().getName().compareToIgnoreCase(o.toString()); // the name doesn't have to be unique
    }

    public String getRedirectionString() {
        return this.redirectionString;
    }

    public String getDevice() {
        // For example host "h1" and queue "q1" give "h1:q1", and RAW with port 9101 gives
        // "h1::9101"; every other typ returns resource.
        if (this.typ == LPR_TYP)
            return this.host+":"+this.queue;
        if (this.typ == RAW_TYP)
            return this.host+"::"+this.RAWPort;

        return this.resource;
    }

    /**
     * set device string
     * parse the string form host::port| host:queue:port | anyName to resource, lpd or raw
     * @param Device
     */
    public void setDevice(String Device) {
        // Throws NullPointerException for null input, because trim is called on it.
        Device = Device.trim();
        // "::" is tested before ":", so a RAW string is not taken for LPD; a string holding the
        // platform's path separator always becomes a resource.
        if (Device.indexOf("::")>-1 && Device.indexOf(File.separatorChar)<0) { // RAW host::port
            this.typ = RAW_TYP;

            String Hoststr = null;
            String Port = null;
            int PortNum = -1;

            // StringTokenizer treats each ':' as its own delimiter, so "h1::9101" yields the
            // tokens "h1" and "9101".
            StringTokenizer Tokens = new StringTokenizer(Device, "::");
            Hoststr = Tokens.nextToken();
            if (Hoststr != null)
              this.host = Hoststr;

            // A string such as "h1::" has only one token, so nextToken throws
            // NoSuchElementException here.
            Port = Tokens.nextToken();

            if (Port != null) {
                try {
                    PortNum = Integer.parseInt(Port);
                }
                catch (Exception ex) {}
            }
            // A port that is not a number or is negative, such as "h1::abc", sets RAWPort back to
            // 9100.
            if (PortNum > -1)
                this.RAWPort = PortNum;
            else
                this.RAWPort = 9100;
        }
        else if (Device.indexOf(':')>-1 && Device.indexOf(File.separatorChar)<0) { // LPD host:queue:port
            // Worked example: "h1:q1:516" gives host h1, queue q1 and LPDPort 516; "h1:q1" leaves
            // LPDPort as it was, and "h1:" gives queue "LPT1".
            this.typ = LPR_TYP;

            String Hoststr = null;
            String Queuestr = null;
            String LPRPort = null;
            int LPRPortNum = -1;

            // Empty tokens are skipped, so "h1::q1" would already have matched the RAW branch
            // above.
            StringTokenizer Tokens = new StringTokenizer(Device, ":");
            Hoststr = Tokens.nextToken();
            if (Tokens.hasMoreTokens())
                Queuestr = Tokens.nextToken();
            // Tokens after the third are ignored.
            if (Tokens.hasMoreTokens())
                LPRPort = Tokens.nextToken();

            if (Hoststr == null)
              return;
            this.host = Hoststr;

            // "LPT1" is the queue used when only a host is given.
            if (Queuestr != null)
                this.queue = Queuestr;
            else
                this.queue = "LPT1";

            // LPDPort changes only when a third token is present; if that token is not a number,
            // LPDPort goes back to 515.
            if (LPRPort != null) {
                try {
                    LPRPortNum = Integer.parseInt(LPRPort);
                }
                catch (Exception ex) {}

                if (LPRPortNum > -1)
                    this.LPDPort = LPRPortNum;
                else
                    this.LPDPort = 515;
            }

        }
        else { // assume that it is a resource name or not valid at all
            // Any other text is kept whole as the resource name; host, queue and ports are left as
            // they were.
            this.typ = RESOURCE_TYP;
            this.resource = Device;
        }
    }

    /**
     * @param HPVar
     * @return the parts before and after the first '#', or the whole string twice
     */
    public static String[] parseHostPrinterVar(String HPVar) {
        // Both slots start as the whole string, so input with no '#' gives it twice: "abc" gives
        // ["abc","abc"].
        String[] arr={HPVar,HPVar};
        // Only the first '#' splits: "h1#p1#x" gives ["h1","p1#x"], and "#p1" gives ["","p1"].
        int index = HPVar.indexOf('#');
        if(index>-1) {
            arr[0]=HPVar.substring(0,index);
            arr[1]=HPVar.substring(index+1);
        }
        return arr;
    }

    private String[] StatetoStringArray(PrtStatus state) {
        // Builds the three-slot result of getPrinterState: status with display text, decoded
        // error, and device description.
        String displayStr =  state.getConsolenDisplayText();
        String errorStr = null;
        String Status = state.getPrinterStatusString();

        //Status &+ Display
        if(displayStr != null && displayStr.length()>0)
        {
            // The decoded display text is appended to the status after one space, or stands alone
            // when there is no status string.
            displayStr = PrinterStatus.convertHexString2ASCIIString(displayStr);
            if(Status != null)
                Status += (" "+displayStr);
            else
                Status = displayStr;
        }

        //Error->setzten reinigen und auf XXMLSopported bringen
        if ( state.getError() != null )
              errorStr = PrinterStatus.convertHexString2ASCIIString( state.getError());

        //prüfung, dass kontrollzeichen beim anzeigen in gui mit freimachen
        if(Status != null)
            Status = XmlDocument.convert2XmlString(Status);
        // Each text is passed through convert2XmlString before it is shown.
        if(errorStr != null)
            errorStr = XmlDocument.convert2XmlString(errorStr);
        if(state.getDeviceDescription() != null)
        {
            // The converted description is written back into the state object, so the caller's
            // PrtStatus is changed as well.
            String temp = XmlDocument.convert2XmlString(state.getDeviceDescription());
            state.setDeviceDescription(temp);
        }
        String[] arr = { Status, errorStr,state.getDeviceDescription() };
        return arr;
    }

	public void setFileAppend(boolean fileAppend) {
		this.fileAppend = fileAppend;
	}

	public boolean isFileAppend() {
		return fileAppend;
	}

	public void setUPSPort(int UPSPort) {
		this.UPSPort = UPSPort;
	}

	public int getUPSPort() {
		return UPSPort;
	}

	public boolean isO2Ozip() {
		return O2Ozip;
	}

	public void setO2Ozip(boolean o2Ozip) {
		O2Ozip = o2Ozip;
	}

	public byte getO2OCrypt() {
		return O2OCrypt;
	}

	public void setO2OCrypt(byte o2OCrypt) {
		O2OCrypt = o2OCrypt;
	}

    public synchronized boolean hasLocalQueue() {
        return localQueue != null;
    }
    /**
     * Field initializers do not run on deserialization, so readObject creates this list again.
     */
    transient private List jobChangeListeners = new ArrayList();

    /**
     * Transient fields are not restored, so the listener list must be created again here or every
     * listener call would fail on null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        jobChangeListeners = new ArrayList();
    }
	/**
	 * @param l
	 */
	public synchronized void removeJobChangeListener(JobChangeListener l)
    {
		// The outer method lock and the list lock are separate; adding a listener takes only the
		// list lock.
		synchronized (jobChangeListeners) {
			jobChangeListeners.remove(l);
		}
	}

	/**
	 * @param l
	 */
	public void addJobChangeListener(JobChangeListener l)
    {
		synchronized (jobChangeListeners) {
			jobChangeListeners.add(l);
		}
	}

	protected void fireJobChanged(JobChangeEvent e)
    {
		List clone;
		// The copy is taken under the lock and the listeners are called outside it, so a listener
		// may add or remove listeners during its callback without changing the list being
		// iterated.
		synchronized(jobChangeListeners) {
			clone = new ArrayList(jobChangeListeners);
		}
		// Listeners are called in the order they were added; an exception from one stops the rest
		// from being notified.
		for (Iterator it = clone.iterator(); it.hasNext();)
        {
			JobChangeListener aListener = (JobChangeListener) it.next();
			aListener.jobChanged(e);
		}
	}

	public boolean isOpenView() {
		synchronized (jobChangeListeners) {
			// True while at least one listener is registered.
			return jobChangeListeners.size() > 0;
		}
	}
}
