package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.Spooler;

import de.welreren.spooler.printer.command.ExportPrinters_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;
import de.welreren.user.UserDescriptor;

import org.apache.log4j.Logger;

/**
 * <p>Generates the export-URL for exporting all printers. The export-URL is an URL
 * starting the download of all printers for an authorized client. The URL has a
 * limited lifetime.</p>
 * <br/>
 * <b>Expected protocol</b><br/>
 * <p>Request: GetExportPrintersURL__REQ</p>
 * <ul>
 *   <li>format/>String ["jsonZipped"]</li>
 * </ul>
 * <p>Response: GetExportPrintersURL__REP</p>
 * <ul>
 *   <li>data/>String</li>
 * </ul>
 * <br/>
 * <b>Error handling</b><br/>
 * <p>If the format is something else than jsonZipped the request will fail with
 * an 'operation-unsupported' error.</p>
 * 
 * @see GetImportPrintersUrlProcessor
 */
public class GetExportPrintersUrlProcessor extends RemoteSessionMessageProcessor {
    private static final Logger log = Logger.getLogger("spooler.remote.processor.job.get-export-printers-url");

    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // A missing format fails the request before the supported-format check.
        String format = aMessage.getStringMandatory("format");

        // only jsonZipped is supported
        if (! "jsonZipped".equalsIgnoreCase(format)) {
            // The comparison ignores case, so "JSONZIPPED" passes. The client's spelling is then
            // handed on unchanged to the command and the HTTP service.
            throw new RemoteMessageProcessorException("only 'jsonZipped' value currently accepted for key[format]")
                          .withCode("operation-unsupported");
        }

        // Access is checked only after the format is accepted, so an unsupported format is
        // reported even to a client that would be denied.
        UserDescriptor userDescriptor = checkAccess(aService, new ExportPrinters_CMD(format));
        RemoteMessage message = new RemoteMessage().withType("getPrintersExportURL");
        String exportUrl = "";

        try {
            // The lifetime of the link comes from getDownloadLinkExpirationPeriod.
            exportUrl = Spooler.getSpoolerInstance().getHTTPService().getPrintersExportURL(userDescriptor, format, getDownloadLinkExpirationPeriod()).toString();
        } catch (Throwable t) {
            // The failure is logged and rethrown unchanged, so the empty default URL is never sent
            // back.
            log.error("can't generate export-url for printers", t);
            throw t;
        }

        return message.with("data", exportUrl);
    }
}
