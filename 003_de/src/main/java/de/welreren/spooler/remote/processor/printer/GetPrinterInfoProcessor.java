package de.welreren.spooler.remote.processor.printer;

import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.printer2.ipp.IPPPrinterDriver;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.ipp.IPPPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.KonicaMinoltaPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.LPRPrinterDriverDescriptor;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

/**
 * <p>Gets printer information as retrieved from the printer.</p>
 *
 * <b>Expected protocol</b><br/>
 * Request: GetPrinterInfo__REQ
 * <ul>
 *   <li>printerLocator/>long (the ID of the printer)</li>
 * </ul>
 * Response: printerInfo
 * <ul>
 *   <li>printerLocator/>long (the ID of the printer)</li>
 *   <li>info/>String (the printer info as retrieved from the printer after checking)</li>
 * </ul>
 * For LPR, Konica Minolta and RAW printers an 'accepted' message is returned
 * first and the info is sent later as a separate reply.
 */
public class GetPrinterInfoProcessor extends RemoteSessionMessageProcessor {

    /**
     * The pool is shared by all requests to this processor instance. At most three printer queries
     * run at once, and further ones wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * IPP printers are answered synchronously. LPR, Konica Minolta and RAW printers get an
     * immediate "accepted" reply while the query runs on the pool. An unknown locator, any other
     * driver type, or a missing host or port gets a "printer.not-found" reply.
     */
    @Override
    public RemoteMessage processSessionMessage( RemoteMessageService aService, RemoteMessage aMessage ) throws Exception {
        // check if the printer (defined by locator) is defined within the spooler and get it's definition
        long locatorId =  aMessage.getLongMandatory("printerLocator");
        SpoolerInt spooler = Spooler.getSpoolerInstance();
        PrinterDescriptor printerDescriptor = spooler.getPrinterManager().findPrinterDescriptorByLocator(new PrinterLocator(locatorId));
        RemoteMessage result = null;

        if (printerDescriptor != null) {
            AbstractPrinterDriverDescriptor driverDescriptor = printerDescriptor.getDriverDescriptor();

            if (driverDescriptor instanceof IPPPrinterDriverDescriptor) {
                // for IPP job-queues we can immediately return the configuration settings asking
                // the IPPPrinterDriver directly for the settings.
                result = getMessageWithInfo(locatorId, new IPPPrinterDriver(printerDescriptor, spooler).getPrinterAttributes());
            } else {
                // other printers are asked via host and port
                String host = null, queue = "OMS", port = null;
                // pjl is set only for LPR and RAW descriptors, so Konica Minolta printers are
                // queried with false.
                boolean pjl = false;

                if (driverDescriptor instanceof LPRPrinterDriverDescriptor) {
                    // LPR print-queues -> get the access data
                    LPRPrinterDriverDescriptor d = (LPRPrinterDriverDescriptor) driverDescriptor;
                    host  = d.getHostName();
                    port  = d.getPort();
                    queue = d.getQueue();
                    pjl   = d.isPjlCompatible();
                } else if (driverDescriptor instanceof KonicaMinoltaPrinterDriverDescriptor) {
                    // KonicaMinolta print-queues -> get the access data
                    KonicaMinoltaPrinterDriverDescriptor d = (KonicaMinoltaPrinterDriverDescriptor) driverDescriptor;
                    host  = d.getHostName();
                    port  = d.getPort();
                    queue = d.getQueue();
                } else if (driverDescriptor instanceof RAWPrinterDriverDescriptor) {
                    // RAW job-queues -> get the access data
                    RAWPrinterDriverDescriptor d = (RAWPrinterDriverDescriptor) driverDescriptor;
                    // RAW descriptors supply no queue, so the initial queue value is used for
                    // them.
                    host  = d.getHostName();
                    port  = d.getPort();
                    pjl   = d.isPjlCompatible();
                }

                // query the printer asynchronously and send the info as a separate reply
                if ((host != null) && (port != null)) {
                    // These copies are needed because the lambda can capture only effectively
                    // final variables, and host, queue, port and pjl are reassigned above.
                    final String h = host, q = queue, p = port;
                    final boolean j = pjl;

                    executor.execute(()-> {
                        RemoteMessage reply;
                        try {
                            // Any exception from the query becomes a not-found reply, so a
                            // follow-up message is sent either way.
                            reply = getMessageWithInfo(locatorId, spooler.getPrinterStatusDaemon().getPrinterConfig(h, q, p, true, j).toString());
                        } catch (Exception e) {
                            reply = getMessageNotFound(locatorId);
                        }
                        aService.reply(reply);
                    });

                    // This acknowledgement and the later follow-up both have type printerInfo and
                    // carry the same locator.
                    return new RemoteMessage()
                                   .with("action", "accepted")
                                   .withType("printerInfo")
                                   .with("printerLocator", locatorId);
                }
            }
        }

        // result is set only on the IPP path. Every other path that reaches this line means not
        // found.
        return (result != null) ? result : getMessageNotFound(locatorId);
    }


    /**
     * aInfo must not be null. For IPP printers the driver's attribute string is passed directly.
     */
    @Nonnull
    private static RemoteMessage getMessageWithInfo( long aLocatorId, @Nonnull String aInfo ) {
        return new RemoteMessage()
                       .withType("printerInfo")
                       .with("printerLocator", aLocatorId)
                       .with("info", aInfo);
    }


    /**
     * This message is used both for unknown locators and for failed asynchronous queries, and its
     * error code is the same in both cases.
     */
    @Nonnull
    private static RemoteMessage getMessageNotFound( long aLocatorId ) {
        return new RemoteMessage()
                       .withType("printerInfo")
                       .with("printerLocator", aLocatorId)
                       .with("errorCode","printer.not-found")
                       .with("errorDetails", "Printer with locator [" + aLocatorId + "] not found");
    }
}
