/*
 * Reports the current status of one configured printer as a RemotePrinterStatus, choosing the
 * method by the runtime type of the printer's driver descriptor. A query first returns the
 * descriptor's display message if one is set. Otherwise, LPR, RAW and Konica Minolta printers are
 * polled through the spooler's printer status daemon by SNMP with a PJL fallback, OMS2OMS printers
 * get an asynchronous info request, IPP printers are asked through a fresh IPP driver, and the
 * remaining types get fixed statuses. Each instance keeps its last result, so SNMP polling state
 * carries from one query to the next.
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

import org.apache.log4j.Logger;

public class RemotePrinterStatusQuery {

    private static final Logger log = Logger.getLogger("spooler.remote.printer.status-query");

    private static final String WELREREN_URL = "www.spooler-vendor.example";
    private static final String DOCXWORLD_URL = "www.document-portal.example";

    /**
     * Shared, unchanging status objects: every printer of the matching driver type gets the same
     * instance, with no network access.
     */
    private static final RemotePrinterStatus OMS_REMOTE_FTP_PRINTER_STATUS
        = new RemotePrinterStatus("OMS.REMOTE.FTP", WELREREN_URL, null);
    private static final RemotePrinterStatus OMS_REMOTE_FILE_PRINTER_STATUS
        = new RemotePrinterStatus("OMS.REMOTE.FILE", WELREREN_URL, null);
    private static final RemotePrinterStatus OMS_REMOTE_HTTP_PRINTER_STATUS
        = new RemotePrinterStatus("OMS.REMOTE.HTTP", WELREREN_URL, null);

    private static final RemotePrinterStatus OMS_DOCX_FILE_PRINTER_STATUS = new RemotePrinterStatus("docxworld.FILE", DOCXWORLD_URL, null);
    private static final RemotePrinterStatus OMS_DOCX_FTP_PRINTER_STATUS = new RemotePrinterStatus("docxworld.FTP", DOCXWORLD_URL, null);
    private static final RemotePrinterStatus OMS_DOCX_SFTP_PRINTER_STATUS = new RemotePrinterStatus("docxworld.SFTP", DOCXWORLD_URL, null);

    private static final RemotePrinterStatus OMS_GENERIC_PRINTER_STATUS
        = new RemotePrinterStatus("OMS SPOOLER", WELREREN_URL, null);

    /**
     * Number of extra PJL-only queries made after an SNMP miss before SNMP is tried again.
     */
    private static final int MAX_SNMP_CHECKS = 4;

    /**
     * Returns null rather than throwing when the locator matches no printer or when the lookup
     * throws, so callers must check for null.
     */
    public static RemotePrinterStatusQuery createByLocator(final PrinterLocator aLocator) {
        RemotePrinterStatusQuery result = null;
        try {
            // make sure we have the correct printer descriptor
            PrinterDescriptor descriptor =
                Spooler.getSpoolerInstance().getPrinterManager().findPrinterDescriptorByLocator(aLocator);
            if (descriptor != null) {
                result = new RemotePrinterStatusQuery(descriptor);
            }
            else {
                log.error("can't create printer status query -> printer not found by locator [" + aLocator + "]");
            }
        }
        catch (Throwable t) {
            log.error("can't create printer status query -> error while finding printer by locator [" + aLocator + "]", t);
        }
        return result;
    }

    private final PrinterDescriptor printerDescriptor;

    /**
     * Previous query result; when it is a RemoteSNMPPrinterStatus, its active flag and check count
     * steer the next SNMP query.
     */
    private RemotePrinterStatus lastResult;

    private RemotePrinterStatusQuery(final PrinterDescriptor aPrinterDescriptor) {
        this.printerDescriptor = aPrinterDescriptor;
        this.lastResult = null;
    }

    /**
     * A stored display message takes priority and is wrapped as the status with no error or
     * description. It also replaces lastResult, so the next SNMP query starts again from the
     * default polling state.
     */
    public RemotePrinterStatus query() {
        String message = printerDescriptor.getDisplayMessage();
        this.lastResult = message != null
                ? new RemotePrinterStatus(message, null, null)
                : executeQueryForDriver(printerDescriptor);

        return lastResult;
    }

    public RemotePrinterStatus forceQuery() {
        // remove old display-message to force new query
        printerDescriptor.setDisplayMessage(null);

        return query();
    }

    private RemotePrinterStatus executeQueryForDriver(final PrinterDescriptor aDescriptor) {

        // The checks run in order and the first match wins. Any type not listed, including a null
        // descriptor (instanceof is false for null), falls through to the generic status.
        final AbstractPrinterDriverDescriptor driverDescriptor = aDescriptor.getDriverDescriptor();
        if (driverDescriptor instanceof LPRPrinterDriverDescriptor) {
            return executeSNMPPrinterQuery((LPRPrinterDriverDescriptor) driverDescriptor);
        }
        if (driverDescriptor instanceof RAWPrinterDriverDescriptor) {
            return executeSNMPPrinterQuery((RAWPrinterDriverDescriptor) driverDescriptor);
        }
        if ((Object) driverDescriptor instanceof KonicaMinoltaPrinterDriverDescriptor) {
            return executeSNMPPrinterQuery((KonicaMinoltaPrinterDriverDescriptor) (Object) driverDescriptor);
        }
        if (driverDescriptor instanceof OMS2OMSPrinterDriverDescriptor) {
            return executeOMS2OMSPrinterQuery(this.printerDescriptor);
        }
        if ((Object) driverDescriptor instanceof IPPPrinterDriverDescriptor) {
            return executeIPPPrinterDriverQuery(aDescriptor);
        }
        if ((Object) driverDescriptor instanceof OMSRemoteFTPPrinterDriverDescriptor) {
            return OMS_REMOTE_FTP_PRINTER_STATUS;
        }
        if ((Object) driverDescriptor instanceof OMSRemoteFilePrinterDriverDescriptor) {
            return OMS_REMOTE_FILE_PRINTER_STATUS;
        }
        if ((Object) driverDescriptor instanceof OMSRemoteHTTPPrinterDriverDescriptor) {
            return OMS_REMOTE_HTTP_PRINTER_STATUS;
        }
        if ((Object) driverDescriptor instanceof DocxworldFilePrinterDriverDescriptor) {
            return OMS_DOCX_FILE_PRINTER_STATUS;
        }
        if ((Object) driverDescriptor instanceof DocxworldFTPPrinterDriverDescriptor) {
            return OMS_DOCX_FTP_PRINTER_STATUS;
        }
        if ((Object) driverDescriptor instanceof DocxworldSFTPPrinterDriverDescriptor) {
            return OMS_DOCX_SFTP_PRINTER_STATUS;
        }

        return OMS_GENERIC_PRINTER_STATUS;
    }

    private RemoteSNMPPrinterStatus executeSNMPPrinterQuery(final RAWPrinterDriverDescriptor aDescriptor) {
        return executeSNMPPrinterQuery(aDescriptor.getHostName(), aDescriptor.getPort(), aDescriptor.isPjlCompatible());
    }

    private RemoteSNMPPrinterStatus executeSNMPPrinterQuery(final LPRPrinterDriverDescriptor aDescriptor) {
        // LPR printers have no configured port here, so the PJL fallback always goes to port 9100.
        return executeSNMPPrinterQuery(aDescriptor.getHostName(), "9100", aDescriptor.isPjlCompatible());
    }

    private RemoteSNMPPrinterStatus executeSNMPPrinterQuery(final KonicaMinoltaPrinterDriverDescriptor aDescriptor) {
        // PJL is disabled, so these printers are polled by SNMP only and end with the active flag
        // set to true.
        return executeSNMPPrinterQuery(aDescriptor.getHostName(), "9100", false);
    }

    /**
     * Returns the status, error and device description, plus the polling state for the next call.
     * Trace with PJL on and SNMP failing: call 1 tries SNMP, then PJL, and stores active=false
     * with count 1. Calls 2 to 4 skip SNMP and raise the count to 4. Call 5 skips SNMP, then
     * resets to active=true with count 0, so call 6 tries SNMP again.
     */
    private RemoteSNMPPrinterStatus executeSNMPPrinterQuery(final String aHostName, final String aPort, final Boolean aPJLEnabled) {
        PrtStatus state;
        String[] res = null;
        boolean active;
        int checkCount;

        // init checkCount and isActive flag based on last result or use defaults to force SNMP query
        if (this.lastResult instanceof RemoteSNMPPrinterStatus) {
            final RemoteSNMPPrinterStatus lastSNMPResult = (RemoteSNMPPrinterStatus) lastResult;
            active = lastSNMPResult.isActive();
            checkCount = lastSNMPResult.getCheckCount();
        }
        else {
            active = true;
            checkCount = 0;
        }

        final PrinterStatus statusDaemon = Spooler.getSpoolerInstance().getPrinterStatusDaemon();
        // When SNMP is skipped, state and res stay null, which makes the PJL branch below run if
        // PJL is enabled.
        state = active ? statusDaemon.getPrinterStatusSNMP(aHostName) : null;
        if (state != null) {
            res = convertStateToStringArray(state);
        }

        // try PJL query if SNMP query failed and PJL is configured
        if (aPJLEnabled && !isSNMPPrinterMessageValid(res)) {
            state = statusDaemon.getPrinterStatusPJL(aHostName, "", aPort);

            // check if next try should be an SNMP or a PJL query
            if (checkCount < MAX_SNMP_CHECKS) {
                active = false;
                checkCount++;
            }
            else {
                active = true;
                checkCount = 0;
            }

            // If PJL also returns null, res keeps the SNMP result (null or all-null), and the
            // no-response status below takes over.
            if (state != null) {
                res = convertStateToStringArray(state);
            }
        }
        else {
            // PJL is off or SNMP answered: the next call tries SNMP again. checkCount is carried
            // over unchanged here.
            active = true;
        }

        // create "no Response" status if both queries failed
        if (!isSNMPPrinterMessageValid(res)) {
            // Only the status slot is filled, from the spooler's resource bundle; error and
            // description stay null.
            res = new String[]{Config.res.getString("connection_Device_not_responsible"), null, null};
        }

        return new RemoteSNMPPrinterStatus(res[0], res[1], res[2], active, checkCount);
    }

    /**
     * Builds the three entries {status, error, device description}: each is converted where
     * needed, XML-escaped and trimmed, and entries missing from the state stay null.
     */
    private String[] convertStateToStringArray(final PrtStatus aState) {

        // on timeout just return a constant array
        if (PrtStatus.TIMEOUT.equals(aState)) {
            // Returned as it is, without escaping or trimming.
            return PrtStatus.TIMEOUT_STRINGS;
        }

        String errorStr = null;

        String status = aState.getPrinterStatusString();
        String displayStr = aState.getConsolenDisplayText();

        // merge message display content into status
        if (displayStr != null && displayStr.length() > 0) {
            // The console display text is converted from hex to ASCII and appended after a space.
            // For example, status "Ready" and display "Load paper" give "Ready Load paper". A null
            // status is replaced by the display text.
            displayStr = PrinterStatus.convertHexString2ASCIIString(displayStr);
            if (status != null) {
                status += " " + displayStr;
            }
            else {
                status = displayStr;
            }
        }

        // convert error
        if (aState.getError() != null) {
            errorStr = PrinterStatus.convertHexString2ASCIIString(aState.getError());
        }

        // escape strings for XML
        if (status != null) {
            status = XmlDocument.convert2XmlString(status);
        }
        if (errorStr != null) {
            errorStr = XmlDocument.convert2XmlString(errorStr);
        }
        if (aState.getDeviceDescription() != null) {
            // Escapes the description on the passed state object itself, so the state is changed
            // as a side effect.
            aState.setDeviceDescription(XmlDocument.convert2XmlString(aState.getDeviceDescription()));
        }

        return new String[]{trimNullableString(status), trimNullableString(errorStr), trimNullableString(aState.getDeviceDescription())};
    }

    private boolean isSNMPPrinterMessageValid(final String[] aMessage) {
        // we have a valid result if at least one entry of the array is not null
        return aMessage != null && aMessage.length == 3 && (aMessage[0] != null || aMessage[1] != null || aMessage[2] != null);
    }

    private String trimNullableString(final String aString) {
        if (aString == null) {
            return null;
        }
        return aString.trim();
    }

    private RemotePrinterStatus executeOMS2OMSPrinterQuery(final PrinterDescriptor aPrinterDescriptor) {
        // send an asynchronous printer info request to the remote server
        try {
            // The cast holds because this method is reached only when the driver descriptor is an
            // OMS2OMSPrinterDriverDescriptor.
            final OMS2OMSPrinterDriverDescriptor driverDescriptor =
                    (OMS2OMSPrinterDriverDescriptor) aPrinterDescriptor.getDriverDescriptor();

            final OMS2OMSReceiverDescriptor destination =
                    new HTTPOMS2OMSReceiverDescriptor(driverDescriptor.getProtocol(), driverDescriptor.getHostName(), driverDescriptor.getPort());

            Spooler.getSpoolerInstance().getOMS2OMSService().transferMessage(
                    destination, new GetPrinterInfo_CMD(aPrinterDescriptor.getPrinterLocator()));
            // The request is only sent; the returned status is a placeholder with the text in the
            // error slot and does not hold the remote printer's reply.
            return new RemotePrinterStatus("OMS2OMS", "waiting for response...", null);
        }
        catch (Throwable t) {
            log.error(t.getMessage(), t);
            return new RemotePrinterStatus("ERROR", t.getMessage(), null);
        }
    }

    private RemotePrinterStatus executeIPPPrinterDriverQuery(final PrinterDescriptor aDescriptor) {
        // A new IPP driver is created for each query.
        final String[] result = new IPPPrinterDriver(aDescriptor, Spooler.getSpoolerInstance()).getPrinterState();

        if (result == null || result.length != 3) {
            // This exception is not caught here or in query(), so it reaches the caller of query()
            // or forceQuery().
            throw new RuntimeException(
                "incorrect result of IPPPrinterDriver.getPrinterState() call[" + result + "], expected String[3]");
        }

        return new RemotePrinterStatus(result[0], result[1], result[2]);
    }

    /**
     * Adds the SNMP polling state (whether the next query tries SNMP, and how many PJL-only rounds
     * have run) to a normal status, so the next executeSNMPPrinterQuery call can read it back from
     * lastResult.
     */
    private static class RemoteSNMPPrinterStatus extends RemotePrinterStatus {
        private final boolean active;
        private final int checkCount;

        private RemoteSNMPPrinterStatus(final String aStatus, final String aError, final String aDeviceDescription,
                final boolean aActive, final int aCheckCount) {
            super(aStatus, aError, aDeviceDescription);
            this.active = aActive;
            this.checkCount = aCheckCount;
        }

        private boolean isActive() {
            return active;
        }

        private int getCheckCount() {
            return checkCount;
        }
    }
}
