package de.welreren.spooler.eoms.rest;

import de.welreren.spooler.eoms.UnknownEOMSProcessException;

import org.apache.commons.httpclient.HttpStatus;

/**
 * Exception, a HTTP exception specially for the HTTP result code 404 - not found.
 *
 */
public class EOMSSessionRestHttpNotFoundException
    extends EOMSSessionRestHttpException
    implements UnknownEOMSProcessException
{
    public EOMSSessionRestHttpNotFoundException(long aProcessId, String aUrl)
    {
        super(aProcessId, aUrl, HttpStatus.SC_NOT_FOUND);
    }
}
