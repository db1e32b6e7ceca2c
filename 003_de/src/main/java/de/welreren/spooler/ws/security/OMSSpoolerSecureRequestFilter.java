/*
 * Servlet filter that restores the caller's authentication from the OMSSpoolerSessionToken header
 * of each request, using the session-token service to look up the value. The service is fetched
 * from the spooler's application context on the first request that carries the header, and init
 * and destroy reset it so that the next such request fetches it again.
 */
package de.welreren.spooler.ws.security;

import com.lh.spooler.Spooler;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.context.SecurityContextHolder;

/**
 * HttpInvoker secure request filter.
 */

public class OMSSpoolerSecureRequestFilter implements Filter {
  
	private OMSSpoolerSessionTokenService sessionTokenService;
	
	public void destroy() {
		sessionTokenService = null;
	}
	
	/**
   * Extract session-token from the http-request to update security context.
   */
  public void doFilter(ServletRequest aRequest, ServletResponse aResponse,
  	FilterChain aChain) throws IOException, ServletException {

    HttpServletRequest httpRequest = (HttpServletRequest) aRequest;

    OMSSpoolerSessionToken authentication = null;
    String token = httpRequest.getHeader(OMSSpoolerSecureRequestExecutor.PROPERTY);
    if (token != null) {
      try {
      	if (sessionTokenService == null) {
      		sessionTokenService = 
      			(OMSSpoolerSessionTokenService) Spooler.getSpoolerInstance().getApplicationContext().getBean("sessionTokenService");
      	}
      	authentication = sessionTokenService.find(token);
      } catch (Throwable t) {
      	// On a failed lookup the context is cleared and the chain is not called, so the request
      	// fails instead of running under an earlier authentication.
      	SecurityContextHolder.getContext().setAuthentication(null);
        throw new ServletException("can not find authentication-token", t);
      }
    }
    
    // A request without the header gets a null authentication, which replaces whatever the context
    // held before.
    SecurityContextHolder.getContext().setAuthentication(authentication);
    aChain.doFilter(aRequest, aResponse);
	}

	public void init(FilterConfig aConfig) throws ServletException {
		sessionTokenService = null;
	}
}
