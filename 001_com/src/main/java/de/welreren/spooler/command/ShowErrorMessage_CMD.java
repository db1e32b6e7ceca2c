package de.welreren.spooler.command;

public class ShowErrorMessage_CMD extends AbstractSpoolerCommand {

    private static final long serialVersionUID = 0x0L;

    /**
     * Default key, used until setErrorKey picks a more specific one.
     */
    public static final String APPLICATION_ERROR = "APPLICATION_ERROR";
    public static final String PRINTER_NAME_ALREADY_IN_USE = "PRINTER_NAME_ALREADY_IN_USE";
    public static final String PRINTER_DELETE_ERROR = "PRINTER_DELETE_ERROR";
    public static final String PRINTER_DELETE_QUEUE_NOT_EMPTY = "PRINTER_DELETE_QUEUE_NOT_EMPTY";

    private final String message;

    /**
     * Never null: the setter rejects null and the default is APPLICATION_ERROR.
     */
    private String errorKey = APPLICATION_ERROR;

    /**
     * Constructs this command-message with the given message.
     * @param aMessage the message to display.
     */
    public ShowErrorMessage_CMD(final String aMessage) {
        this.message = aMessage;
    }

    /** Returns the message to display. */
    public String getMessage() { return message; }

    /** Sets the unique error-key. Must not be null. */
    public ShowErrorMessage_CMD setErrorKey(final String aKey) {
        // Null is rejected so getErrorKey always returns a key clients can match against.
        if (aKey == null) {
            throw new IllegalArgumentException("error-key can't be null");
        }
        this.errorKey = aKey;
        // Returns this so the key can be set in a chain right after construction.
        return this;
    }

    /** Returns the unique error-key. */
    public String getErrorKey() { return errorKey; }
}
