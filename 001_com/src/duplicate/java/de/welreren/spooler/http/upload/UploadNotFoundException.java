/*
 * Signals a missing upload id as an HttpStatusException whose getHttpCode reports 404
 * (SC_NOT_FOUND), so servlet error handling answers with that status; the no-arg constructor uses
 * the message "upload not found".
 */
package de.welreren.spooler.http.upload;

import de.welreren.spooler.http.servlet.HttpStatusException;

import javax.servlet.http.HttpServletResponse;

/**
 * Exception is thrown in case no upload with given upload-id was found
 */
public class UploadNotFoundException extends HttpStatusException {

	private static final long serialVersionUID = 1L;

	public UploadNotFoundException() {
		super("upload not found");
	}

	public UploadNotFoundException(String aMessage) {
		super(aMessage);
	}

    public UploadNotFoundException(String aMessage, Throwable aThrowable) {
        super(aMessage, aThrowable);
    }

    @Override
	public int getHttpCode() {
		return HttpServletResponse.SC_NOT_FOUND;
	}
}
