/*
 * Gathers configuration and live status of network printers over SNMP, and uses PJL sent to the
 * printer's raw TCP port as a second source. getPrinterConfig reads single values with
 * performeGetRequest and walks printer-MIB columns with performeGetNextRequest, derives the
 * printer port and RAW port through parsePrinterPort, then lets PJLEnquiryConfig fill whatever
 * SNMP left empty. getPrinterStatusSNMP reads interface, device, console and alert values and maps
 * numeric codes to words with setStatusStrings. It keeps the result in the TreeCache under the
 * info node, keyed by host, so repeated calls are answered from the cache; pingSnmpPrinter
 * consults that node and a separate ping node. getPrinterStatusPJL asks only over PJL through
 * PJLEnquiryStatus, the constructor starts the cache, and with SNMP switched off the two SNMP
 * entry points return placeholder objects without touching the network.
 */
package com.lh.printerstatus;

import com.lh.util.Exceptions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.jboss.cache.PropertyConfigurator;
import org.jboss.cache.TreeCache;

import uk.co.westhawk.snmp.pdu.BlockPdu;
import uk.co.westhawk.snmp.stack.AsnNull;
import uk.co.westhawk.snmp.stack.SnmpContextFace;
import uk.co.westhawk.snmp.stack.SnmpContextPool;
import uk.co.westhawk.snmp.stack.varbind;

/**
 * Holds one started TreeCache and the SNMP on/off switch for its whole lifetime; the status and
 * ping lookups share the cache nodes SNMP_INFO_NODE and SNMP_PING_NODE, while getPrinterConfig
 * never reads or writes the cache.
 */
public class PrinterStatus {

    private static final Logger log = Logger.getLogger("spooler.printer-status");

    private final static String SNMP_INFO_NODE = "/spooler/snmp/info";
    private final static String SNMP_PING_NODE = "/spooler/snmp/ping";

    /**
     * Handed unchanged to every BlockPdu built by the two request helpers, so changing it alters
     * the retry behaviour of each SNMP read in this class; it is static and therefore shared by
     * all instances.
     */
    private static int[] retry_intervals = {500, 1000, 2000, 2000};
    /**
     * Read timeout set on the PJL sockets in both enquiry methods; when no bytes arrive within it
     * the read throws, the read loop ends, and whatever was collected so far is parsed.
     */
    int timeout = 15000;

    /**
     * Used after construction only through get and put with a node path and the host string as
     * key; the info node holds PrtStatus objects and the ping node holds Boolean results.
     */
    private final TreeCache cache;
    /**
     * When false, getPrinterConfig and getPrinterStatusSNMP return placeholder objects at once;
     * getPrinterStatusPJL does not look at this flag.
     */
    private final boolean snmpAllowed;


    /**
     * Loads tree-cache.xml from the given directory and configures, creates and starts the cache,
     * so it is running before any lookup; try-with-resources closes the stream after
     * configuration. Any failure, including a missing file, is rethrown as IllegalStateException
     * naming the path, so no instance exists without a started cache.
     */
    public PrinterStatus(final boolean aSNMPAllowed, final @Nonnull Path aConfigDirectory) {
        this.snmpAllowed = aSNMPAllowed;
        final Path configPath = aConfigDirectory.resolve("tree-cache.xml");
        try (InputStream inputStream = Files.newInputStream(configPath)) {
            this.cache = new TreeCache();
            final PropertyConfigurator config = new PropertyConfigurator();
            config.configure(this.cache, inputStream);
            // createService has to run before startService; both sit inside the try, so a failed
            // start also aborts construction.
            this.cache.createService();
            this.cache.startService();
        } catch (final Exception aEx) {
            throw new IllegalStateException("can't init tree-cache from '" + configPath + "'", aEx);
        }
    }

    /**
     * Builds a PrtConfig for one printer. A sysDescr read decides whether SNMP answers at all;
     * most further fields are then read in their own try, so one failing OID leaves only that
     * field unset. Table columns are walked row by row, the port pair comes from parsePrinterPort,
     * and vendor extras depend on an exact sysObjectID match. Finally a PJL INFO CONFIG enquiry
     * fills trays, duplex, languages, memory and page count where SNMP gave nothing. The SNMP
     * context is destroyed before returning, and the result is never null.
     */
    public PrtConfig getPrinterConfig(String IPAddr, String aQueue,
            String rawPort, boolean takePJL, boolean pjl) {
        // No SNMP traffic happens in this case; the IP address becomes the system name and the
        // same message fills the four descriptive fields, so callers see why nothing else is set.
        if (!this.snmpAllowed) {
            final String message = "OMS.SPOOLER SNMP OFF";
            final PrtConfig cfg = new PrtConfig();
            cfg.setSystemName(IPAddr);
            cfg.setSystemDescription(message);
            cfg.setSystemContact(message);
            cfg.setSystemLocation(message);
            cfg.setSystemObjektID(message);
            return cfg;
        }
        PrtConfig prtconf = new PrtConfig();
        // PJLEnquiryConfig sends these commands between its echo markers; its parser looks in the
        // answer for the PAGECOUNT header and for the tray, duplex, language and memory lines.
        String pjlcommand = "@PJL INFO CONFIG \r\n" + "@PJL INFO PAGECOUNT \r\n";
        String sysObjID = null;
        String hrMemorySize = null;
        // The SNMP walks below fill these three vectors and, if they are still empty,
        // PJLEnquiryConfig adds to them; at the end they are assigned to prtconf even when a walk
        // stopped early.
        Vector prtOutputEntryVector = new Vector(3, 3);
        String prtMarkerLifeCount = null;
        String Duplex = null;
        Vector prtInputEntryVector = new Vector(3, 3);
        Vector prtInterpreterDescriptionVector = new Vector(3, 3);
        String HowManyPrinterPorts = null;

        // Cleared only when the sysDescr read throws; that skips every other SNMP read and makes
        // the RAW port fall back to the caller's rawPort.
        boolean snmpactiv = true;
        SnmpContextPool context = null;
        try {
            // If creating the context throws, the trace is printed and context stays null, so no
            // destroy happens at the end.
            context = new SnmpContextPool(IPAddr, 161, "Standard");
            context.setCommunity("public");
            if (log.isDebugEnabled()) {
               log.debug("create SnmpContext=" + context + "--" + context.hashCode());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // performeGetNextRequest stores the OID it got back in this object, and every walk below
        // reads it through GetOID to know where the next GETNEXT starts; all walks in this method
        // share it.
        Request R = new Request();

        try {
            // sysDescr: if it fails, SNMP is treated as not available
            try {
                String sysDescr = performeGetRequest("1.3.6.1.2.1.1.1.0",
                        context);
                // Cuts the description at the first NUL character: a text made of "ABC", a NUL and
                // "xyz" becomes "ABC". A description without a NUL is kept whole.
                int index = sysDescr.indexOf(0);
                if (index > -1) {
                    sysDescr = sysDescr.substring(0, index);
                }
                prtconf.setSystemDescription(sysDescr);
            } catch (Exception e) {
                // Only an exception lands here, not an empty answer; an error status makes
                // performeGetRequest return null, and the indexOf call above then throws, so that
                // case also ends up here.
                snmpactiv = false;
            }
            if (snmpactiv) {
                // sysName
                try {
                    String sysName = performeGetRequest("1.3.6.1.2.1.1.5.0",
                            context);
                    prtconf.setSystemName(sysName);
                } catch (Exception e) {
                }
                // sysObjectID
                try {
                    sysObjID = performeGetRequest("1.3.6.1.2.1.1.2.0", context);
                    prtconf.setSystemObjektID(sysObjID);
                } catch (Exception e) {
                }
                // sysContact
                try {
                    String sysContact = performeGetRequest("1.3.6.1.2.1.1.4.0",
                            context);
                    prtconf.setSystemContact(sysContact);
                } catch (Exception e) {
                }
                // sysLocation
                try {
                    String sysLocation = performeGetRequest("1.3.6.1.2.1.1.6.0",
                            context);
                    prtconf.setSystemLocation(sysLocation);
                } catch (Exception e) {
                }
                // ifDescr
                try {
                    String ifDescr = performeGetRequest("1.3.6.1.2.1.2.2.1.2.1",
                            context);
                    prtconf.setInterfaceDescription(ifDescr);
                } catch (Exception e) {
                }

                // Get IP of the first row; if that row is localhost (127.0.0.1),
                // take the next row instead
                try {
                    // A GETNEXT on the ipAdEntAddr column returns the first row's address and
                    // leaves that row's OID in R.
                    String ipAdEntAddr = performeGetNextRequest("1.3.6.1.2.1.4.20.1.1", R,
                            context);
                    if (ipAdEntAddr.endsWith("127.0.0.1")) //if next ip is localhost, call next
                    {
                        // When the first row is the loopback address, the next GETNEXT starts from
                        // that row's OID and so returns the following row's address.
                        String NextIPOID = R.GetOID();
                        ipAdEntAddr = performeGetNextRequest(NextIPOID, R, context);
                    }
                    // Removes every space from the address text, walking backwards so that
                    // deleting a character does not shift positions still to be checked.
                    StringBuffer ipAdEntAddrBuffer = new StringBuffer(ipAdEntAddr);
                    int ipStringLength = ipAdEntAddrBuffer.length() - 1;
                    for (int i = ipStringLength; i >= 0; i--) {
                        char IP = ipAdEntAddrBuffer.charAt(i);

                        //Delete spaces
                        if (IP == 32) {
                            ipAdEntAddrBuffer.deleteCharAt(i);
                        }

                    }
                    ipAdEntAddr = ipAdEntAddrBuffer.toString();
                    prtconf.setInterfaceIPAddresse(ipAdEntAddr);
                } catch (Exception e) {
                }
                // Get first ifSpeed
                try {
                    // A GETNEXT on the ifSpeed column yields the speed of the first interface row,
                    // whatever its index.
                    String ifSpeed = performeGetNextRequest("1.3.6.1.2.1.2.2.1.5",
                            R, context);
                    prtconf.setInterfaceSpeed(ifSpeed);
                } catch (Exception e) {
                }
                // hrMemorySize (in KB, stored in bytes)
                try {
                    hrMemorySize = performeGetRequest("1.3.6.1.2.1.25.2.2.0",
                            context);
                    if (hrMemorySize != null) {
                        // Converts the reported value to bytes, e.g. "65536" becomes "67108864".
                        // The product is an int, so inputs of 2097152 or more wrap around. A
                        // non-numeric value throws and leaves the memory size unset.
                        int Memory = Integer.parseInt(hrMemorySize);
                        Memory = Memory * 1024;
                        hrMemorySize = String.valueOf(Memory);
                        prtconf.setMemorySize(hrMemorySize);
                    }
                } catch (Exception e) {
                }
                // Outputs
                try {
                    String orientationTable = "1.3.6.1.2.1.43.9.2.1.20";
                    String NextorientationOID = orientationTable;
                    String maxCapacityTable = "1.3.6.1.2.1.43.9.2.1.4";
                    String NextmaxCapacityOID = maxCapacityTable;
                    String remainingCapacityStateTable = "1.3.6.1.2.1.43.9.2.1.5";
                    String NextremainingCapacityStateOID = remainingCapacityStateTable;
                    // Walks three columns of the same output table in lockstep. Each column keeps
                    // its own next OID, and the n-th value of each column goes into the n-th
                    // OutputEntry, so rows line up only while every column has the same rows.
                    while (true) {
                        String orientation = performeGetNextRequest(NextorientationOID, R, context);
                        NextorientationOID = R.GetOID();
                        // Stops as soon as GETNEXT leaves the orientation column; the value
                        // fetched with that step belongs to another column and is dropped. The
                        // equals check also stops the walk when the agent returns the column OID
                        // itself.
                        if (!NextorientationOID.startsWith(orientationTable)
                                || NextorientationOID.equals(orientationTable)) {
                            break;
                        }
                        String maxCapacity = performeGetNextRequest(NextmaxCapacityOID, R, context);
                        NextmaxCapacityOID = R.GetOID();
                        String remainingCapacityState = performeGetNextRequest(NextremainingCapacityStateOID, R,
                                context);
                        NextremainingCapacityStateOID = R.GetOID();
                        OutputEntry outEntry = new OutputEntry(orientation, maxCapacity, remainingCapacityState);
                        prtOutputEntryVector.add(outEntry);
                    }
                    // Reached only when the walk ends through the break; an exception inside the
                    // loop skips this call, and the fallback after the SNMP block then assigns the
                    // partly filled vector if prtconf's output is still null or empty.
                    prtconf.setOutput(prtOutputEntryVector);
                } catch (Exception e) {
                }
                // RAW port number
                try {
                    // The value read here is passed to parsePrinterPort below as the printer's
                    // base RAW port.
                    String tcpipRawPortNumber = performeGetRequest("1.3.6.1.4.1.683.6.3.1.4.17.0", context);
                    prtconf.setRAWPortNumber(tcpipRawPortNumber);
                } catch (Exception e) {
                }
                // PJL support
                try {
                    // Any answer containing "pjl", in any case, switches pjl on; otherwise the
                    // caller's value is stored unchanged. In this method pjl only ever goes from
                    // false to true.
                    String PJLDummy = performeGetRequest("1.3.6.1.4.1.11.2.3.9.1.1.7.0", context);
                    PJLDummy = PJLDummy.toLowerCase();
                    if (PJLDummy.indexOf("pjl") != -1) {
                        pjl = true;
                    }
                    prtconf.setPJL(pjl);
                } catch (Exception e) {
                }
                // page counter
                try {
                    // Reads the page count of the first marker on the first device; if this read
                    // fails, the PJL INFO PAGECOUNT answer can still supply it.
                    prtMarkerLifeCount = performeGetRequest("1.3.6.1.2.1.43.10.2.1.4.1.1", context);
                    prtconf.setPageCounter(prtMarkerLifeCount);
                } catch (Exception e) {
                }
                // duplex
                try {
                    String InputDuplexTable = "1.3.6.1.2.1.43.13.4.1.10";
                    String NextInputDuplexOID = InputDuplexTable;
                    while (true) {
                        // Starts at the duplex table and continues from the OID returned by each
                        // GETNEXT.
                        String InputDuplexDummy = performeGetNextRequest(NextInputDuplexOID, R, context);
                        NextInputDuplexOID = R.GetOID();
                        // The check is made on the OID returned by the request, so the value read
                        // while leaving the table is not tested.
                        if (!NextInputDuplexOID.startsWith(InputDuplexTable)
                                || NextInputDuplexOID.equals(InputDuplexTable)) {
                            break;
                        }
                        // Each row whose value starts with "duplex", ignoring case, sets Duplex to
                        // "True"; later rows never reset it, so one duplex-capable row is enough.
                        InputDuplexDummy = InputDuplexDummy.toLowerCase();
                        if (InputDuplexDummy.startsWith("duplex")) {
                            Duplex = "True";
                            prtconf.setDuplex(Duplex);
                        }
                    }
                } catch (Exception e) {
                }
                // interpreter languages
                try {
                    String LanguagesFamilyTable = "1.3.6.1.2.1.43.15.1.1.2";
                    String NextLanguagesFamilyOID = LanguagesFamilyTable;
                    String LanguagesLevelTable = "1.3.6.1.2.1.43.15.1.1.3";
                    String NextLanguagesLevelOID = LanguagesLevelTable;
                    String LanguagesDescrTable = "1.3.6.1.2.1.43.15.1.1.5";
                    String NextLanguagesDescrOID = LanguagesDescrTable;
                    while (true) {
                        // Uses the same lockstep walk as the output table, over the family, level
                        // and description columns of the interpreter table; each description is
                        // also checked for "pjl".
                        String Family = performeGetNextRequest(NextLanguagesFamilyOID, R, context);
                        NextLanguagesFamilyOID = R.GetOID();
                        if (!NextLanguagesFamilyOID.startsWith(LanguagesFamilyTable)
                                || NextLanguagesFamilyOID.equals(LanguagesFamilyTable)) {
                            break;
                        }
                        String Level = performeGetNextRequest(NextLanguagesLevelOID, R, context);
                        NextLanguagesLevelOID = R.GetOID();
                        String Descr = performeGetNextRequest(NextLanguagesDescrOID, R, context);
                        try {
                            // The inner try catches a null description, which then neither sets
                            // pjl nor stops the walk.
                            String PJLDummy = Descr.toLowerCase();
                            if (PJLDummy.indexOf("pjl") != -1) {
                                pjl = true;
                            }
                            prtconf.setPJL(pjl);
                        } catch (Exception e) {
                        }
                        // The description column's next OID is read only after the pjl check; that
                        // check does not touch R, so the order does not change the walk.
                        NextLanguagesDescrOID = R.GetOID();
                        InterpreterDescription ID = new InterpreterDescription(Descr, Family, Level);
                        prtInterpreterDescriptionVector.add(ID);
                    }
                    prtconf.setInterpreter(prtInterpreterDescriptionVector);
                } catch (Exception e) {
                }
                // input trays
                try {
                    String InputNameTable = "1.3.6.1.2.1.43.8.2.1.13";
                    String NextInputNameOID = InputNameTable;
                    String InputTypTable = "1.3.6.1.2.1.43.8.2.1.21";
                    String NextInputTypOID = InputTypTable;
                    String InputPaperStatusTable = "1.3.6.1.2.1.43.8.2.1.10";
                    String InputUnitStatusTable = "1.3.6.1.2.1.43.8.2.1.11";
                    String NextInputPaperStatusOID = InputPaperStatusTable;
                    String NextInputUnitStatusOID = InputUnitStatusTable;
                    String InputPaperTable = "1.3.6.1.2.1.43.8.2.1.9";
                    String NextInputPaperOID = InputPaperTable;
                    String InputSizeTable = "1.3.6.1.2.1.43.8.2.1.12";
                    String NextInputSizeOID = InputSizeTable;
                    // Walks six columns of the input tray table in lockstep; only the name column
                    // decides when the table ends.
                    while (true) {
                        String Name = performeGetNextRequest(NextInputNameOID, R, context);
                        NextInputNameOID = R.GetOID();
                        if (!NextInputNameOID.startsWith(InputNameTable) || NextInputNameOID.equals(InputNameTable)) {
                            break;
                        }
                        String Typ = performeGetNextRequest(NextInputTypOID, R, context);
                        NextInputTypOID = R.GetOID();
                        String PaperStatus = performeGetNextRequest(NextInputPaperStatusOID, R, context);
                        NextInputPaperStatusOID = R.GetOID();
                        String UnitStatus = performeGetNextRequest(NextInputUnitStatusOID, R, context);
                        NextInputUnitStatusOID = R.GetOID();
                        // Both flags start true, so a value that does not parse as an integer
                        // counts as OK.
                        boolean paperStatusOK = true;
                        boolean UnitStatusOK = true;
                        try {
                            // A paper status of 0 or more counts as OK; the unit status counts as
                            // OK only when it is exactly 0.
                            int PaperStatusOK_Int = Integer.parseInt(PaperStatus);
                            paperStatusOK = PaperStatusOK_Int > -1;
                        } catch (Exception e) {
                        }
                        try {
                            int UnitStatusOK_Int = Integer.parseInt(UnitStatus);
                            UnitStatusOK = UnitStatusOK_Int == 0;
                        } catch (Exception e) {
                        }
                        // Derived from the two flags: both not OK gives "Open Tray", paper OK with
                        // unit not OK gives "out of Paper", and any other pair keeps "Closed
                        // Tray". For example paper "-3" with unit "9" gives "Open Tray", and paper
                        // "500" with unit "9" gives "out of Paper".
                        String StatusName = "Closed Tray";
                        if (!paperStatusOK && !UnitStatusOK) {
                            StatusName = "Open Tray";
                        }
                        if (paperStatusOK && !UnitStatusOK) {
                            StatusName = "out of Paper";
                        }
                        String Paper = performeGetNextRequest(NextInputPaperOID, R, context);
                        NextInputPaperOID = R.GetOID();
                        String Size = performeGetNextRequest(NextInputSizeOID, R, context);
                        NextInputSizeOID = R.GetOID();
                        // The raw unit status text is stored next to the derived status name.
                        InputEntry ID = new InputEntry(Name, Typ, UnitStatus, StatusName, Paper, Size);
                        prtInputEntryVector.add(ID);
                    }
                    prtconf.setInput(prtInputEntryVector);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // number of printer ports
                try {
                    HowManyPrinterPorts = performeGetRequest("1.3.6.1.4.1.11.2.4.3.13.1.0", context);
                    prtconf.setHowManyPrinterPorts(HowManyPrinterPorts);
                } catch (Exception e) {
                }

                // Returns the printer port and the possibly shifted RAW port; both replace what
                // the SNMP reads put into prtconf.
                String[] result = parsePrinterPort(aQueue, rawPort, prtconf.getRAWPortNumber());
                prtconf.setPrinterPort(result[0]);
                prtconf.setRAWPortNumber(result[1]);

                // Genicom
                if ( (null != sysObjID) && (sysObjID.compareTo( "1.3.6.1.4.1.683.6" ) == 0)) {
                    // Runs only when sysObjectID equals this value exactly; a longer OID under the
                    // same prefix does not match. Each of the two reads has its own try.
                    try {
                        String genCompanyName = performeGetRequest("1.3.6.1.4.1.683.1.11.0",
                                context);
                        prtconf.setCompanyName(genCompanyName);
                    }
                    catch (Exception e) {
                    }
                    try {
                        String Website = performeGetRequest("1.3.6.1.4.1.683.6.3.1.4.32.0",
                                context);
                        prtconf.setWebsite(Website);
                    }
                    catch (Exception e) {
                    }
                }
                // IBM
                if ( (null != sysObjID) && (sysObjID.compareTo( "1.3.6.1.4.1.2.3.53" ) == 0)) {
                    // This read has no try of its own, so an exception here goes to the outer
                    // catch and skips both the PJL enquiry and the fallback assignments after the
                    // SNMP block.
                    String Website = performeGetRequest("1.3.6.1.4.1.2.5.27.1.2.2.3.1.2.1",
                            context);
                    prtconf.setWebsite(Website);
                    String genCompanyName = "IBM";
                    prtconf.setCompanyName(genCompanyName);
                }
                // HP
                if ((null != sysObjID) && (sysObjID.compareTo("1.3.6.1.4.1.11.2.3.9.1") ==
                                           0)) {

                    // Only the company name is set for this match; no further OIDs are read.
                    String genCompanyName = "HP";
                    prtconf.setCompanyName(genCompanyName);
                }
                // Nashuatec
                if ((null != sysObjID) && (sysObjID.compareTo("1.3.6.1.4.1.367.1.1") ==
                                           0)) {

                    // The four counters are read independently; any that fails stays null and is
                    // stored as null.
                    String genCompanyName = "Nashuatec";
                    String NashSno = null;
                    String NashPrintCount = null;
                    String NashFaxCount = null;
                    String NashCopyCount = null;

                    // serial number
                    try {
                        NashSno = performeGetRequest("1.3.6.1.4.1.367.3.2.1.2.1.4.0",
                        context);
                    } catch (Exception e) {
                    }

                    // print counter
                    try {
                        NashPrintCount = performeGetRequest("1.3.6.1.4.1.367.3.2.1.2.19.2.0",
                        context);
                    } catch (Exception e) {
                    }

                    // fax counter
                    try {
                        NashFaxCount = performeGetRequest("1.3.6.1.4.1.367.3.2.1.2.19.3.0",
                        context);
                    } catch (Exception e) {
                    }

                    // copy counter
                    try {
                    NashCopyCount = performeGetRequest("1.3.6.1.4.1.367.3.2.1.2.19.4.0",
                            context);
                    } catch (Exception e) {
                    }

                    prtconf.setNashuatecSerialNo( NashSno );
                    prtconf.setNashuatecPrintCount( NashPrintCount );
                    prtconf.setNashuatecFaxCount( NashFaxCount );
                    prtconf.setNashuatecCopyCount( NashCopyCount );

                    prtconf.setCompanyName(genCompanyName);
                }
            }

        // The SNMP-derived RAW port was never set in this case, so the caller's port is used for
        // the PJL connection that follows.
        if (!snmpactiv)
            prtconf.setRAWPortNumber( rawPort );
        // Called whether SNMP answered or not. It returns true as soon as any bytes come back from
        // the raw port, and it may add rows to the three vectors and set duplex, memory and page
        // count on prtconf.
        boolean PJLOK =
                PJLEnquiryConfig(IPAddr, pjlcommand, prtconf, takePJL,
                                 prtInputEntryVector, prtOutputEntryVector,
                                 prtInterpreterDescriptionVector);
        // When the printer answered over PJL, the RAW port reported to the caller is the port
        // passed in, overriding the value from parsePrinterPort.
        if( PJLOK == true )
            prtconf.setRAWPortNumber( rawPort );
        // fill in what SNMP did not deliver
        if (prtconf.getInput() == null || prtconf.getInput().size() <= 0)
            prtconf.setInput(prtInputEntryVector);
        // Each field that is still empty is taken from the local copy; that copy also holds rows
        // from a walk that stopped on an exception and rows added by the PJL enquiry.
        if (prtconf.getOutput() ==null || prtconf.getOutput().size() <= 0)
            prtconf.setOutput(prtOutputEntryVector);
        if (prtconf.getDuplex() == null || prtconf.getDuplex().length()<1)
            prtconf.setDuplex(Duplex);
        if( prtconf.getInterpreter() == null || prtconf.getInterpreter().size() <= 0)
            prtconf.setInterpreter(prtInterpreterDescriptionVector);
        if (prtconf.getMemorySize() ==null || prtconf.getMemorySize().length() < 1)
            prtconf.setMemorySize(hrMemorySize);
        if (prtconf.getPageCounter() ==null || prtconf.getPageCounter().length() < 1)
            prtconf.setPageCounter(prtMarkerLifeCount);
   }
   catch( Exception e ){
       // Any exception escaping the block above is only printed; prtconf keeps the fields set up
       // to that point and is still returned.
       String Error = e.getMessage( );
       Error=Error+"ok";
       e.printStackTrace( );
      }

      // Destroyed on both the normal and the failing path, because the catch above does not
      // return.
      if( context != null )
      {
         context.destroy( );
          if (log.isDebugEnabled()) {
               log.debug("destroy SnmpContext=" + context + "--" + context.hashCode());
          }
      }

    return prtconf;

    }

      /**
       * Reports whether an SNMP agent answers at aHost, preferring cached knowledge. A cached ping
       * result is returned as it is, and an entry under the info node counts as reachable without
       * any request. Only otherwise is a sysDescr GET sent, and its outcome is stored under the
       * ping node. Only an exception from that GET gives FALSE; a reply with an error status still
       * counts as reachable. A cache failure is logged and also gives FALSE.
       */
      private boolean pingSnmpPrinter(final String aHost) {
      Object cachedResult = null;
      Boolean result = null;
      // Creation over the pool
      SnmpContextPool context = null;
      try {
          // The ping node is checked first, so a stored FALSE is returned even when an info entry
          // for the host appeared later.
          cachedResult = this.cache.get(SNMP_PING_NODE, aHost);
          if (cachedResult == null) {
              if (log.isDebugEnabled()) {
                 log.debug("no ping cache for: " + aHost);
              }
              cachedResult = this.cache.get(SNMP_INFO_NODE, aHost);
              if (cachedResult == null) {
                  log.debug("no info cache for: " + aHost + " -> execute ping");

                  try {
                      context = new SnmpContextPool(aHost, 161, "Standard");
                      performeGetRequest("1.3.6.1.2.1.1.1.0", context);
                      result = Boolean.TRUE;
                  } catch (final Exception e) {
                      result = Boolean.FALSE;
                  }
                  // Stored for both outcomes, so a host that failed once keeps answering FALSE
                  // from the cache until the entry leaves it.
                  this.cache.put(SNMP_PING_NODE, aHost, result);
              } else {
                  result = Boolean.TRUE;
                  if (log.isDebugEnabled()) {
                      log.debug("info-cache found -> return ture without ping");
                  }
              }
          } else {
              result = (Boolean) cachedResult;
              if (log.isDebugEnabled()) {
                  log.debug("ping-cache found -> return cached result: [" + result + "]");
              }
          }
      } catch (final Exception aEx) {
          // Also reached when a cached ping value is not a Boolean, because the cast above throws
          // inside the same try.
          log.error("tree-cache error: " + Exceptions.getStackTrace(aEx));
          result = Boolean.FALSE;
      } finally {
          // Only a context created for a live ping is destroyed here; errors from the library's
          // cleanup are logged and do not change the result.
          if (context != null) {
            try {
                context.destroy();
            }
            catch (final Throwable th) {
                log.warn("unexcepted error in SNMP lib.", th);
            }
          }
      }
      return result;
  }


    /**
     * Returns the status of one printer, from the info-node cache when present, otherwise from
     * fresh SNMP reads that are then cached. The first read, the interface admin status, decides
     * reachability: if it gives nothing, PrtStatus.TIMEOUT is cached and returned. Later reads
     * fill device description, console text, device and printer status and alert text, each in its
     * own try, and setStatusStrings turns the codes into words. Returns null if resolving the host
     * or accessing the cache throws.
     */
    public PrtStatus getPrinterStatusSNMP(String aHost) {
        if (!this.snmpAllowed) {
            return PrtStatus.createSNMPOFFStatus("OMS.SPOOLER SNMP OFF");
        }

        PrtStatus prtstate = new PrtStatus();
        String ifAdminStatus = null;
        String ConsoleDisplayText = "";
        String hrDeviceStatus = null;
        String hrPrinterStatus = null;
        String hrDeviceDescr = null;
        String sysObjID = null;

        try {
            // The host string exactly as passed is the key for this lookup.
            final Object res = this.cache.get(SNMP_INFO_NODE, aHost);
            if (res == null) {
                if (log.isDebugEnabled()) {
                   log.debug("no info-cache for: " + aHost  + " -> execute info-request");
                }

                SnmpContextPool context = null;
                // Resolves a name to its numeric address; an unknown host throws to the outer
                // catch, which makes the method return null. From here on aHost holds the numeric
                // address, and the results below are stored under that key.
                aHost = InetAddress.getByName(aHost).getHostAddress();

                try {
                    context = new SnmpContextPool(aHost, 161);
                    if (log.isDebugEnabled()) {
                        log.debug("create SnmpContext=" + context + "--" + context.hashCode());
                    }
                    context.setCommunity("public");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    Request R = new Request();
                    String pjlcommand = "@PJL INFO ID \r\n" +
                            "@PJL INFO STATUS \r\n";
                    try {
                        // get interface status
                        String NextIfOid = "1.3.6.1.2.1.2.2.1.7";
                        // A GETNEXT on the ifAdminStatus column reads the first interface row; a
                        // null result is turned into an exception, so it takes the same TIMEOUT
                        // path as a failed request.
                        ifAdminStatus = performeGetNextRequest( NextIfOid, R, context );

                        if (ifAdminStatus == null) {
                            throw new Exception("No Messages from Printer");
                        }

                        prtstate.setInterfaceAdminStatus( ifAdminStatus );
                    }

                    catch (Exception e) {
                        // The shared TIMEOUT record is cached for this host, so later calls return
                        // it without another SNMP attempt for as long as the entry stays in the
                        // cache.
                        this.cache.put(SNMP_INFO_NODE, aHost, PrtStatus.TIMEOUT);
                        if (log.isDebugEnabled()) {
                           log.debug("info-cache updated with TIMEOUT record for: " + aHost);
                        }
                        log.warn("Warning: getPrinterStatusSNMP  :"+e+": "+e.getMessage());
                        if (context != null) {
                            context.destroy();
                        }
                        return PrtStatus.TIMEOUT;
                    }

                    try {
                        // device description
                        hrDeviceDescr = performeGetRequest(
                                "1.3.6.1.2.1.25.3.2.1.3.1", context);
                        // Applies the same cut at the first NUL character as for sysDescr in
                        // getPrinterConfig.
                        int index = hrDeviceDescr.indexOf(0);
                        if (index > -1) {
                            hrDeviceDescr = hrDeviceDescr.substring(0, index);
                        }

                        prtstate.setDeviceDescription(hrDeviceDescr);

                    } catch (Exception e) {
                    }

                    try {
                        sysObjID = performeGetRequest("1.3.6.1.2.1.1.2.0", context);
                    } catch (Exception e) { }

                    try {
                        // console display lines
                        String ConsoleDisplayTextTable = "1.3.6.1.2.1.43.16.5.1.2.1";
                        String NextConsoleDisplayTextOID = ConsoleDisplayTextTable;
                       // Collects every row of the first console's display lines, one per line, in
                       // walk order.
                       StringBuffer ConsoleDisplayTextBuffer = new StringBuffer();
                         while( true )
                         {
                          String Console = performeGetNextRequest( NextConsoleDisplayTextOID, R, context );
                          NextConsoleDisplayTextOID = R.GetOID();
                          // Appends while GETNEXT stays inside the column; the first OID outside
                          // it ends the walk, and its value is dropped.
                          if( NextConsoleDisplayTextOID.startsWith( ConsoleDisplayTextTable ) && NextConsoleDisplayTextOID.equals( ConsoleDisplayTextTable )!= true )
                          {
                             ConsoleDisplayTextBuffer.append( Console+"\n" );
                          }
                            else
                             break;
                         }

                         // Removes the trailing newline of the last line, e.g. "READY\nTRAY 2\n"
                         // becomes "READY\nTRAY 2". With no rows the delete gets a negative start
                         // and throws, and the catch leaves the console text empty.
                         ConsoleDisplayTextBuffer.delete( ConsoleDisplayTextBuffer.length()-1, ConsoleDisplayTextBuffer.length() );
                         ConsoleDisplayText=ConsoleDisplayTextBuffer.toString();
                         prtstate.setConsolenDisplayText(
                                 ConsoleDisplayText);

                    } catch (Exception e) { }

                    try {
                        // device status
                        hrDeviceStatus = performeGetRequest(
                                "1.3.6.1.2.1.25.3.2.1.5.1", context);
                        prtstate.setDeviceStatus(hrDeviceStatus);

                    } catch (Exception e) {
                    }

                    // get printStatus
                    /*
                      hrPrinterStatus->
                                other(1),
                                unknown(2),
                                idle(3),
                                printing(4),
                                warmup(5)
                      */
                    try {
                        String NextprintJobStatusOID = "1.3.6.1.2.1.25.3.5.1.1";
                        // A GETNEXT on the column yields the first row's printer status, a code
                        // that setStatusStrings maps to a word.
                        hrPrinterStatus = performeGetNextRequest(
                                NextprintJobStatusOID, R, context);

                        prtstate.setPrinterStatus(hrPrinterStatus);

                    } catch (Exception e) { }

                    // HP specific printer status
                    try {
                        // Read after the standard value, so when this read returns, its result
                        // takes the place of the one set above.
                        hrPrinterStatus = performeGetRequest(
                                "1.3.6.1.4.1.11.2.4.3.1.2", context);
                        prtstate.setPrinterStatus(hrPrinterStatus);

                    } catch (Exception e) { }

                    // printer alert descriptions
                    try {
                       String PrinterErrorFamilyTable = "1.3.6.1.2.1.43.18.1.1.8";
                       String NextPrinterErrorFamilyOID = PrinterErrorFamilyTable;
                       StringBuffer hrPrinterDetectedErrorStateBuffer =
                               new StringBuffer();
                        while( true )
                        {
                         // Uses the same walk as the console lines, over the alert description
                         // column. The collected alerts are separated by newlines and lose the
                         // final one, and an empty table leaves the error unset through the same
                         // caught exception.
                         String PrinterError = performeGetNextRequest( NextPrinterErrorFamilyOID, R, context );
                         NextPrinterErrorFamilyOID = R.GetOID();

                         if( NextPrinterErrorFamilyOID.startsWith( PrinterErrorFamilyTable )
                             && NextPrinterErrorFamilyOID.equals( PrinterErrorFamilyTable )!= true )
                         {
                           hrPrinterDetectedErrorStateBuffer.append( PrinterError+"\n" );
                         }
                           else
                            break;
                        }
                        hrPrinterDetectedErrorStateBuffer.delete(
                                hrPrinterDetectedErrorStateBuffer.length() - 1,
                                hrPrinterDetectedErrorStateBuffer.length());
                        String hrPrinterDetectedErrorState =
                                hrPrinterDetectedErrorStateBuffer.toString();

                        prtstate.setError( hrPrinterDetectedErrorState );
                    } catch (Exception e) {
                    }

                    // Each field left empty is set from the local value read above; for a read
                    // that threw, that local is still null, or the initial empty text for the
                    // console.
                    if (prtstate.getDeviceDescription() == null ||
                            prtstate.getDeviceDescription().length() < 1) {
                        prtstate.setDeviceDescription(hrDeviceDescr);
                    }
                    if (prtstate.getPrinterStatus() == null ||
                            prtstate.getPrinterStatus().length() < 1) {
                        prtstate.setPrinterStatus(hrPrinterStatus);
                    }
                    if (prtstate.getConsolenDisplayText() == null ||
                            prtstate.getConsolenDisplayText().length() < 1) {
                        prtstate.setConsolenDisplayText(ConsoleDisplayText);
                    }
                    if (prtstate.getInterfaceAdminStatus() == null ||
                             prtstate.getInterfaceAdminStatus().length() <1 ) {
                        prtstate.setInterfaceAdminStatus(ifAdminStatus);
                    }
                    // Runs after all codes are final, so the word fields match the codes that are
                    // stored.
                    setStatusStrings( prtstate );

                } catch (Exception e) {
                    String Error = e.getMessage( );
                    Error = Error+"ok";
                    e.printStackTrace( );
                }

                // The TIMEOUT path destroys the context itself because it returns early; this
                // block covers every other path through the reads.
                if (context != null) {

                    context.destroy();
                    if (log.isDebugEnabled()) {
                       log.debug("destroy SnmpContext=" + context + "--" + context.hashCode());
                    }
                }
                // Cached even when the later reads failed and only the admin status is set, so
                // later calls receive that partial status.
                this.cache.put(SNMP_INFO_NODE, aHost, prtstate);
                if (log.isDebugEnabled()) {
                   log.debug("info-cache updated for: " + aHost);
                }
                return prtstate;
            }


            // The cached value is cast to PrtStatus; full results and the shared TIMEOUT record
            // both come back this way.
            prtstate = (PrtStatus) res;
            if (log.isDebugEnabled()) {
                log.debug("info-cache found -> return cached result for: " + aHost);
            }
        } catch (Exception e) {
            // Covers host resolution and cache errors, so callers must handle a null result.
            prtstate = null;
        }
        return prtstate;
    }
     /**
      * Fills empty fields of prtStatus from the answer to PJL INFO ID and INFO STATUS, read over a
      * raw TCP socket. It runs only when both flags are true and at least one of device
      * description, printer status, console text or admin status is empty. It never overwrites a
      * field that already has text. All errors are caught here; a failed connection yields an
      * empty answer and no changes.
      */
     private void PJLEnquiryStatus( String ProtocolHost, String pjlcommand, PrtStatus prtStatus,
      boolean PJL, boolean takePJL, String rawPortNumber )
	  {
	    try
	    {
	      if( PJL == true && takePJL == true )
    		{

           if( prtStatus.getDeviceDescription() == null ||
               prtStatus.getDeviceDescription().length()<1 ||
               prtStatus.getPrinterStatus() == null ||
               prtStatus.getPrinterStatus().length() < 1 ||
               prtStatus.getConsolenDisplayText() == null ||
               prtStatus.getConsolenDisplayText().length()<1 ||
               prtStatus.getInterfaceAdminStatus() == null ||
               prtStatus.getInterfaceAdminStatus().length()<1)
           {

    			// The current time in milliseconds and the local host address make the ECHO line
    			// unique to this call, so its text marks this call's own answer in the printer's
    			// output.
    			long Date = System.currentTimeMillis();
    		String	IPAddress = "127.0.0.1";
    		try
    		{
    			InetAddress ia = InetAddress.getLocalHost();
    			IPAddress = ia.getHostAddress();
    		}
    		catch( Exception e )
    		{
    		}

        String pjl="";
    		// The escape sequence before and after the job is the PJL universal exit language
    		// marker, which switches the printer into and out of PJL mode.
    		String pjlstart = "\u001b%-12345X@PJL \r\n";
    		String pjlauth = "@PJL ECHO "+Date+" "+IPAddress+"\r\n";
    		String pjlstop = "@PJL ECHO end \r\n";
    		String	pjlend = "\u001b%-12345X";
    		// The text searched for in the reply: the ECHO line as sent, without its line ending.
    		String pjlowner = "@PJL ECHO "+Date+" "+IPAddress;

          // the echo lines mark the start and the end of our own answer
          pjl = pjlstart + pjlauth +
                pjlcommand +
                     pjlstop+  pjlend ;

        	Socket	socket=null;
    		DataOutputStream out = null;
    		DataInputStream in = null;
        try
    		{
    			// The port is the caller's rawPortNumber as a decimal string; if resolving the
    			// host, parsing the port, connecting or writing fails, in stays null.
    			socket = new Socket( InetAddress.getByName( ProtocolHost ), Integer.parseInt( rawPortNumber) );
    			socket.setSoTimeout( timeout );
    			out = new DataOutputStream( socket.getOutputStream( ) );
    			out.write( pjl.getBytes());
    			in = new DataInputStream( socket.getInputStream( ) );
    		}
    		catch( Exception e )
    		{
    		}

    		String Response = "";
    		String TmpResponse = "";
    		byte ResponseArray[] = new byte[ 2048];
    		int i = 0;
        boolean isPjlOwner = false;
    		// Reads chunks until end of stream, a read failure or timeout, or the stop echo; when
    		// in is null the first read throws and the loop ends at once.
    		while( i > -1 )
    		{
    			try
    			{
    				i = in.read( ResponseArray );
    			}
    			catch( Exception e )
    			{
    				i = -1;
    			}
    			if( i > -1 )
    			{
    				TmpResponse = new String( ResponseArray,0,i);
          	// Chunks before the one that contains the owner echo are skipped, so output belonging
          	// to other jobs is not parsed; once the echo has been seen, every later chunk is kept.
          	if (TmpResponse.indexOf( pjlowner ) >-1)
          	{
              isPjlOwner = true;
            }

            if( isPjlOwner == false )
    					continue;
    				Response = Response + TmpResponse;

          	// The stop echo is searched for in the accumulated text, so it is found even when it
          	// arrives in a later chunk than the owner echo.
          	if( (Response.lastIndexOf( pjlstop )) > -1 )
        		{
              break;
        		}
    			}
    		}
    		try
    		{
    			socket.close( );
    		}
    		catch( Exception e )
    		{
    		}
    		// Lines are split on "\n" only, so a token can keep a trailing carriage return.
    		StringTokenizer ResponseTokenizer = new StringTokenizer( Response,"\n" );
    		while( ResponseTokenizer.hasMoreTokens( )==true )
    		{
    			String ResponseTokenizerLine = ResponseTokenizer.nextToken();
    			if( ResponseTokenizerLine.indexOf( "@PJL INFO ID" ) > -1 &&
    			   (prtStatus.getDeviceDescription() == null ||
             prtStatus.getDeviceDescription().length()<1) )
    			{
    				// The line after the "@PJL INFO ID" header carries the identification and
    				// becomes the device description.
    				ResponseTokenizerLine = ResponseTokenizer.nextToken( );
    				prtStatus.setDeviceDescription(ResponseTokenizerLine);
    			}
    			else
    			if( ResponseTokenizerLine.indexOf( "DISPLAY" ) > -1 &&
    			  (prtStatus.getConsolenDisplayText() == null ||
               prtStatus.getConsolenDisplayText().length()<1) )
    			{
    				// Because of the +1 offsets, Index1 and Index3 are never below 0. A value in
    				// double quotes is therefore taken from between them, e.g. DISPLAY="READY"
    				// gives READY. Without a closing quote the text after the first '=' is taken,
    				// or the whole line when there is no '='.
    				int Index1 = ResponseTokenizerLine.toString( ).indexOf( "\"" )+1;
    				int Index2 = ResponseTokenizerLine.toString( ).indexOf( "\"", Index1 );
    				int Index3 = ResponseTokenizerLine.toString( ).indexOf( "=" )+1;
    				if( Index1 > -1 && Index2 > -1 )
    				{
    					prtStatus.setConsolenDisplayText(ResponseTokenizerLine.substring( Index1, Index2 ));
    				}
    				else
    				if( Index3 > -1 )
    				{
    					prtStatus.setConsolenDisplayText(ResponseTokenizerLine.substring( Index3 ));
    				}
    				else
    		      prtStatus.setConsolenDisplayText(ResponseTokenizerLine);
    		  }
    			else
    			if( ResponseTokenizerLine.indexOf( "ONLINE" ) > -1 &&
    			  (prtStatus.getInterfaceAdminStatus() == null ||
               prtStatus.getInterfaceAdminStatus().length()<1))
    		  {
    				// ONLINE=TRUE gives "1" and ONLINE=FALSE gives "2", the codes setStatusStrings
    				// maps to Up and Down; a line with neither word leaves the status empty.
    				if( ResponseTokenizerLine.indexOf( "TRUE" ) > -1 )
    				{
    					prtStatus.setInterfaceAdminStatus("1");
    				}
    				if( ResponseTokenizerLine.indexOf( "FALSE" ) > -1 )
    				{
    					prtStatus.setInterfaceAdminStatus("2");
    				}
    			}
    		}
       }
      }
    }
    catch( Exception ex )
    {
      ex.printStackTrace( );
    }

 }
 /**
  * Sends the given PJL commands to the RAW port stored in prtConfig and parses the answer into
  * prtConfig and into the caller's three vectors, which are appended to directly. It runs only
  * when PJL is flagged, by prtConfig or by the PJL argument, and at least one of input trays,
  * output trays, duplex, languages or memory is missing. Returns true when at least one chunk of
  * bytes was read, whether or not it held the owner echo. Parse errors are caught and keep what
  * was set so far.
  */
 private boolean PJLEnquiryConfig(String ProtocolHost, String pjlcommand, PrtConfig prtConfig,
      boolean PJL, Vector prtInputEntryVector, Vector prtOutputEntryVector, Vector prtInterpreterDescriptionVector )
	{
            boolean pjlOK = false;
    try
    {
		if( (prtConfig.isPJL() == true || PJL == true ) && (
       prtInputEntryVector.size() <= 0 ||
       prtOutputEntryVector.size() <=0 ||
       prtConfig.getDuplex() == null   ||
       prtConfig.getDuplex().length()<1 ||
       prtInterpreterDescriptionVector.size() <= 0  ||
       prtConfig.getMemorySize() == null ||
       prtConfig.getMemorySize().length() <1 ))
      {
			long Date = System.currentTimeMillis();
		String	IPAddress = "127.0.0.1";
		try
		{
			InetAddress ia = InetAddress.getLocalHost();
			IPAddress = ia.getHostAddress();
		}
		catch( Exception e )
		{
		}

        String pjl="";
		String pjlstart = "\u001b%-12345X@PJL \r\n";
		String pjlauth = "@PJL ECHO "+Date+" "+IPAddress+"\r\n";
		String pjlstop = "@PJL ECHO end \r\n";
		String	pjlend = "\u001b%-12345X";
		String pjlowner = "@PJL ECHO "+Date+" "+IPAddress;

      // the echo lines mark the start and the end of our own answer
      pjl = pjlstart + pjlauth +
            pjlcommand +
                 pjlstop+  pjlend ;

    Socket	socket=null;
		DataOutputStream out = null;
		DataInputStream in = null;
    try
		{
			// The port comes from prtConfig's RAW port number, so the caller must set it first;
			// getPrinterConfig sets it just before the call on both the SNMP and the non-SNMP
			// path.
			socket = new Socket( InetAddress.getByName( ProtocolHost ), Integer.parseInt( prtConfig.getRAWPortNumber( ) ) );
			socket.setSoTimeout( timeout );
			out = new DataOutputStream( socket.getOutputStream( ) );
			out.write( pjl.getBytes());
			in = new DataInputStream( socket.getInputStream( ) );
		}
		catch( Exception e )
		{
		}

		String Response = "";
		String TmpResponse = "";
		byte ResponseArray[] = new byte[ 2048];
		int i = 0;
        boolean isPjlOwner = false;
		while( i > -1 )
		{
			try
			{
				i = in.read( ResponseArray );
			}
			catch( Exception e )
			{
				i = -1;
			}
			if( i > -1 )
			{
                // Set on any successful read, before the owner check, so an answer made only of
                // foreign output still counts as PJL contact.
                pjlOK = true;
				TmpResponse = new String( ResponseArray,0,i);
        if (TmpResponse.indexOf( pjlowner ) >-1)
        {
          isPjlOwner = true;
        }

        if( isPjlOwner == false )
					continue;
				Response = Response + TmpResponse;

        if( (Response.lastIndexOf( pjlstop )) > -1 )
        {
          break;
        }
			}
		}
		try
		{
			socket.close( );
		}
		catch( Exception e )
		{
		}
		StringTokenizer ResponseTokenizer = new StringTokenizer( Response,"\n" );
		while( ResponseTokenizer.hasMoreTokens( )==true )
		{
			String ResponseTokenizerLine = ResponseTokenizer.nextToken();
			if( ResponseTokenizerLine.indexOf( "@PJL INFO PAGECOUNT" ) > -1 && (prtConfig.getPageCounter() == null || prtConfig.getPageCounter().length()<1))
			{
				// The count is on the line after the header; with no quotes and no '=' the whole
				// line is used, e.g. 12345 stays 12345.
				ResponseTokenizerLine = ResponseTokenizer.nextToken( );
				int Index1 = ResponseTokenizerLine.toString( ).indexOf( "\"" )+1;
				int Index2 = ResponseTokenizerLine.toString( ).indexOf( "\"", Index1 );
				int Index3 = ResponseTokenizerLine.toString( ).indexOf( "=" )+1;
				if( Index1 > -1 && Index2 > -1 )
				{
					prtConfig.setPageCounter(ResponseTokenizerLine.substring( Index1, Index2 ));
				}
				else
				if( Index3 > -1 )
				{
					prtConfig.setPageCounter(ResponseTokenizerLine.substring( Index3 ));
				}
				else
		      prtConfig.setPageCounter(ResponseTokenizerLine);
		  }
			else
			if( ResponseTokenizerLine.indexOf( "IN TRAYS" ) > -1 )
		  {
				// Tray rows are taken only when SNMP found none. Each following line that starts
				// with a tab is one tray name, trimmed and stored with empty type, status, paper
				// and size. The first line without a tab ends the list and is not matched against
				// the other keywords. The loop also ends when no token follows the current line,
				// and that line is then not stored.
				if( prtInputEntryVector.size( ) <= 0 )
				{
					ResponseTokenizerLine = ResponseTokenizer.nextToken( );
					while( ResponseTokenizer.hasMoreTokens( )==true &&
							   ResponseTokenizerLine.startsWith("\t"))
					{
						ResponseTokenizerLine = ResponseTokenizerLine.trim();
						String Name = ResponseTokenizerLine.toString();
						String Typ="";
						String Status="";
            String StatusName="";
						String Paper="";
						String Size = "";
						InputEntry ID = new InputEntry( Name, Typ, Status,StatusName, Paper,Size );
						prtInputEntryVector.add( ID );
						ResponseTokenizerLine = ResponseTokenizer.nextToken( );
					}
				}
		  }
			else
			if( ResponseTokenizerLine.indexOf( "DUPLEX" ) > -1 && (prtConfig.getDuplex()== null || prtConfig.getDuplex().length()<1))
			{
				// Stored as lowercase "true", unlike the "True" set by the SNMP walk.
				prtConfig.setDuplex("true");
			}
			else
			if( ResponseTokenizerLine.indexOf( "OUT TRAYS" ) > -1 )
			{
				// Follows the same indented-list rule as the input trays; each name becomes an
				// OutputEntry with only its orientation set.
				if( prtOutputEntryVector.size( ) <= 0 )
				{
					ResponseTokenizerLine = ResponseTokenizer.nextToken( );
					while( ResponseTokenizer.hasMoreTokens( )==true &&
							   ResponseTokenizerLine.startsWith("\t"))
					{
						ResponseTokenizerLine = ResponseTokenizerLine.trim();
						String Orientation  = ResponseTokenizerLine.toString();
            OutputEntry OutEntry = new OutputEntry();
						OutEntry.setOrientation( Orientation );
						prtOutputEntryVector.add( OutEntry );
						ResponseTokenizerLine = ResponseTokenizer.nextToken( );
					}
				}
		  }
			else
			if( ResponseTokenizerLine.indexOf( "LANGUAGES" ) > -1 )
		  {
				// Follows the same indented-list rule; each line becomes an interpreter
				// description with empty family and level.
				if( prtInterpreterDescriptionVector.size( ) <= 0 )
				{
					ResponseTokenizerLine = ResponseTokenizer.nextToken( );
					while( ResponseTokenizer.hasMoreTokens( )==true &&
							   ResponseTokenizerLine.startsWith("\t"))
					{
						ResponseTokenizerLine = ResponseTokenizerLine.trim();
						String Descr = ResponseTokenizerLine.toString();
						String Family="";
						String Level="";
						InterpreterDescription ID = new InterpreterDescription( Descr, Family, Level );
						prtInterpreterDescriptionVector.add( ID );
						ResponseTokenizerLine = ResponseTokenizer.nextToken( );
					}
			  }
		  }
			else
			if( ResponseTokenizerLine.indexOf( "MEMORY=" ) > -1 && (prtConfig.getMemorySize() == null || prtConfig.getMemorySize().length()<1))
			{
				// keep only the digits
				StringBuffer    ResponseTokenizerLineBuffer = new StringBuffer( ResponseTokenizerLine );
				// Walks backwards so that deleting a character does not shift positions still to
				// be checked; MEMORY=8388608 gives 8388608. Unlike the SNMP value, this number is
				// not multiplied by 1024.
				int ResponseTokenizerLineBufferLength = ResponseTokenizerLineBuffer.length()-1;
				for( int k=ResponseTokenizerLineBufferLength; k >=0; k--)
				{
					char Mem=ResponseTokenizerLineBuffer.charAt( k );
					if( Mem < 48 || Mem > 57 )
					{
						ResponseTokenizerLineBuffer.deleteCharAt( k );
					}
				}
				prtConfig.setMemorySize(ResponseTokenizerLineBuffer.toString( ));
			}
		}
       }
      }
    catch( Exception ex )
      {
           ex.printStackTrace( );
      }
      // False when no enquiry was needed or nothing was read; getPrinterConfig then keeps the RAW
      // port it set before the call.
      return pjlOK;
 }

    /**
     * Derives the printer port from the queue name and shifts the RAW port to match, returning
     * {printerPort, rawPort}. Leading non-digits of the queue are removed and everything after the
     * first run of digits is cut, e.g. "P3x7" gives "3". Without any digit, the port is
     * StartRAWPort minus one less than the printer's RAW port: start "9102" with RAW "9100" gives
     * 9102 - 9099 = 3. When the RAW port is exactly "9100" and the printer port is not "1", the
     * RAW port becomes 9100 + port - 1, e.g. 9102 for port 3.
     */
    private String[] parsePrinterPort(String aQueue, String StartRAWPort, String tcpipRawPortNumber)
    {
         StringBuffer	sb = new StringBuffer( aQueue );
         for( int i = 0; sb.length( ) > i; i++ )
         {
            char QueueName = sb.charAt( i );

            if( QueueName >= 48 && QueueName <= 57 )
            {
                // On the first digit the scan restarts at 0. The non-digits before it are already
                // gone, so the scan cuts at the first non-digit after the run, and the outer loop
                // then ends because i has reached the new length.
                for( i = 0; sb.length( ) > i; i++ )
                {
                  QueueName = sb.charAt( i );
                  if( QueueName < 48 || QueueName > 57 )
                  {
                     //cut off everything after the digits
                    sb.delete( i, sb.length( ) );
                  }
                }
             }
             else
             {
                 //leading non-digit of the queue name deleted
                sb.deleteCharAt( i );
                // Steps back so that the character moved into position i is checked next.
                i--;
             }
         }
         String printerPort = sb.toString( );
         // Skipped when the queue name gave a number; a start port or RAW port that is not numeric
         // leaves printerPort empty here.
         if (printerPort.length() == 0 && tcpipRawPortNumber != null) {
             // fallback: derive the port from the start RAW port and the printer's RAW port number
             try {
                 int tcpipRawPortNumberDummy = Integer.parseInt(tcpipRawPortNumber);
                 int RAWPortDummy = tcpipRawPortNumberDummy - 1;
                 int RAW = Integer.parseInt( StartRAWPort );
                 RAW = RAW - RAWPortDummy;
                 printerPort = String.valueOf( RAW);
             }
             catch( Exception e ) {}
         }
         // printer with base RAW port 9100: shift the RAW port by the printer port
         if ((tcpipRawPortNumber != null) && (tcpipRawPortNumber.equals( "9100" )) && (printerPort != null) && (!printerPort.equals("1"))) {
             // For example a RAW port of "9100" with printer port "2" gives 9101.
             final int tcpipRawPortNumberInt = Integer.parseInt(tcpipRawPortNumber) + Integer.parseInt(printerPort) - 1;
             tcpipRawPortNumber = String.valueOf( tcpipRawPortNumberInt );
         } else if ((tcpipRawPortNumber == null ) || (printerPort == null))
         {
             // The message goes to standard error, and both values are returned as they are.
             System.err.println("***** unexpected values for tcpipRawPortNumber[" + tcpipRawPortNumber +"] or printerPort["+printerPort+"] -> #598");
         }

         // getPrinterConfig stores element 0 as the printer port and element 1 as the RAW port.
         String[] result = { printerPort, tcpipRawPortNumber };
         return result;
    }


     /**
      * Gets the status purely over PJL, without SNMP and without the cache. If the host name
      * cannot be resolved, it returns at once a status marked Down and Unknown, with the
      * resolution message as console text and error. Otherwise PJLEnquiryStatus is called with
      * both flags true, so the enquiry runs whenever any of its four fields is empty.
      * setStatusStrings is not called, so on this path the word fields are not derived from the
      * codes.
      */
     public PrtStatus getPrinterStatusPJL(String IPAddr, String aQueue, String rawPort) {
         PrtStatus prtstate = new PrtStatus();
         try {
             IPAddr = InetAddress.getByName(IPAddr).getHostAddress();
         } catch (Exception ex) {
             prtstate.setConsolenDisplayText(ex.getMessage());
             prtstate.setError(ex.getMessage());
             prtstate.setInterfaceAdminStatus("2");
             prtstate.setInterfaceAdminStatusString("Down");
             prtstate.setPrinterStatus("2");
             prtstate.setPrinterStatusString("Unknown");
             prtstate.setDeviceStatus("5");
             prtstate.setDeviceStatusString("Down");
             return prtstate;
         }

         try {
             String pjlcommand = "@PJL INFO ID \r\n" + "@PJL INFO STATUS \r\n";
             PJLEnquiryStatus(IPAddr , pjlcommand, prtstate, true, true, rawPort);
         }
         catch (Exception e) { e.printStackTrace(); }

         return prtstate;
     }

     /**
      * Maps the numeric codes of interface admin status, device status and printer status to
      * words. Codes arrive as decimal strings such as "2"; a null code or a value outside the
      * listed ones leaves the matching word field untouched.
      */
     public void setStatusStrings( PrtStatus prtstate )
     {
       if(  prtstate.getInterfaceAdminStatus() != null )
       {
         if( prtstate.getInterfaceAdminStatus().equals("1") )
         {
           prtstate.setInterfaceAdminStatusString("Up");
         }
         else
         if( prtstate.getInterfaceAdminStatus().equals("2") )
         {
           prtstate.setInterfaceAdminStatusString("Down");
         }
         else
         if( prtstate.getInterfaceAdminStatus().equals("3") )
         {
           prtstate.setInterfaceAdminStatusString("Testing");
         }
       }
       if(  prtstate.getDeviceStatus() != null )
       {
         if( prtstate.getDeviceStatus().equals("1") )
         {
           prtstate.setDeviceStatusString("Unknown");
         }
         else
         if( prtstate.getDeviceStatus().equals("2") )
         {
           prtstate.setDeviceStatusString("Running");
         }
         else
         if( prtstate.getDeviceStatus().equals("3") )
         {
           prtstate.setDeviceStatusString("Warning");
         }
         else
         if( prtstate.getDeviceStatus().equals("4") )
         {
           prtstate.setDeviceStatusString("Testing");
         }
         else
         if( prtstate.getDeviceStatus().equals("5") )
         {
           prtstate.setDeviceStatusString("Down");
         }
       }
       if(  prtstate.getPrinterStatus() != null )
       {
         if( prtstate.getPrinterStatus().equals("1") )
         {
           prtstate.setPrinterStatusString("Other");
         }
         else
         if( prtstate.getPrinterStatus().equals("2") )
         {
           prtstate.setPrinterStatusString("Unknown");
         }
         else
         if( prtstate.getPrinterStatus().equals("3") )
         {
           prtstate.setPrinterStatusString("Idle");
         }
         else
         if( prtstate.getPrinterStatus().equals("4") )
         {
           prtstate.setPrinterStatusString("Printing");
         }
         else
         if( prtstate.getPrinterStatus().equals("5") )
         {
           prtstate.setPrinterStatusString("Warmup");
         }
     }
    }



     //***********************************
     // SNMP
     //***********************************
     private static String performeGetRequest(String OID,
                                             SnmpContextFace context) throws Exception {
         // Sends one SNMP GET for OID and waits for the response through BlockPdu. With error
         // status 0, a missing or ASN.1 NULL value gives "" and any other value gives its
         // toString; a non-zero error status gives null. Exceptions from the library reach the
         // caller, which is why the reads above sit in their own try blocks.
         varbind varb;
         BlockPdu pdu = new BlockPdu( context );
         // GET request
         pdu.setPduType( 0 );
         pdu.addOid( OID );
         pdu.setRetryIntervals(retry_intervals);
         varb = pdu.getResponseVariableBinding();

         if (pdu.getErrorStatus() == 0) {

             if (null == varb.getValue() || varb.getValue() instanceof
                 AsnNull) {
                 return "";
             } else {
                 return varb.getValue().toString();
             }
         } else { // error status returned
             return null;
         }
     }


     /**
      * Sends one GETNEXT and records in R the OID the agent answered with; this is how the table
      * walks find where to continue. Returns null without touching R when there is no binding or
      * no OID. Otherwise R is updated even when the error status is non-zero, and null is then
      * returned.
      */
     private String performeGetNextRequest(String OID, Request R,
                                           SnmpContextFace context) throws Exception {
         BlockPdu pdu;
         varbind varb;
         pdu = new BlockPdu(context);
         // GETNEXT request
         pdu.setPduType(2);
         pdu.addOid(OID);
         pdu.setRetryIntervals(retry_intervals);

         // Block here...
         varb = pdu.getResponseVariableBinding();

         if ((varb == null) || (varb.getOid() == null)) {
           return null;
         }

         R.setOID(varb.getOid().toString());
         if (pdu.getErrorStatus() == 0) {
             if (null == varb.getValue() || varb.getValue() instanceof
                 AsnNull) {
                 return "";
             } else {
                 return varb.getValue().toString();
             }
         } else { // error status returned
             return null;
         }

     }




    /**
     * Turns colon-separated hex bytes after a "0x" prefix into characters, e.g. "0x41:42" gives
     * "AB"; text without the prefix is returned trimmed but otherwise unchanged.
     */
    public static String convertHexString2ASCIIString(String HexString) {
        HexString = HexString.trim();

        if (!HexString.startsWith("0x")) {
            return HexString;
        }
        HexString = HexString.substring(2);

        StringBuffer buff = new StringBuffer();
        StringTokenizer tokens = new StringTokenizer(HexString, ":");
        while (tokens.hasMoreTokens()) {
            try {
                // A token that is not valid hex throws, is skipped by the empty catch, and does
                // not end the loop.
                char c = (char) Integer.parseInt(tokens.nextToken(), 16);

                // A zero byte ends the conversion, and the characters gathered before it are
                // returned.
                if (0 != c) {
                    buff.append(c);
                } else {
                    return buff.toString();
                }
            } catch (Exception e) {}
        }
        return buff.toString();
    }
}
