/*
 * Exports all printer definitions as a zip download whose name comes from the export writer. The
 * request must be signed, and its token carries the parameters: an optional expiry time, a
 * required format, which must be "jsonZipped", and the id of the user the export is labelled with.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.Config;
import com.lh.spooler.Spooler;

import de.welreren.spooler.ObjectLocator;
import de.welreren.spooler.printer.PrinterExportWriter;
import de.welreren.user.UserDescriptor;

import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetPrintersExport extends AbstractHttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * GET request is accessible only for authorized access (export of printer should be secured)
     *
     * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#isResourceRequiresSignature()
     */
    @Override
    protected boolean isResourceRequiresSignature() {
        return true;
    }

    @Override
    protected boolean isResourceHiddenInPCIMode() {
        return false;
    }

    @Override
    protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
        // The parameters are read from the request token, not from the query string.
        Map<String, ?> params = getParamsFromRequestToken(aRequest);

        String expiredStr = (String)params.get("expired");
        if (expiredStr != null) {
            try {
                // "expired" holds epoch milliseconds; with a value of 1000 the link is rejected
                // once the clock passes 1000 ms after the epoch, and a non-numeric value is
                // rejected as invalid.
                if (new Date().getTime() > Long.parseLong(expiredStr)) {
                    throw new BadRequestException("link has been expired");
                }
            } catch (NumberFormatException e) {
                throw new BadRequestException("invalid expiration date");
            }
        }

        String exportType = (String)params.get("fmt");
        if (!"jsonZipped".equalsIgnoreCase(exportType)) {
            throw new BadRequestException("only 'jsonZipped' export format is supported");
        }
        String userId = (String)params.get("user-id");
        // When no user has this id the export is labelled "id[<userId>]", e.g. "id[42]", instead
        // of a user name.
        UserDescriptor user = getSpooler().getUserService().findByLocator(new ObjectLocator(Long.valueOf(userId)));

        // stream the printers definitions in zip
        PrinterExportWriter writer = new PrinterExportWriter(getSpooler().getPrinterManager().enumerate(), getServerName(), user == null ? "id["
                    + userId + "]" : user.getUserName());

        // The headers are set before the response stream is opened.
        addZipHeaders(aResponse, writer.getFilename() + ".zip");
        // Try-with-resources closes the output stream after the zip is written or after a failure,
        // and failures go to processException.
        try (OutputStream out = aResponse.getOutputStream()) {
            writer.writeZip(out);
        } catch (Exception e) {
            processException(e, aResponse, "GET");
        }
    }

    private static String getServerName() {
        // Uses the configured "spooler.server-name" when set, otherwise the string form of the
        // spooler's local address.
        return Config.getProperty("spooler.server-name", Spooler.getSpoolerInstance().getLocalAddress().toString());
    }

}
