/*
 * HTTP status exception that processException sends as status 400 Bad Request, used for malformed,
 * unsupported or unsigned requests.
 */
package de.welreren.spooler.http.servlet;

import javax.servlet.http.HttpServletResponse;

public class BadRequestException extends HttpStatusException {

  private static final long serialVersionUID = 1L;

  public BadRequestException(String message) {
    super(message);
  }

  public BadRequestException(Throwable cause) {
    super(cause);
  }

  public BadRequestException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public int getHttpCode() {
    return HttpServletResponse.SC_BAD_REQUEST;
  }
}
