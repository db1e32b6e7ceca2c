/*
 * Wraps Jetty's IncludableGzipFilter so that compression depends on the
 * spooler.http-service.use-compression property. Unless that property parses as true, each
 * response is given a Content-Encoding of identity before it is passed to the parent filter.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.Config;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlets.IncludableGzipFilter;

/**
 * Consider {@code spooler.http-service.use-compression} flag (is false by default).
 */
public class OptionalIncludableGzipFilter extends IncludableGzipFilter {

    @Override
    public void doFilter(
        ServletRequest aRequest,
        ServletResponse aResponse,
        FilterChain aChain
    ) throws IOException, ServletException {
        HttpServletResponse response = (HttpServletResponse) aResponse;
        if (!useCompression()) {
            // The header is set before the parent filter and the rest of the chain run, so it is
            // already present when they handle the response.
            response.setHeader("Content-Encoding", "identity");
        }
        super.doFilter(aRequest, response, aChain);
    }

    /**
     * Boolean.parseBoolean returns true only for "true", ignoring case, so any other value and the
     * "false" default leave compression off.
     */
    private boolean useCompression() {
        return Boolean.parseBoolean(
            Config.getProperty("spooler.http-service.use-compression", "false")
        );
    }

}
