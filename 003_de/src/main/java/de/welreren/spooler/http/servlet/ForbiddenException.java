/*
 * HTTP status exception that processException sends as status 403 Forbidden, used when an
 * authenticated user fails an access check.
 */
package de.welreren.spooler.http.servlet;

import javax.servlet.http.HttpServletResponse;

public class ForbiddenException extends HttpStatusException {

  private static final long serialVersionUID = 1L;

  public ForbiddenException(String message) {
    super(message);
  }

  public ForbiddenException(Throwable cause) {
    super(cause);
  }

  public ForbiddenException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public int getHttpCode() {
    return HttpServletResponse.SC_FORBIDDEN;
  }
}
