/*
 * Signals a failed user service call, optionally carrying a numeric type that is set through the
 * inherited setType.
 */
package de.welreren.spooler.ws.user;

import de.welreren.spooler.ws.SpoolerWebServiceException;

public class UserServiceException extends SpoolerWebServiceException {
  private static final long serialVersionUID = 1L;

  public UserServiceException(String aMessage) {
    super(aMessage);
  }

  public UserServiceException(String aMessage, int aType) {
    super(aMessage);
    setType(aType);
  }
}
