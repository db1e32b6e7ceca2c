package de.welreren.spooler.http.servlet;

/**
 * Error document of a failed request: the exception's class name and message.
 */
public class RestServletErrorResponse {

    /**
     * Both fields stay null until set. Subclasses share them.
     */
    private String type;

    private String message;

    public String getType() {
        return type;
    }

    public void setType(String aType) {
        this.type = aType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String aMessage) {
        this.message = aMessage;
    }
}
