/*
 * Runs a one-shot check of the authentication path when started. It authenticates fixed
 * credentials through the authenticationService bean, installs the returned session token in the
 * security context, then calls removePrinter on the printerService bean with a locator for id -1.
 * setApplicationContext must be called before start, since both beans are looked up from it. The
 * outcome is only logged, PASSED if nothing is thrown and the error otherwise, so start itself
 * never fails because of the check.
 */
package de.welreren.spooler.ws.security;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.ws.printer.PrinterService;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

public class OMSSecurityTest implements Runnable, ApplicationContextAware {

  public static final Logger log = Logger.getLogger("spooler.security-service-test");

  private ApplicationContext ctx;
  private SpoolerFactory factory;

  public OMSSecurityTest() {
  }

  public void start() throws Exception {
    run();
  }

  public void stop() {}

  public void setFactory(SpoolerFactory aFactory) {
	factory = aFactory;  	
  }
  
  public void run() {
    try {
      OMSSpoolerAuthenticationService authService = getAuthenticationService();
      UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken("test-user", "<PASSWORD>");
      OMSSpoolerSessionToken auth = authService.authenticate(token);
      // Installing the token makes the following service call run as the authenticated test user.
      SecurityContextHolder.getContext().setAuthentication(auth);
      
      PrinterLocator locator = new PrinterLocator(new Long(-1));
      getPrinterService().removePrinter(locator);

      log.info("Security test PASSED");
    }	catch (Throwable t) {
    	log.error(t.getMessage(), t);
    }
  }

	public void setApplicationContext(ApplicationContext aContext) throws BeansException {
		ctx = aContext;		
	}
	
	private OMSSpoolerAuthenticationService getAuthenticationService() {
		return (OMSSpoolerAuthenticationService) ctx.getBean("authenticationService");
	}

	private PrinterService getPrinterService() {
		return (PrinterService) ctx.getBean("printerService");
	}
}
