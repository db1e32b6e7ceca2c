/*
 * Declares a startable, stoppable service that answers printer state and attribute queries for a
 * URI and variable map.
 */
package com.lh.spooler.printer2.ipp;

import java.net.URI;
import java.util.Map;

public interface IPPPrinterStateService {

  public void start() throws Exception;

  public void stop();

  public String[] getPrinterState(URI aURI, Map<String, String> aPrinterVariables);

  public String getPrinterAttributes(URI aURI, Map<String, String> aPrinterVariables);

}
