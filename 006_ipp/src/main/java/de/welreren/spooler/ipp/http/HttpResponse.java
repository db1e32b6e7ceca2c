/*
 * Reads an HTTP response from a stream byte by byte. parse() reads the status line, then header
 * lines up to the first empty line, storing them with putHeader in the inherited headerMap, then
 * reads the body into content, either as chunks or as exactly Content-Length bytes. read, readLine
 * and readCRLF require CRLF line endings and turn end-of-stream into an IOException, while
 * readBytes loops until the requested byte count has arrived. The status and transfer-encoding
 * accessors reflect the parsed message only after parse() has run; until then statusCode is 0.
 */
package de.welreren.spooler.ipp.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read and interpret an http response. Response content (some binary data)
 * is handled plainly and is not interpreted in any consequential way.
 */
public class HttpResponse extends HttpMessage {

    private static Logger LOGGER = LoggerFactory.getLogger(HttpResponse.class);

    private static final int READ_BUFFER_SIZE = 8192;

    protected int statusCode;

    protected String statusMessage;

    protected String statusLine;

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Only exactly 200 counts as OK, so another 2xx code such as 204 yields false.
     */
    public boolean statusIsOk() {
        if (statusCode == 200) {
            return true;
        }
        return false;
    }

    public boolean statusIsNotOk() {
        return (!statusIsOk());
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * statusMessage still starts with the code, so the line "HTTP/1.1 200 OK" gives "(200) 200
     * OK".
     */
    public String getStatus() {
        return String.format("(%d) %s", statusCode, statusMessage);
    }

    public String getServer() {
        return getHeader("Server");
    }

    @Override
    public String toString() {
        return getStatus() + " " + headerMap.keySet().size() + " headers";
    }

    public void setTransferEncoding(HttpTransferEncoding encoding) {
        // Stores the lowercase enum name, for example CHUNKED becomes "chunked", which
        // getTransferEncoding maps back by upper-casing.
        putHeader("Transfer-Encoding", encoding.name().toLowerCase());
    }

    public HttpTransferEncoding getTransferEncoding() {
        String encoding = getHeader("Transfer-Encoding");
        // Returns null when the header is absent; valueOf throws IllegalArgumentException for any
        // value that is not exactly an enum name, such as "gzip".
        return (encoding == null ? null : HttpTransferEncoding.valueOf(encoding
                .toUpperCase()));
    }

    public boolean transferEncodingIsChunked() {
        if (HttpTransferEncoding.CHUNKED == getTransferEncoding()) {
            return true;
        }
        return false;
    }

    /**
     * note: The end-of-stream is signalled by an Exception
     * 
     * @param inputStream
     * @return the byte read
     * @throws IOException
     */
    private int read(InputStream inputStream) throws IOException {
        // A negative result (-1, end-of-stream) becomes an IOException, so callers only ever
        // receive byte values 0 to 255.
        int c = inputStream.read();
        if (c < 0) {
            throw new IOException(
                    "reached end-of-stream before end-of-line was found");
        }
        return c;
    }

    /**
     * Consumes exactly two bytes; used after each chunk's data and after the zero-size chunk line.
     */
    private void readCRLF(InputStream inputStream) throws IOException {
        int c = read(inputStream);
        if (c != HttpMessage.CRLF[0]) {
            throw new IOException(String.format(
                    "[HTTPSPEC] expected 'CR', found 0x%02X", c));
        }
        c = read(inputStream);
        if (c != HttpMessage.CRLF[1]) {
            throw new IOException(String.format(
                    "[HTTPSPEC] expected 'LF', found 0x%02X", c));
        }
    }

    /**
     * Collects bytes until a CR, which must be followed by LF; a lone LF is kept in the line. The
     * terminator is not returned, and the bytes are decoded as US-ASCII.
     */
    private String readLine(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while (true) {
            int c = read(inputStream);
            if (c == HttpMessage.CRLF[0]) {
                c = read(inputStream);
                if (c != HttpMessage.CRLF[1]) {
                    throw new IOException("server does not "
                            + "send http-spec-defined newlines");
                }
                String line = new String(buffer.toByteArray(), "us-ascii");
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("<< " + line);
                }
                return line;
            }
            buffer.write(c);
        }
    }

    /**
     * Parse an http response message using an input stream.
     * 
     * @param inputStream
     *            the InputStream to read the response from
     * @throws IOException
     */
    public void parse(InputStream inputStream) throws IOException {

        LOGGER.info("read http status line");

        // store the status line
        statusLine = readLine(inputStream);
        LOGGER.info("server response: " + statusLine);
        // The protocol is the text before the first space; a status line without any space makes
        // substring throw.
        int spaceIndex = statusLine.indexOf(" ");
        String protocol = statusLine.substring(0, spaceIndex);
        if (!"HTTP/1.1".equals(protocol)) {
            LOGGER.warn("server did not respond with HTTP/1.1: "
                    + protocol);
        }

        statusMessage = statusLine.substring(spaceIndex + 1);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("status message: " + statusMessage);
        }

        // The code is the text up to the next space, for example "200 OK" gives "200", so a reason
        // phrase must follow the code.
        String statusCodeString = statusMessage.substring(0, statusMessage
                .indexOf(" "));
        statusCode = Integer.parseInt(statusCodeString);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("status code: " + statusCode);
        }

        LOGGER.info("read http header lines");

        // Used only for the final log message; it stays null when the body is neither chunked nor
        // has a Content-Length.
        Integer contentLength = null;
        while (true) {
            String headerLine = readLine(inputStream);
            if (headerLine.length() == 0) {
                // empty line -> header is finished
                if (LOGGER.isInfoEnabled()) {
                    for (String key : headerMap.keySet()) {
                        LOGGER.info(String.format("   %s: %s", key, headerMap
                                .get(key)));
                    }
                }
                break;
            }

            // Splits at the first colon, so a value holding colons such as a time "12:00:00" stays
            // whole; only the value is trimmed, and a line without a colon makes substring throw.
            int colonIndex = headerLine.indexOf(":");
            String headerName = headerLine.substring(0, colonIndex);
            String headerValue = headerLine.substring(colonIndex + 1).trim();
            putHeader(headerName, headerValue);
        }

        LOGGER.info("read http response content");

        HttpTransferEncoding transferEncoding = getTransferEncoding();
        if (transferEncoding != null) {
            LOGGER.info("Transfer-Encoding: " + transferEncoding);
        }

        // Chunked bodies are concatenated into one array, and contentLength accumulates their
        // sizes.
        if (transferEncodingIsChunked()) {
            // read-loop for chunks: ...
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            contentLength = 0;
            while (true) {
                // ... length "CRLF" ...
                String chunkLengthHex = readLine(inputStream);
                // The size line is hexadecimal, for example "1a" gives 26 bytes.
                int chunkLength = Integer.parseInt(chunkLengthHex, 16);
                LOGGER.info(String.format("length of chunk: 0x%s = %d",
                        chunkLengthHex, chunkLength));
                // A zero size marks the last chunk and ends the loop.
                if (chunkLength <= 0) {
                    break; // ... break at '0 CRLF'
                }
                // ... chunk-data "CRLF" ...
                byte[] chunk = readBytes(inputStream, chunkLength);
                if (chunk.length != chunkLength) {
                    throw new IOException("chunk-length-mismatch");
                }
                contentLength += chunkLength;
                byteArrayOutputStream.write(chunk);
                readCRLF(inputStream);
            }
            // Expects the empty line directly after the zero-size line.
            readCRLF(inputStream);
            // all chunks have been read
            // shift all content-chunks to a byte[]
            content = byteArrayOutputStream.toByteArray();
        } else {
            // Without Content-Length the body is not read and content keeps its previous value.
            contentLength = getContentLength();
            if (contentLength == null) {
                LOGGER.warn("[HTTPSPEC] missing content-length in header or "
                        + "chunked transfer-encoding");
            } else {
                // read exactly content-length bytes
                content = readBytes(inputStream, contentLength);
                if (content.length != contentLength) {
                    throw new IOException("content-length-mismatch");
                }
            }
        }
        // Logs "null" when no length was known.
        LOGGER.info(String.format("content contains %d bytes in total",
                contentLength));
    }

    /**
     * Reads exactly length bytes in slices of at most 8192; for 20000 bytes and a stream that
     * fills every request, the reads are 8192, 8192 and 3616. A length of 0 returns an empty array
     * without reading, and a negative length throws.
     */
    protected byte[] readBytes(InputStream inputStream, int length)
            throws IOException {
        if (length < 0) {
            throw new IOException(String.format(
                    "invalid content length %d", length));
        }
        // the buffer grows with the data actually received
        int bufferSize = Math.min(length, READ_BUFFER_SIZE);
        ByteArrayOutputStream output = new ByteArrayOutputStream(bufferSize);
        byte[] buffer = new byte[bufferSize];

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("read %d bytes from stream", length));
        }

        int total = 0;
        while (total < length) {
            int len = inputStream.read(buffer, 0,
                    Math.min(buffer.length, length - total));
            // Each request asks for at least one byte because total < length, so a result of 0 or
            // -1 means the stream ended before the body was complete.
            if (len <= 0) {
                throw new IOException("end-of-stream unexpected, "
                        + "content incomplete");
            }
            output.write(buffer, 0, len);
            total += len;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s[%d Bytes]", "<< ", total));
        }
        // Each read is capped at the remaining count, so after the loop total equals length.
        if (total != length) {
            LOGGER.error("totol != length");
        }

        return output.toByteArray();
    }

}
