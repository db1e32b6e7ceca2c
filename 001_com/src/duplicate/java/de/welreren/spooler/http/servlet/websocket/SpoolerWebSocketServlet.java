/*
 * Serves an HTML page built from a bundled template and runs the WebSocket endpoint through a
 * SpoolerWebSocketDaemon. On a GET, the client is redirected to "/oms" when
 * ServletUtil.isPCIModeEnabled is true for the spooler instance. Otherwise the template is parsed
 * once, cached in a static field, and rendered with the endpoint path "/oms/websocket". configure
 * creates and starts the daemon, registers it as the socket creator and sets the idle timeout;
 * destroy stops the daemon again. Failures in doGet become error responses through
 * processException.
 */
package de.welreren.spooler.http.servlet.websocket;

import com.lh.spooler.Spooler;
import com.lh.util.Streams;
import com.xfltr.hapax.Template;
import com.xfltr.hapax.TemplateDictionary;

import de.welreren.spooler.http.servlet.HttpStatusException;
import de.welreren.spooler.http.servlet.InternalServerErrorException;
import de.welreren.spooler.http.servlet.ServletUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class SpoolerWebSocketServlet extends WebSocketServlet {

	private final Logger log = Logger.getLogger("spooler.http.websocket-servlet");

	private static final long serialVersionUID = 1L;
	/**
	 * 3600*1000 = 3,600,000 milliseconds, which is one hour; this is the value passed to the
	 * policy's setIdleTimeout.
	 */
	private static final int MAX_IDLE_TIMEOUT = 3600*1000; // 60min
	
	/**
	 * Shared by every instance and filled lazily by getPageTemplate under the class lock, so the
	 * template is parsed at most once per loaded class.
	 */
	private static Template PAGE_TEMPLATE;
	
	/**
	 * Assigned only in configure; a non-null value makes a second configure call throw, and a null
	 * value tells destroy that configure never ran.
	 */
	private SpoolerWebSocketDaemon webSocketDaemon;
	
	@Override
    public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException {
        try {
        	// PCI mode is checked on every GET, so switching it changes behaviour without a
        	// restart.
        	if (ServletUtil.isPCIModeEnabled(Spooler.getSpoolerInstance())) {
        		aResponse.sendRedirect("/oms");
	        } else {
	        	serveGetRequest(aRequest, aResponse);
	        }
        } catch (Exception e) {
            // Any failure, including an IOException from sendRedirect, is turned into an HTTP
            // error status here.
            processException(e, aResponse);
        }
    }
	
	/**
	 * Errors here go straight to sendError, not through processException, so neither the buffer
	 * reset nor the extra response headers apply on this path.
	 */
	private void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException {
        PrintWriter out = null;
        try {
            out = aResponse.getWriter();
            
            TemplateDictionary dictionary = TemplateDictionary.create();
            // The key "websocketEndpoint" must match the variable name used in
            // SpoolerWebSocket.tpl.
            dictionary.put("websocketEndpoint", "/oms/websocket");
            
            Template template = getPageTemplate();
            
            template.render(dictionary, out);
		} catch (Throwable t) {
			try {
				InternalServerErrorException exception = new InternalServerErrorException(t);
				log.error(exception.getMessage(), exception);
				aResponse.sendError(exception.getHttpCode(), exception.getMessage());
			} catch(Exception e) {
				throw new ServletException(e);
			}
		} finally {
            // The writer is closed on every path, including after sendError.
            Streams.closeSilently(out);
        }
	}
	
	@Override
	public void configure(WebSocketServletFactory aFactory) {
		if(null != webSocketDaemon) {
			throw new RuntimeException("this servlet already has been configured");
		}
		
		try {
			webSocketDaemon = new SpoolerWebSocketDaemon();
			// The daemon is started before it is handed to the factory, so it is already running
			// when the first socket is created.
			webSocketDaemon.start();

			aFactory.getPolicy().setIdleTimeout(MAX_IDLE_TIMEOUT);
			aFactory.setCreator(webSocketDaemon);
			log.info("configured");
		} catch(Exception e) {
			log.error("can't start websocket-daemon", e);
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void destroy() {
		if(null == webSocketDaemon) {
			log.warn("destroy() method was invoked before configure(). Early shutdown?");
		} else {
			webSocketDaemon.stop();
		}
		
		// The daemon is stopped before the superclass shuts down its WebSocket machinery.
		super.destroy();
		log.info("destroyed");
	}
	
	/**
	 * An HttpStatusException keeps its own code, message and headers; any other exception is
	 * wrapped in an InternalServerErrorException. The order is reset buffer, add headers, then
	 * sendError.
	 */
	protected void processException(Exception aException, HttpServletResponse aResponse) throws ServletException {
		HttpStatusException exception = (aException instanceof HttpStatusException) ? (HttpStatusException) aException : new InternalServerErrorException(aException);

        try {
            // reset() clears the buffered body and any headers already set, so it must run before
            // the exception's headers are added or they would be wiped.
            resetResponseBufferSilently(aResponse);

            for(Map.Entry<String, String> entry : exception.getResponseHeaders().entrySet()) {
                aResponse.addHeader(entry.getKey(), entry.getValue());
            }

            aResponse.sendError(exception.getHttpCode(), exception.getMessage());
            log.error(exception.getMessage(), exception);
        } catch (Exception e) {
            throw new ServletException(e);
        }
	}
	
	/**
	 * synchronized static, so concurrent first requests do not parse the template twice or publish
	 * a half-set field.
	 */
	private synchronized static Template getPageTemplate() throws Exception {
		if (null == PAGE_TEMPLATE) {
			// getResourceAsStream returns null when the resource is missing, and InputStreamReader
			// then throws a NullPointerException. The reader decodes with the platform default
			// charset.
			String templateString = readToString(new BufferedReader(new InputStreamReader(SpoolerWebSocketServlet.class.getResourceAsStream("/de/welreren/spooler/http/servlet/websocket/SpoolerWebSocket.tpl"))));
			PAGE_TEMPLATE = Template.parse(templateString);
		}
		return PAGE_TEMPLATE;
	}
	
	private static String readToString(Reader aInput) throws IOException {
		StringBuilder buf = new StringBuilder();
		try {
			// Reads one char at a time until read() returns -1; the finally block closes the
			// reader even when reading fails.
			for (int c = aInput.read(); -1 != c; c = aInput.read()) {
				buf.append((char) c);
			}
			return buf.toString();
		} finally {
			Streams.closeSilently(aInput);
		}
	}
	
	private static void resetResponseBufferSilently(HttpServletResponse aResponse) {
	    if (null != aResponse) {
	        try {
	        	// reset() throws IllegalStateException once the response is committed; swallowing
	        	// it lets processException still attempt sendError.
	        	aResponse.reset();
	        } catch(Throwable e) {
	            // Skip the error.
	        }
	    }
	}
}
