/*
 * Serves a page rendered from a classpath template on GET, or redirects to /oms when PCI mode is
 * enabled, and hosts the WebSocket endpoint through Jetty's servlet factory. configure() creates
 * and starts a SpoolerWebSocketDaemon once and registers it as the socket creator. destroy() stops
 * that daemon. The parsed template is cached in a static field that all instances share. GET
 * failures end up as HTTP error responses built from HttpStatusException.
 */
package de.welreren.spooler.http.servlet.websocket;

import com.lh.spooler.Spooler;
import com.xfltr.hapax.Template;
import com.xfltr.hapax.TemplateDictionary;

import de.welreren.spooler.http.servlet.HttpStatusException;
import de.welreren.spooler.http.servlet.InternalServerErrorException;
import de.welreren.spooler.http.servlet.ServletUtil;

import java.io.BufferedReader;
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
     * Idle timeout in milliseconds: 3600 * 1000 = 3,600,000.
     */
    private static final int MAX_IDLE_TIMEOUT = 3600*1000; // 1 hour

    /**
     * Shared by every servlet instance; filled on the first getPageTemplate() call under the class
     * lock.
     */
    private static Template PAGE_TEMPLATE;


    /**
     * Stays null until configure() runs; destroy() uses that to tell whether there is a daemon to
     * stop.
     */
    private SpoolerWebSocketDaemon webSocketDaemon;


    @Override
    public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException {
        try {
            if (ServletUtil.isPCIModeEnabled(Spooler.getSpoolerInstance())) {
                aResponse.sendRedirect("/oms");
            } else {
                serveGetRequest(aResponse);
            }
        } catch (Exception e) {
            // Any exception, including a failed redirect, is turned into an error response here.
            processThrowable(e, aResponse);
        }
    }




    private void serveGetRequest(HttpServletResponse aResponse) throws ServletException {
        try {
            try (PrintWriter printWriter = aResponse.getWriter()) {
                TemplateDictionary pageData = TemplateDictionary.create();
                pageData.put("websocketEndpoint", "/oms/websocket"); //@todo auch aus properties?!?
                getPageTemplate().render(pageData, printWriter);
            }
        } catch (Throwable t) {
            // The wrapped exception supplies both the status code and the message passed to
            // sendError.
            InternalServerErrorException e = new InternalServerErrorException(t);
            log.error(e.getMessage(), e);
            try {
                aResponse.sendError(e.getHttpCode(), e.getMessage());
            } catch (Exception ioe) {
                throw new ServletException(ioe);
            }
        }
    }




    @Override
    public void configure(WebSocketServletFactory aFactory) {
        // A second configure() call throws instead of starting a second daemon.
        if (webSocketDaemon != null) {
            throw new IllegalStateException("this servlet already has been configured");
        }
        try {
            webSocketDaemon = new SpoolerWebSocketDaemon();
            webSocketDaemon.start();
            // The idle timeout is set before the daemon is registered as the creator.
            aFactory.getPolicy().setIdleTimeout(MAX_IDLE_TIMEOUT);
            aFactory.setCreator(webSocketDaemon);
            log.info("configured");
        } catch (Throwable t) {
            log.error("can't start websocket-daemon", t);
            // Rethrown unchecked because configure() declares no checked exceptions.
            throw new RuntimeException(t);
        }
    }




    @Override
    public void destroy() {
        if (webSocketDaemon == null) {
            log.warn("destroy() method was invoked before configure(). Early shutdown?");
        } else {
            webSocketDaemon.stop();
        }
        // The daemon is stopped before the superclass tears down the WebSocket factory.
        super.destroy();
        log.info("destroyed");
    }




    /**
     * Process error thrown by servlet
     */
    protected void processThrowable(Throwable aThrowable, HttpServletResponse aResponse) throws ServletException {
        // An HttpStatusException keeps its own code and headers; anything else is wrapped.
        HttpStatusException httpStatusException = (aThrowable instanceof HttpStatusException) ?
            (HttpStatusException) aThrowable : new InternalServerErrorException(aThrowable);

        try {
            // Clears buffered output and headers so that only the exception's headers and error
            // body are sent.
            resetResponseBufferSilently(aResponse);
            for (Map.Entry<String, String> headerEntry : httpStatusException.getResponseHeaders().entrySet()) {
                aResponse.addHeader(headerEntry.getKey(), headerEntry.getValue());
            }
            aResponse.sendError(httpStatusException.getHttpCode(), httpStatusException.getMessage());
            log.error(httpStatusException.getMessage(), httpStatusException);

        } catch (Throwable t) {
            throw new ServletException(t);
        }
    }




    /**
     * Synchronized on the class so that concurrent first requests parse the template only once.
     */
    private static synchronized Template getPageTemplate() throws Exception {
        if (PAGE_TEMPLATE == null) {
            try (Reader reader = new BufferedReader(new InputStreamReader(SpoolerWebSocketServlet.class.getResourceAsStream(
                "/de/welreren/spooler/http/servlet/websocket/SpoolerWebSocket.tpl")))) {
                StringBuilder buf = new StringBuilder();
                // Reads one char at a time until read() returns -1; the BufferedReader keeps this
                // from hitting the stream for every char.
                for (int c = reader.read(); -1 != c; c = reader.read()) {
                    buf.append((char) c);
                }
                PAGE_TEMPLATE = Template.parse(buf.toString());
            }
        }
        return PAGE_TEMPLATE;
    }




    /**
     * Null is tolerated, and reset() failures are ignored, because reset() throws once the
     * response is committed.
     */
    private static void resetResponseBufferSilently(HttpServletResponse aResponse) {
        if (aResponse != null) {
            try {
                aResponse.reset();
            } catch (Throwable t) {
                //silently ignore
            }
        }
    }

}
