/*
 * Carries an HTTP failure as an IOException holding the status code, the request URL and a process
 * ID, which is -1 when the request was not about a process. Unless a message is passed in, one is
 * built from these values. For example, URL "u" and status 404 give: Request failed, url="u",
 * response=(404) Not Found.
 */
package de.welreren.spooler.eoms.rest;

import java.io.IOException;

import org.apache.commons.httpclient.HttpStatus;

/**
 * Exception that identifies an exceptional HTTP response as result.
 *
 */
public class EOMSSessionRestHttpException extends IOException
{
    private final int httpStatus;
    private final String url;
    private final long processId;

    public EOMSSessionRestHttpException(long aProcessId, String aUrl, int aHttpStatus, String aErrorMessage)
    {
        super(aErrorMessage);
        httpStatus = aHttpStatus;
        url = aUrl;
        processId = aProcessId;
    }

    public EOMSSessionRestHttpException(long aProcessId, String aUrl, int aHttpStatus)
    {
        this(aProcessId, aUrl, aHttpStatus, getErrorMessage(aProcessId, aUrl, aHttpStatus));
    }

    public EOMSSessionRestHttpException(String aUrl, int aHttpStatus)
    {
        // -1 marks that no process ID applies.
        this(-1, aUrl, aHttpStatus, getErrorMessage(aUrl, aHttpStatus));
    }

    protected static String getErrorMessage(String aUrl, int aHttpStatus)
    {
        return "Request failed, url=\"" + aUrl + "\", response=(" + aHttpStatus +
            ") " + HttpStatus.getStatusText(aHttpStatus);
    }

    protected static String getErrorMessage(long aProcessID, String aUrl, int aHttpStatus)
    {
        return "Request for process [" + aProcessID + "] failed, url=\"" + aUrl + "\", response=(" + aHttpStatus +
            ") " + HttpStatus.getStatusText(aHttpStatus);
    }
}
