/*
 * An HTTP status exception whose code is 401 Unauthorized; the constructors only pass the message
 * and cause to the parent.
 */
package de.welreren.spooler.http.servlet;

import javax.servlet.http.HttpServletResponse;

public class UnauthorizedException extends HttpStatusException {

  private static final long serialVersionUID = 1L;


  public UnauthorizedException(String aMessage) {
    super(aMessage);
  }


  public UnauthorizedException(Throwable aT) {
    super(aT);
  }


  public UnauthorizedException(String aMessage, Throwable aT) {
    super(aMessage, aT);
  }


  @Override
  public int getHttpCode() {
    return HttpServletResponse.SC_UNAUTHORIZED;
  }

}
