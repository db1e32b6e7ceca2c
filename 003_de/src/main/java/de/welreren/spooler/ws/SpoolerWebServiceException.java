package de.welreren.spooler.ws;

/**
 * Common checked exception of the spooler's web services (job, printer, search, system and user
 * service); the optional type tells the kind of failure to the caller.
 */
public class SpoolerWebServiceException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Stays 0 unless setType is called; the service and its caller agree on what each value means.
   */
  private int type;

  public SpoolerWebServiceException(String aMessage) {
    super(aMessage);
  }

  public SpoolerWebServiceException(String aMessage, Throwable aThrowable) {
    super(aMessage, aThrowable);
  }

  public int getType() {
    return type;
  }

  public void setType(int aType) {
    type = aType;
  }
}
