/*
 * Lists the IPP job attributes that IppJob and the attribute group lookups use, each paired with
 * its hyphenated wire name. getAttributeName serves that wire name through the IppAttributeName
 * interface. toString returns the Java constant name instead, so JOB_ID appears in log text as
 * 'JOB_ID' but is searched for as 'job-id'. DOCUMENT_FORMAT is not among the names IppJob lists in
 * ATTRIBUTE_NAMES.
 */
package de.welreren.spooler.ipp.core;

public enum IppJobAttributeName
implements IppAttributeName
{
    // === job object attributes =============================================

    /**
     * job-id (integer(1:MAX))
     */
    JOB_ID                       ("job-id"),

    /**
     * job-name (name(MAX))
     */
    JOB_NAME                     ("job-name"),

    /**
     * job-state (type1 enum)
     */
    JOB_STATE                    ("job-state"),

    /**
     * job-state-reasons (1setOf type2 keyword)
     */
    JOB_STATE_REASONS            ("job-state-reasons"),

    /**
     * job-state-message (text(MAX))
     */
    JOB_STATE_MESSAGE            ("job-state-message"),

    /**
     * job-detailed-status-messages 	(1setOf text(MAX))
     */
    JOB_DETAILED_STATUS_MESSAGES ("job-detailed-status-messages"),

    /**
     * job-impressions-completed (integer(0:MAX))
     */
    JOB_IMPRESSIONS_COMPLETED    ("job-impressions-completed"),

    /**
     * job-media-sheets-completed (integer(0:MAX))
     */
    JOB_MEDIA_SHEETS_COMPLETED   ("job-media-sheets-completed"),

    /**
     * document-format (mimeMediaType)
     */
    DOCUMENT_FORMAT              ("document-format");


    // =======================================================================

    protected String attributeName;

    IppJobAttributeName(final String attributeName) {
        this.attributeName = attributeName;
    }

    @Override
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Wherever a constant is concatenated into a message, the constant name is printed, not the
     * wire name.
     */
    @Override
    public String toString() {
        return name();
    }
}
