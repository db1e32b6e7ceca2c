/*
 * Holds a snapshot of a printer's status attributes, read from the printer attributes group of an
 * IPP response, and formats them for logs. The response constructor and
 * updateAttributes(IppResponse) both pass that group to updateAttributes(IppAttributesGroup). That
 * method reads state, name, reasons, message, the accepting flag and detailed messages, and
 * rejects a printer-state outside 3..5 before storing the rest. main loads a response through
 * IppResponse.load using the first argument and prints the result.
 */
package de.welreren.spooler.ipp.core;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IppPrinter {

    private static Logger LOGGER = LoggerFactory.getLogger(IppPrinter.class);

    /** attributes every printer should have (<code>printer-description</code> group) */
    public static final IppPrinterAttributeName[] ATTRIBUTE_NAMES = new IppPrinterAttributeName[] {
        IppPrinterAttributeName.PRINTER_NAME,
        IppPrinterAttributeName.PRINTER_STATE,
        IppPrinterAttributeName.PRINTER_STATE_REASONS,
        IppPrinterAttributeName.PRINTER_STATE_MESSAGE,
        IppPrinterAttributeName.PRINTER_IS_ACCEPTING_JOBS,
        IppPrinterAttributeName.PRINTER_DETAILED_STATUS_MESSAGES
    };

    protected String printerName;
    /**
     * Stays -1 on a printer built with the no-argument constructor; getIppPrinterState then throws
     * IllegalArgumentException, because -1 maps to no state.
     */
    protected int printerState = -1;
    protected List<String> printerStateReasons = null;
    protected String printerStateMessage = null;
    protected Boolean printerIsAcceptingJobs = null;
    protected List<String> printerDetailedStatusMessages =  null;

    public IppPrinter() { }

    /** Constructor for building a {@link IppPrinter} object from an IPP response */
    public IppPrinter(IppResponse ippResponse) {
        this.updateAttributes(ippResponse);
    }

    public String getPrinterName() {
        return printerName;
    }

    public int getPrinterState() {
        return printerState;
    }

    public IppPrinterState getIppPrinterState() {
        return IppPrinterState.toIppPrinterState(this.printerState);
    }

    public List<String> getPrinterStateReasons() {
        return printerStateReasons;
    }

    /**
     * Joins the reasons with ", ", for example ["media-low", "toner-low"] gives "media-low,
     * toner-low", and returns "" when there are none.
     */
    public String getPrinterStateReason() {
        return printerStateReasons == null ? "" : concat(printerStateReasons, ", ");
    }

    public String getPrinterStateMessage() {
        return printerStateMessage;
    }

    public Boolean isAcceptingJobs() {
        return printerIsAcceptingJobs;
    }

    public List<String> getPrinterDetailedStatusMessages() {
        return printerDetailedStatusMessages;
    }

    public String getPrinterDetailedStatusMessage() {
        // Same join as getPrinterStateReason, but one message per line.
        return printerDetailedStatusMessages == null ? "" : concat(printerDetailedStatusMessages, "\n");
    }

    /**
     * Puts the separator only between elements, so an empty list gives "" and a single element is
     * returned as is; a null list fails on iterator(), which is why the getters above check for
     * null first.
     */
    public static String concat(List<String> list, String separator) {
        StringBuffer result = new StringBuffer();
        for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
            result.append(iterator.next());
            if (iterator.hasNext())
                result.append(separator);
        }
        return result.toString();
    }

    /**
     * update/copy printer attributes from the server response
     *
     * @param printerAttributesGroup
     */
    public void updateAttributes(IppAttributesGroup printerAttributesGroup) {
        // The state is read and checked before anything else: an out-of-range value throws with
        // printerState already overwritten, while the other fields keep their previous values.
        this.printerState = printerAttributesGroup.findIntegerValue(IppPrinterAttributeName.PRINTER_STATE);

        // rfc 2911, section 4.4.11: "printer-state" is a type 1 enum, so valid values are 3..5
        if (printerState < IppPrinterState.IDLE.code || printerState > IppPrinterState.STOPPED_AND_REQUIRES_INTERVENTION.code)
            throw new IppSpecViolationException(String.format("RFC 2911, Section 4.4.11, 'printer-state' (type1 enum), invalid state: '%d'", printerState));

        this.printerName = printerAttributesGroup.findStringValue(IppPrinterAttributeName.PRINTER_NAME);
        this.printerStateReasons = printerAttributesGroup.findStringListValue(IppPrinterAttributeName.PRINTER_STATE_REASONS);

        this.printerStateMessage =  printerAttributesGroup.findStringValue(IppPrinterAttributeName.PRINTER_STATE_MESSAGE);

        this.printerIsAcceptingJobs = printerAttributesGroup.findBooleanValue(IppPrinterAttributeName.PRINTER_IS_ACCEPTING_JOBS);

        this.printerDetailedStatusMessages = printerAttributesGroup.findStringListValue(IppPrinterAttributeName.PRINTER_DETAILED_STATUS_MESSAGES);
    }

    /**
     * update/copy printer attributes from the IPP response
     *
     * @param ippResponse
     */
    public void updateAttributes(IppResponse ippResponse) {
        this.updateAttributes(ippResponse.getPrinterAttributesGroup());
    }

    /**
     * getPrinterStateDescription never throws, so an invalid state shows its error text in braces;
     * a typical result is "lobby: state=3 {idle}, state-reasons=[none], is-accepting-jobs=true".
     */
    @Override
    public String toString() {
        // A null printerStateReasons is printed as "null", for example on a printer
        // built with the no-argument constructor.
        return String.format("%s: state=%d {%s}, state-reasons=%s%s%s",
            printerName,
            printerState, IppPrinterState.getPrinterStateDescription(printerState),
            String.valueOf(printerStateReasons),
            printerIsAcceptingJobs == null ? "" : ", is-accepting-jobs=" + printerIsAcceptingJobs,
            printerStateMessage == null ? "" : ", state-message=" + printerStateMessage
        );
    }

    /**
     * The detailed status messages are written with print, so they run together on one line, ended
     * by a single newline.
     */
    public static void main(String[] args) {
        try {
            IppContext ippContext = new IppContext();
            IppResponse ippResponse = new IppResponse(ippContext);
            ippResponse.load(args[0]);
            IppPrinter ippPrinter = new IppPrinter(ippResponse);
            System.out.println(ippPrinter);

            List<String> messages = ippPrinter.getPrinterDetailedStatusMessages();
            if (messages != null) {
                System.out.println("PrinterDetailedStatusMessages:");
                for (String message : messages) {
                    System.out.print(message);
                }
                System.out.println();
            }
        } catch (Exception e) {
            LOGGER.error("failed to load and print ipp-response " + args[0], e);
        }
    }
}
