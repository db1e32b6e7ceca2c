/*
 * Puts the spooler's printer-manager enumeration into a single reply under the key printers. The
 * request's own fields are not read.
 */
package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * <p>Enumerates all printers.</p>
 *
 * <b>Expected protocol</b><br/>
 * Request: EnumeratePrinters__REQ
 * Response: EnumeratePrinters__REP
 * <ul>
 *   <li>printers/>Collection&lt;Printer objects&gt;</li>
 * </ul>
 */
public class EnumeratePrintersProcessor extends RemoteSessionMessageProcessor {

    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // The collection from enumerate() goes into the reply directly, with no filtering or
        // mapping in this method.
        return new RemoteMessage()
                       .withType("enumeratePrinters")
                       .with("printers", Spooler.getSpoolerInstance().getPrinterManager().enumerate());
    }
}
