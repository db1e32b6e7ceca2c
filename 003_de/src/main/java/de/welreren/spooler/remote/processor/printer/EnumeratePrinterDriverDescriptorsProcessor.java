package de.welreren.spooler.remote.processor.printer;

import de.welreren.spooler.printer.PrinterDriverDescriptorRegistry;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import org.apache.commons.lang.LocaleUtils;

/**
 * <p>Enumerates all printer driver descriptors localized for the requested locale.</p>
 * 
 * <b>Expected protocol</b><br/>
 * Request: EnumeratePrinterDriverDescriptors__REQ
 * <ul>
 *   <li>locale/>name of locale as string (optional)</li>
 * </ul>
 * Response: EnumeratePrinterDriverDescriptors__REP
 * <ul>
 *   <li>descriptors/> list of printer driver descriptors</li>
 * </ul>
 */
public class EnumeratePrinterDriverDescriptorsProcessor extends RemoteSessionMessageProcessor {

    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // Without a locale, null is passed to the registry. LocaleUtils expects underscore forms
        // such as "en_US". A string it can't parse, such as "en-US", fails with
        // IllegalArgumentException.
        String locale = aMessage.getString("locale", null);

        return new RemoteMessage()
                       .withType("enumeratePrinterDriverDescriptors")
                       .with("descriptors",  PrinterDriverDescriptorRegistry.getDescriptorList(locale == null ? null : LocaleUtils.toLocale(locale)));
    }
}
