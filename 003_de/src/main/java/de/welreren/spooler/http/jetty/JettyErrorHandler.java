/*
 * Writes an error page body from the status code, the message and the requested URI, and appends
 * stack traces only when the show-stacks flag is set.
 */
package de.welreren.spooler.http.jetty;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlet.ErrorPageErrorHandler;

public class JettyErrorHandler extends ErrorPageErrorHandler {

  @Override
  protected void writeErrorPageBody(final HttpServletRequest aRequest, final Writer aWriter, final int aCode, final String aMessage, final boolean aShowStacks) throws IOException {

    String lURI = aRequest.getRequestURI();

    writeErrorPageMessage(aRequest, aWriter, aCode, aMessage, lURI);
    if (aShowStacks) {
      writeErrorPageStacks(aRequest, aWriter);
    }
  }
}
