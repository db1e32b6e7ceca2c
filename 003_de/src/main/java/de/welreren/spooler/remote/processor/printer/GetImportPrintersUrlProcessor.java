package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.Spooler;

import de.welreren.spooler.printer.command.ImportPrinters_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;
import de.welreren.user.UserDescriptor;

import org.apache.log4j.Logger;

/**
 * <p>Generates the import-URL for importing printers. The import-URL is an URL
 * starting the import of printers into the Spooler. The URL has a limited
 * lifetime.</p>
 * <br/>
 * <b>Expected protocol</b><br/>
 * <p>Request: GetImportPrintersURL__REQ</p>
 * <ul>
 *   <p>none</p>
 * </ul>
 * <p>Response: GetImportPrintersURL__REP</p>
 * <ul>
 *   <li>data/>String</li>
 * </ul>
 * 
 * @see GetExportPrintersUrlProcessor
 */
public class GetImportPrintersUrlProcessor extends RemoteSessionMessageProcessor {
    private static final Logger log = Logger.getLogger("spooler.remote.processor.job.get-import-printers-url");

    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // The user returned by the access check is passed on to the HTTP service together with the
        // link expiry.
        UserDescriptor userDescriptor = checkAccess(aService, new ImportPrinters_CMD());
        String importUrl = "";

        try {
            importUrl = Spooler.getSpoolerInstance().getHTTPService().getPrintersImportURL(userDescriptor, getDownloadLinkExpirationPeriod()).toString();
        } catch (Throwable t) {
            // The failure is logged and rethrown unchanged, so the empty default URL is never sent
            // back.
            log.error("can't generate import-url for printers", t);
            throw t;
        }

        return new RemoteMessage()
                       .withType("getPrintersImportURL")
                       .with("data", importUrl);
    }
}
