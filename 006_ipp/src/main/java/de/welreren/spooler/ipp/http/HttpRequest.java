package de.welreren.spooler.ipp.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Build and write an http request. Request content (some binary data) is
 * handled plainly and is not interpreted in any consequential way.
 */
public class HttpRequest extends HttpMessage {

    /**
     * Headers are sent in the iteration order of headerMap.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(HttpRequest.class);

    protected String method = null; // GET/POST/PUT/DELETE

    protected String path = null; // /path/to/resource

    /**
     * create an empty request with the Host header preset.
     * 
     * @param method
     *            the http method
     * @param uri
     *            the URI
     */
    public HttpRequest(String method, URI uri) {
        this.method = method;

        // The Request-URI is a Uniform Resource Identifier
        // and identifies the resource upon which to apply the
        // request.
        path = uri.getRawPath();
        if (path.length() == 0) {
            path = "/";
        }
        String query = uri.getRawQuery();
        if (query != null) {
            path = path + "?" + query;
        }

        LOGGER.debug(method + " " + path);

        // write() refuses to run without Host. Only the host name is stored here, not the port.
        putHeader("Host", uri.getHost());
    }

    /**
     * Request and header lines use the JVM default charset, so any non-ASCII text in them depends
     * on platform settings.
     */
    protected byte[] stringToBytes(String string) {
        // platform default charset
        return string.getBytes(Charset.defaultCharset());
    }

    protected void writeLine(OutputStream outputStream) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(">> ");
        }
        outputStream.write(CRLF);
    }

    protected void writeLine(OutputStream outputStream, String line)
            throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(">> " + line);
        }
        outputStream.write(stringToBytes(line));
        outputStream.write(CRLF);
    }

    protected void writeLine(OutputStream outputStream, String format,
            Object... values) throws IOException {
        String line = String.format(format, values);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(">> " + line);
        }
        outputStream.write(stringToBytes(line));
        outputStream.write(CRLF);
    }

    /**
     * write the request using the given OutputStream
     * 
     * @param outputStream
     * @throws IOException
     */
    public void write(OutputStream outputStream) throws IOException {
        validateHeaderExists("Host");

        LOGGER.debug("write http header");

        // write Request-Line
        writeLine(outputStream, "%s %s %s", method, path, "HTTP/1.1");
        LOGGER.info(String.format("%s %s %s", method, path, "HTTP/1.1"));

        // write all other header lines
        for (String key : headerMap.keySet()) {
            // One line per map entry, as "name: value".
            writeLine(outputStream, "%s: %s", key, headerMap.get(key));
            LOGGER.info("   " + key + ": " + headerMap.get(key));
        }

        // write an empty line
        writeLine(outputStream);

        // write the content (data) (if any)
        if (content != null) {
            // Only POST may carry content. By the time this check fails, the request line, headers
            // and empty line have already been written to the stream.
            if (!("POST".equals(method))) {
                throw new IOException(String.format("http method '%s' does not "
                        + "support sending content", method));
            }
            // only for 'POST'
            validateHeaderExists("Content-Length");
            validateHeaderExists("Content-Type");
            // The declared length must match the bytes exactly. A header of 10 with 12 content
            // bytes throws before any content is written.
            if (getContentLength() != content.length) {
                throw new IOException(String.format(
                        "%d data bytes found where %d bytes expected",
                        content.length, getContentLength()));
            }

            LOGGER.info(String.format("write %d content bytes", content.length));
            outputStream.write(content);
        }

        // Flush so the whole request leaves any buffering stream before the caller reads the
        // response.
        outputStream.flush();

    }

}
