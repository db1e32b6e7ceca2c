/*
 * Maps the IPP operation attributes used here to their protocol names: getAttributeName gives the
 * hyphenated name, such as "job-id", and toString gives the constant name, such as JOB_ID.
 */
package de.welreren.spooler.ipp.core;

public enum IppOperationAttributeName implements IppAttributeName {
    ATTRIBUTES_CHARSET("attributes-charset"),
    ATTRIBUTES_NATURAL_LANGUAGE("attributes-natural-language"),
    PRINTER_URI("printer-uri"),
    JOB_URI("job-uri"),
    JOB_ID("job-id"),
    REQUESTING_USER_NAME("requesting-user-name"),
    REQUESTED_ATTRIBUTES("requested-attributes"),
    STATUS_MESSAGE("status-message");

    protected String attributeName;

    IppOperationAttributeName(String attributeName) {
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
