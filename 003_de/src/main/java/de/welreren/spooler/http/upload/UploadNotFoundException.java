/*
 * Reports an unknown upload id as an HttpStatusException with status 404 and sets its log level to
 * WARN. For example, fromUploadId("1234567") gives the message "Upload with id '1234567' not
 * found".
 */
package de.welreren.spooler.http.upload;

import de.welreren.spooler.http.servlet.HttpStatusException;

import javax.annotation.Nonnull;

import org.apache.log4j.Level;

public class UploadNotFoundException extends HttpStatusException {

    private static final long serialVersionUID = 1L;


    public UploadNotFoundException(@Nonnull String aMessage) {
        super(aMessage);
        setLogLevel(Level.WARN);
    }




    @Override
    public int getHttpCode() {
        return 404;
    }




    @Nonnull
    public static UploadNotFoundException fromUploadId(@Nonnull String aUploadId) {
        return new UploadNotFoundException(String.format("Upload with id '%s' not found", aUploadId));
    }
}
