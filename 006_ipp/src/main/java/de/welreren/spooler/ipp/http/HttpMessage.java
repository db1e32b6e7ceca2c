/*
 * Holds the header fields and optional body shared by HTTP requests and responses. Typed accessors
 * for Content-Length and Content-Type sit on top of a plain string map. Subclasses use the
 * protected constants for line endings, protocol version and the OK status. toString dumps every
 * header in the map's iteration order, which is not fixed.
 */
package de.welreren.spooler.ipp.http;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http message
 * <p>
 * both, the client-side request (=request) and the server reply
 * (=HttpResponse)<br>
 * are modeled in this class.
 *
 */
public class HttpMessage {
    private static Logger LOGGER = LoggerFactory.getLogger(HttpMessage.class);

    protected static final String WRITE_PREFIX = ">> ";
    protected static final String READ_PREFIX = "<< ";
    /**
     * Terminates each header line and the empty line that ends the header block.
     */
    protected static final byte[] CRLF = new byte[] { 0x0D, 0x0A }; // = \r\n

    protected static final String protocol = "HTTP/1.1";
    protected static final int HTTP_OK = 200;

    /**
     * Keys are compared exactly, so "content-length" and "Content-Length" are separate entries.
     */
    protected Map<String, String> headerMap = new HashMap<>();
    /**
     * Null means the message carries no body.
     */
    protected byte[] content = null;

    protected void putHeader(String key, String value) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("putHeader %s: %s", key, value));
        }
        headerMap.put(key, value);
    }

    protected String getHeader(String key) {
        String value = headerMap.get(key);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("getHeader: %s = %s", key, value));
        }
        return value;
    }

    public void setContentLength(Long length) {
        putHeader("Content-Length", length.toString());
    }

    public Integer getContentLength() {
        String s = getHeader("Content-Length");
        // parseInt throws NumberFormatException for non-numeric text or values beyond int range,
        // such as "3000000000".
        return s == null ? null : Integer.valueOf(Integer.parseInt(s));
    }

    public void setContentType(String contentType) {
        putHeader("Content-Type", contentType);
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    protected void validateHeaderExists(String headerName) {
        // must exist and must not be empty
        String value = headerMap.get(headerName);
        // An empty string counts as missing, just like an absent header.
        if (value == null || value.length() == 0) {
            throw new IllegalStateException("missing http header " + headerName);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HttpHeader\n");
        for (String key : headerMap.keySet()) {
            sb.append(String.format("%s: %s\n", key, headerMap.get(key)));
        }
        return sb.toString();
    }

}
