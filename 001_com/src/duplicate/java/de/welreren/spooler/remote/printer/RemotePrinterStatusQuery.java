/*
 * Builds a status report for one configured printer, choosing how to get it from the type of the
 * printer's driver descriptor. A caller gets an instance from createByLocator, which looks the
 * printer up in the spooler's printer manager. It then calls query() or forceQuery() as often as
 * needed. Line-printer and raw-socket drivers are polled over SNMP with an optional PJL fallback.
 * OMS2OMS printers get an asynchronous info request, IPP printers are asked through an IPP driver,
 * and the remaining remote and file drivers get fixed statuses. Each instance keeps its last
 * result so the SNMP path can carry its back-off state from one query to the next.
 */
package de.welreren.spooler.remote.printer;

import com.lh.printerstatus.PrinterStatus;
import com.lh.printerstatus.PrtStatus;
import com.lh.spooler.Config;
import com.lh.spooler.Spooler;
import com.lh.spooler.printer2.ipp.IPPPrinterDriver;
import com.lh.util.XmlDocument;

import de.welreren.spooler.oms2oms.OMS2OMSReceiverDescriptor;
import de.welreren.spooler.oms2oms.command.GetPrinterInfo_CMD;
import de.welreren.spooler.oms2oms.http.HTTPOMS2OMSReceiverDescriptor;
import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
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
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class RemotePrinterStatusQuery {

    private static final Logger log = Logger.getLogger("spooler.remote.printer.status-query");

    private static final String WELREREN_URL = "www.vendor-portal.example";
    private static final String DOCXWORLD_URL = "www.docs-service.example";
    /**
     * Shared constant instances: every printer with the matching driver type receives this same
     * object, with the host string in the constructor's second slot and no device description.
     */
    private static final RemotePrinterStatus OMS_REMOTE_FTP_PRINTER_STATUS = new RemotePrinterStatus("OMS.REMOTE.FTP", WELREREN_URL, null);
    private static final RemotePrinterStatus OMS_REMOTE_FILE_PRINTER_STATUS = new RemotePrinterStatus("OMS.REMOTE.FILE", WELREREN_URL, null);
    private static final RemotePrinterStatus OMS_REMOTE_HTTP_PRINTER_STATUS = new RemotePrinterStatus("OMS.REMOTE.HTTP", WELREREN_URL, null);
    private static final RemotePrinterStatus OMS_DOCX_FILE_PRINTER_STATUS = new RemotePrinterStatus("docxworld.FILE", DOCXWORLD_URL, null);
    private static final RemotePrinterStatus OMS_DOCX_FTP_PRINTER_STATUS = new RemotePrinterStatus("docxworld.FTP", DOCXWORLD_URL, null);
    private static final RemotePrinterStatus OMS_DOCX_SFTP_PRINTER_STATUS = new RemotePrinterStatus("docxworld.SFTP", DOCXWORLD_URL, null);
    private static final RemotePrinterStatus OMS_GENERIC_PRINTER_STATUS = new RemotePrinterStatus("OMS SPOOLER", WELREREN_URL, null);

    /**
     * Number of consecutive queries that skip SNMP and go straight to PJL after an SNMP answer was
     * unusable.
     */
    private static final int MAX_SNMP_CHECKS = 4;

    private final PrinterDescriptor printerDescriptor;
    /**
     * Overwritten by every query() call. Only the SNMP path reads it back, so a display-message or
     * non-SNMP result makes the next SNMP query start again with SNMP active and a count of zero.
     */
    private RemotePrinterStatus lastResult;

    /**
     * Status that also carries the SNMP back-off state: whether SNMP should be tried on the next
     * query, and how many PJL fallbacks have happened in a row.
     */
    private static class RemoteSNMPPrinterStatus extends RemotePrinterStatus {

        private final boolean active;
        private final int checkCount;

        private RemoteSNMPPrinterStatus(String aStatus, String aError, String aDeviceDescription, boolean aActive, int aCheckCount) {
            super(aStatus, aError, aDeviceDescription);
            active = aActive;
            checkCount = aCheckCount;
        }

        private boolean isActive() {
            return active;
        }

        private int getCheckCount() {
            return checkCount;
        }
    }


    /**
     * Returns null instead of throwing, both when no printer matches the locator and when the
     * lookup itself fails. Both cases are logged, so callers must check for null.
     */
    public static RemotePrinterStatusQuery createByLocator(PrinterLocator aLocator) {

        RemotePrinterStatusQuery result = null;
        try {

            PrinterDescriptor descriptor = Spooler.getSpoolerInstance().getPrinterManager().findPrinterDescriptorByLocator(aLocator);
            if (descriptor != null) {
                result = new RemotePrinterStatusQuery(descriptor);
            } else {
                log.error("can't create printer status query -> printer not found by locator [" + aLocator + "]");
            }
        } catch (Throwable t) {
            log.error("can't create printer status query -> error while finding printer by locator [" + aLocator + "]", t);
        }
        return result;
    }

    private RemotePrinterStatusQuery(PrinterDescriptor aPrinterDescriptor) {
        printerDescriptor = aPrinterDescriptor;
        lastResult = null;
    }

    /**
     * A display message set on the descriptor takes precedence over any device query. Otherwise
     * every call queries again, with no caching apart from the SNMP back-off state.
     */
    public RemotePrinterStatus query() {
        final String message = printerDescriptor.getDisplayMessage();
        lastResult = (message != null) ? new RemotePrinterStatus(message, null, null) : executeQueryForDriver(printerDescriptor);
        return lastResult;
    }

    /**
     * Clearing the message changes the shared descriptor, so later plain query() calls will also
     * ignore it until something sets it again.
     */
    public RemotePrinterStatus forceQuery() {
        printerDescriptor.setDisplayMessage(null);
        return query();
    }

    private RemotePrinterStatus executeQueryForDriver(PrinterDescriptor aDescriptor) {

        // A null driver descriptor matches none of the instanceof checks and falls through to the
        // generic status.
        final AbstractPrinterDriverDescriptor driverDescriptor = aDescriptor.getDriverDescriptor();

        // The first matching instanceof check wins, so a driver class that extends another must be
        // tested before its parent.
        if (driverDescriptor instanceof LPRPrinterDriverDescriptor) {
            return executeSNMPPrinterQuery((LPRPrinterDriverDescriptor) driverDescriptor);
        }
        if (driverDescriptor instanceof RAWPrinterDriverDescriptor) {
            return executeSNMPPrinterQuery((RAWPrinterDriverDescriptor) driverDescriptor);
        }
        if (driverDescriptor instanceof KonicaMinoltaPrinterDriverDescriptor) {
            return executeSNMPPrinterQuery((KonicaMinoltaPrinterDriverDescriptor) driverDescriptor);
        }
        if (driverDescriptor instanceof OMS2OMSPrinterDriverDescriptor) {
            return executeOMS2OMSPrinterQuery(printerDescriptor);
        }
        if (driverDescriptor instanceof IPPPrinterDriverDescriptor) {
            return executeIPPPrinterDriverQuery(aDescriptor);
        }
        if (driverDescriptor instanceof OMSRemoteFTPPrinterDriverDescriptor) {
            return OMS_REMOTE_FTP_PRINTER_STATUS;
        }
        if (driverDescriptor instanceof OMSRemoteFilePrinterDriverDescriptor) {
            return OMS_REMOTE_FILE_PRINTER_STATUS;
        }
        if (driverDescriptor instanceof OMSRemoteHTTPPrinterDriverDescriptor) {
            return OMS_REMOTE_HTTP_PRINTER_STATUS;
        }
        if (driverDescriptor instanceof DocxworldFilePrinterDriverDescriptor) {
            return OMS_DOCX_FILE_PRINTER_STATUS;
        }
        if (driverDescriptor instanceof DocxworldFTPPrinterDriverDescriptor) {
            return OMS_DOCX_FTP_PRINTER_STATUS;
        }
        if (driverDescriptor instanceof DocxworldSFTPPrinterDriverDescriptor) {
            return OMS_DOCX_SFTP_PRINTER_STATUS;
        }
        return OMS_GENERIC_PRINTER_STATUS;
    }

    private RemoteSNMPPrinterStatus executeSNMPPrinterQuery(RAWPrinterDriverDescriptor aDescriptor) {
        return executeSNMPPrinterQuery(aDescriptor.getHostName(), aDescriptor.getPort(), aDescriptor.isPjlCompatible());
    }

    private RemoteSNMPPrinterStatus executeSNMPPrinterQuery(LPRPrinterDriverDescriptor aDescriptor) {
        // LPR drivers give no port here, so PJL is always tried on the fixed port "9100".
        return executeSNMPPrinterQuery(aDescriptor.getHostName(), "9100", aDescriptor.isPjlCompatible());
    }

    private RemoteSNMPPrinterStatus executeSNMPPrinterQuery(KonicaMinoltaPrinterDriverDescriptor aDescriptor) {
        // PJL is passed as disabled, so this driver type only ever gets SNMP or the not-responding
        // message.
        return executeSNMPPrinterQuery(aDescriptor.getHostName(), "9100", false);
    }


    private RemoteSNMPPrinterStatus executeSNMPPrinterQuery(String aHostName, String aPort, Boolean aPJLEnabled) {

        String[] res = null;
        boolean active;
        int checkCount;

        // Restores the back-off state from the previous SNMP result. Without one, SNMP is tried
        // and the count starts at zero.
        if ((lastResult != null) && (lastResult instanceof RemoteSNMPPrinterStatus)) {

            final RemoteSNMPPrinterStatus lastSNMPResult = (RemoteSNMPPrinterStatus) lastResult;
            active = lastSNMPResult.isActive();
            checkCount = lastSNMPResult.getCheckCount();

        } else {

            active = true;
            checkCount = 0;
        }
        PrinterStatus statusDaemon = Spooler.getSpoolerInstance().getPrinterStatusDaemon();
        // While SNMP is inactive, no SNMP request is sent; state stays null and res stays null,
        // which forces the PJL branch below when PJL is enabled.
        PrtStatus state = (active) ? statusDaemon.getPrinterStatusSNMP(aHostName) : null;
        if (state != null) {
            res = convertStateToStringArray(state);
        }

        // fall back to PJL; SNMP is then skipped for up to MAX_SNMP_CHECKS following queries
        if (aPJLEnabled && !isSNMPPrinterMessageValid(res)) {
            state = statusDaemon.getPrinterStatusPJL(aHostName, "", aPort);
            // Trace with MAX_SNMP_CHECKS = 4 and a printer that never answers SNMP. Query 1 tries
            // SNMP, falls back and sets the count to 1. Queries 2 to 4 skip SNMP and raise the
            // count to 2, 3 and 4. Query 5 also skips SNMP, sees a count of 4 and resets to active
            // with a count of 0. Query 6 tries SNMP again.
            if (checkCount < MAX_SNMP_CHECKS) {
                active = false;
                checkCount++;
            } else {
                active = true;
                checkCount = 0;
            }
            if (state != null) {
                res = convertStateToStringArray(state);
            }
        } else {
            // Reached when PJL is disabled or SNMP gave a valid answer. SNMP stays active and
            // checkCount is kept unchanged.
            active = true;
        }

        // Neither SNMP nor PJL gave a usable triple, so the status text comes from the resource
        // bundle and the error and description slots stay null.
        if (!isSNMPPrinterMessageValid(res)) {
            res = new String[] {
                    Config.res.getString("connection_Device_not_responsible"),
                    null,
                    null
            };
        }

        return new RemoteSNMPPrinterStatus(res[0], res[1], res[2], active, checkCount);
    }

    /**
     * Turns a daemon state into the triple [status, error, device description]. A timeout returns
     * the shared PrtStatus.TIMEOUT_STRINGS array as is, without copying.
     */
    private String[] convertStateToStringArray(PrtStatus aState) {

        if (PrtStatus.TIMEOUT.equals(aState)) {

            return PrtStatus.TIMEOUT_STRINGS;

        } else {

            String errorStr = null;
            String status = aState.getPrinterStatusString();
            String displayStr = aState.getConsolenDisplayText();

            // The decoded console display text is appended to the status after a space. For
            // example, status "idle" with decoded display "TONER LOW" gives "idle TONER LOW". If
            // there is no status, the display text alone is used.
            if (displayStr != null && displayStr.length() > 0) {

                displayStr = PrinterStatus.convertHexString2ASCIIString(displayStr);
                if (status != null) {
                    status = status + " " + displayStr;
                } else {
                    status = displayStr;
                }
            }
            if (aState.getError() != null) {
                errorStr = PrinterStatus.convertHexString2ASCIIString(aState.getError());
            }
            if (status != null) {
                status = XmlDocument.convert2XmlString(status);
            }
            if (errorStr != null) {
                errorStr = XmlDocument.convert2XmlString(errorStr);
            }
            if (aState.getDeviceDescription() != null) {
                // The escaped description is written back into the passed state object itself, not
                // only into the returned array.
                aState.setDeviceDescription(XmlDocument.convert2XmlString(aState.getDeviceDescription()));
            }

            // Trimming can leave empty strings, which are still non-null, so a triple of empty
            // strings passes isSNMPPrinterMessageValid.
            return new String[] { trimNullableString(status), trimNullableString(errorStr), trimNullableString(aState.getDeviceDescription()) };
        }
    }

    private boolean isSNMPPrinterMessageValid(String[] aMessage) {
        // Valid means exactly three slots with at least one non-null entry. A null array, as left
        // when SNMP was skipped or no state came back, is invalid.
        return (aMessage != null && aMessage.length == 3 && (aMessage[0] != null || aMessage[1] != null || aMessage[2] != null));
    }

    private String trimNullableString(String aString) {
        return (aString == null) ? null : aString.trim();
    }

    /**
     * Sends a GetPrinterInfo command for this printer's locator over HTTP to the host, port and
     * protocol in the driver descriptor. It does not wait for a reply and returns a pending status
     * right away.
     */
    private RemotePrinterStatus executeOMS2OMSPrinterQuery(PrinterDescriptor aPrinterDescriptor) {

        try {
            final OMS2OMSPrinterDriverDescriptor driverDescriptor = (OMS2OMSPrinterDriverDescriptor) aPrinterDescriptor.getDriverDescriptor();
            OMS2OMSReceiverDescriptor destination = new HTTPOMS2OMSReceiverDescriptor(driverDescriptor.getProtocol(), driverDescriptor.getHostName(), driverDescriptor.getPort());

            Spooler.getSpoolerInstance().getOMS2OMSService().transferMessage(destination, new GetPrinterInfo_CMD(aPrinterDescriptor.getPrinterLocator()));
            return new RemotePrinterStatus("OMS2OMS", "waiting for response...", null);
        } catch (Throwable t) {
            // Any Throwable, including a failed cast or a transfer error, becomes an "ERROR"
            // status carrying the exception message instead of propagating.
            log.error(t.getMessage(), t);
            return new RemotePrinterStatus("ERROR", t.getMessage(), null);
        }
    }

    private RemotePrinterStatus executeIPPPrinterDriverQuery(PrinterDescriptor aDescriptor) {
        // A new IPP driver is built for each query, with an empty map and the spooler's IPP
        // printer-state service.
        String[] result = (new IPPPrinterDriver(aDescriptor, new HashMap<>(), Spooler.getSpoolerInstance().getIPPPrinterStateService())).getPrinterState();
        if (result == null || result.length != 3) {
            // This exception is not caught here or in query(), so it reaches the caller, and
            // lastResult keeps its previous value.
            throw new RuntimeException("incorrect result of IPPPrinterDriver.getPrinterState() call[" + result + "], expected String[3]");
        }
        return new RemotePrinterStatus(result[0], result[1], result[2]);
    }
}
