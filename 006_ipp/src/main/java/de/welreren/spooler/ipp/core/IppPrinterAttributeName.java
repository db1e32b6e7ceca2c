/*
 * Maps the printer attributes used here to their IPP protocol names, and IppPrinter reads six of
 * them from a response. getAttributeName returns the hyphenated name, and toString returns the
 * constant name.
 */
package de.welreren.spooler.ipp.core;

public enum IppPrinterAttributeName implements IppAttributeName {
    PRINTER_STATE("printer-state"),
    PRINTER_STATE_REASONS("printer-state-reasons"),
    PRINTER_STATE_MESSAGE("printer-state-message"),
    PRINTER_NAME("printer-name"),
    PRINTER_IS_ACCEPTING_JOBS("printer-is-accepting-jobs"),
    PRINTER_DETAILED_STATUS_MESSAGES("printer-detailed-status-messages"),
    PRINTER_URI_SUPPORTED("printer-uri-supported"),
    PRINTER_MAKE_AND_MODEL("printer-make-and-model");

    protected String attributeName;

    IppPrinterAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    @Override
    public String toString() {
        return name();
    }
}
