package de.welreren.spooler.http.servlet;

import com.lh.spooler.Config;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlets.GzipFilter;

/**
 * Consider {@code spooler.http-service.use-compression} flag (is false by
 * default).
 */
public class OptionalGzipFilter extends GzipFilter {

    /**
     * If flag is disabled, send data uncompressed.
     *
     * @param aRequest Servlet request object.
     * @param aResponse Servlet response object.
     * @param aChain A reference to the next filter in the chain or the
     * terminal servlet.
     */
    @Override
    public void doFilter(
        ServletRequest aRequest,
        ServletResponse aResponse,
        FilterChain aChain
    ) throws IOException, ServletException {
        HttpServletResponse response = (HttpServletResponse) aResponse;
        // The flag is re-read from configuration on every request. Marking the response as
        // identity-encoded before the Jetty gzip filter runs prevents it from compressing the
        // body.
        if (!useCompression()) {
            response.setHeader("Content-Encoding", "identity");
        }
        super.doFilter(aRequest, response, aChain);
    }

    /**
     * Anything other than "true", ignoring case, counts as disabled; the default is "false".
     */
    private boolean useCompression() {
        return Boolean.parseBoolean(
            Config.getProperty("spooler.http-service.use-compression", "false")
        );
    }

}
