/*
 * Error type of the search layer, carrying a message and optionally a cause; SearchServiceImpl
 * wraps every other throwable in it so callers see one type.
 */
package de.welreren.spooler.ws.search;

import de.welreren.spooler.ws.SpoolerWebServiceException;

public class SearchServiceException extends SpoolerWebServiceException {

  private static final long serialVersionUID=1L;

  public SearchServiceException(String aMessage) {
    super(aMessage);
  }

  public SearchServiceException(String aMessage,Throwable aThrowable) {
    super(aMessage,aThrowable);
  }

}
