/*
 * Implements the state service by delegating every call to one IppStateManager created in the
 * constructor. Both queries catch any Throwable, log it, and return an error value instead of
 * throwing.
 */
package com.lh.spooler.printer2.ipp;

import de.welreren.spooler.ipp.IppStateManager;

import java.net.URI;
import java.util.Map;

import org.apache.log4j.Logger;

public class IPPPrinterStateServiceImpl implements IPPPrinterStateService {
  private static Logger log = Logger.getLogger("spooler.printer.driver.ipp.state-service");

  private IppStateManager service;

  public IPPPrinterStateServiceImpl() {
    super();
    this.service = new IppStateManager();
  }

  @Override
  public void start() throws Exception {
    service.start();
  }

  @Override
  public void stop() {
    service.stop();
  }

  @Override
  public String[] getPrinterState(URI aURI, Map<String, String> aPrinterVariables) {
    try {
      return service.getPrinterState(aURI, aPrinterVariables);
    } catch (Throwable e) {
      log.error(e.getMessage(), e);
      // The error array has three entries: "error", the message, and null.
      return new String[] { "error", e.getMessage(), null };
    }
  }

  @Override
  public String getPrinterAttributes(URI aURI, Map<String, String> aPrinterVariables) {
    try {
      return service.getPrinterAttributes(aURI, aPrinterVariables);
    } catch (Throwable e) {
      log.error(e.getMessage(), e);
      // Errors come back as text; e.g. an exception with the message "timeout" yields
      // "error:timeout".
      return "error:" + e.getMessage();
    }
  }
}
