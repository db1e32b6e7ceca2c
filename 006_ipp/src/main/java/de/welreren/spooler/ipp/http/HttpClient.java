package de.welreren.spooler.ipp.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http 1.1 client to send and receive messages
 * <p>
 * strategy : send ONE HTTP-request and wait for the HTTP-response.<br>
 * don't send further request until the previous response was read.
 *
 * 
 */
public class HttpClient {
    /**
     * Sends one request at a time over a socket reused between calls, and never sends the next
     * request before the previous response has been read.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(HttpClient.class);

    protected String userAgent = "HttpClient/2016-04";
    /**
     * Receive timeout in milliseconds, applied as the socket read timeout when a connection is
     * made.
     */
    protected int timeout = 60000;
    protected int connectTimeout = 20000;
    protected HttpConnectionHandling httpConnectionHandling = HttpConnectionHandling.KEEP_ALIVE;

    // state: socket and data-streams reused for all http-calls
    protected Socket socket;
    protected long socketConnectTime;
    protected long requestCounter = 0;
    protected BufferedOutputStream bufferedOutputStream;
    protected BufferedInputStream bufferedInputStream;

    // ---------- properties & configuration ----------

    public int getTimeout() {
        return timeout;
    }

    /**
     * set receive-timeout for socket-connection
     *
     * @param milliseconds
     *            1 - n
     */
    public void setTimeout(int milliseconds) {
        LOGGER.info("setTimeout " + milliseconds);
        this.timeout = milliseconds;

        // The read timeout only takes effect in connect, so an open socket is closed here. The
        // next request then reconnects with the new value.
        if (socket != null && socket.isConnected()) {
            LOGGER.info("close socket-connection due to new timeout");
            try {
                socket.close();
            } catch (IOException ioerror) {
                LOGGER.warn("failed to close socket", ioerror);
            }
        }
    }

    /**
     * set connect-timeout for socket
     *
     * @param milliseconds
     */
    public void setConnectTimeout(int milliseconds) {
        LOGGER.info("setConnectTimeout " + milliseconds);
        this.connectTimeout = milliseconds;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    // ---------- work horse ----------

    /**
     * initialize: initialize socket and streams to server/printer
     *
     * @param uri
     *            information about hostname and port
     * @throws IOException
     */
    protected void connect(URI uri) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("connect " + uri);
        }
        String hostname = uri.getHost();
        if (hostname == null) {
            throw new IOException("invalid hostname in URI " + uri);
        }
        int port = uri.getPort();
        // A URI without an explicit port falls back to 631.
        if (port == -1) {
            port = 631;
        }

        // The socket is assigned before connecting, so a failed attempt leaves a closed socket.
        // connectIfNecessary then retries because isClosed is true.
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(hostname, port), connectTimeout);
            LOGGER.info("+++ connected socket to " + hostname + ":" + port);
            socketConnectTime = System.currentTimeMillis();
            // Per-connection statistics restart with every new socket and are reported when it is
            // closed.
            requestCounter = 0;
        } catch (IOException ioex) {
            LOGGER.error(String.format("failed to connect socket to %s:%d", hostname, port));
            if (socket != null) {
                socket.close();
            }
            throw ioex;
        }

        // set receive-timeout (in milliseconds)
        socket.setSoTimeout(timeout);

        // TCP keep-alive follows the configured Connection header mode.
        socket.setKeepAlive(this.httpConnectionHandling == HttpConnectionHandling.KEEP_ALIVE);

        OutputStream rawOutputStream = socket.getOutputStream();
        bufferedOutputStream = new BufferedOutputStream(rawOutputStream);
        InputStream rawInputStream = socket.getInputStream();
        bufferedInputStream = new BufferedInputStream(rawInputStream);
    }

    /**
     * initialize: initialize socket and IO-streams to printer
     *
     * @param uri
     *            information about hostname and port
     * @throws IOException
     */
    public void connectIfNecessary(URI uri) throws IOException {
        if (socket == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("socket is null >> connect");
            }
            connect(uri);
        } else {
            /*
             * check socket if it's still connected or must be (re-)connected to
             * the printer
             */
            if (socket.isConnected() && LOGGER.isDebugEnabled()) {
                LOGGER.debug("socket is/was connected (at some point)");
            }
            // Only a socket closed locally is detected here. A connection dropped by the peer
            // still looks open, and the failure shows up on the next write or read.
            if (socket.isClosed()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("socket is closed >> connect");
                }
                connect(uri);
            } else {
                if (socket.getKeepAlive() && LOGGER.isDebugEnabled()) {
                    LOGGER.debug("socket keep-alive");
                }
            }
            if (socket.isInputShutdown() && LOGGER.isDebugEnabled()) {
                LOGGER.debug("socket isInputShutdown");
            }
            if (socket.isBound() && LOGGER.isDebugEnabled()) {
                LOGGER.debug("socket is bound");
            }
        }
    }

    /**
     * Close the socket (and it's streams).<br>
     * it will be opened again on demand.
     * 
     * @throws IOException
     */
    public void close() throws IOException {
        LOGGER.info("closing socket and it's streams");

        if (socket == null) {
            LOGGER.info("socket is null, probably has never been connected");
            return;
        }

        if (socket.isClosed()) {
            LOGGER.info("socket is closed, probably was never opened");
            // A socket that is closed and never connected is simply dropped. A closed socket that
            // was connected falls through and gets the statistics log.
            if (!socket.isConnected()) {
                LOGGER.info("socket is/was not connected");
                socket = null;
                return;
            }
        }

        long socketUsedTime = System.currentTimeMillis() - socketConnectTime;
        LOGGER.info(String.format("--- closed socket has been used %.3f seconds for %d http-requests", socketUsedTime
                / 1000.0, requestCounter));

        socket.close();
        // Setting the socket to null makes the next connectIfNecessary open a fresh connection.
        socket = null;
        LOGGER.info("socket closed");

        if (bufferedOutputStream != null) {
            bufferedOutputStream.close();
        }
        if (bufferedInputStream != null) {
            bufferedInputStream.close();
        }
    }

    /**
     * A failed request leaves the connection in an unknown state, so it is closed and not reused.
     * The buffered part of an unsent body makes the close fail too; that failure is added to the
     * request's.
     */
    private void closeAfterFailedRequest(IOException ioex) {
        try {
            close();
        } catch (IOException closeFailure) {
            ioex.addSuppressed(closeFailure);
        }
    }

    /**
     * add standard-header-fields for POST-requests
     * 
     * @param httpRequest
     * @param contentSize
     * @param contentType
     */
    public void addDefaultPostHeaderValues(HttpMessage httpRequest, long contentSize, String contentType) {
        // Content-Length is set from the size given, so it has to equal the number of body bytes
        // actually written.
        httpRequest.setContentType(contentType);
        httpRequest.setContentLength(contentSize);
        httpRequest.putHeader("User-Agent", userAgent);
        if (httpConnectionHandling != null) {
            httpRequest.putHeader("Connection", httpConnectionHandling.toString());
        }
    }

    /**
     * work horse: build a POST request with 'HttpMessage' and send it to the
     * server
     * 
     * @param httpUri
     * @param contentType
     * @param content
     * @return the http-response (header and content as byte[])
     * @throws IOException
     */
    public HttpResponse post(URI httpUri, String contentType, byte[] content) throws IOException {
        if (content == null) {
            LOGGER.info("trying to post null-content");
        }
        // Null content is sent as an empty body with Content-Length 0.
        final int contentSize = (content == null) ? 0 : content.length;
        LOGGER.info(String.format("post prepared content (%s, %d bytes) to %s", contentType, contentSize, httpUri));

        LOGGER.info(String.format("content-type: %s, content-length: %d", contentType, contentSize));

        // build the request
        HttpRequest httpRequest = new HttpRequest("POST", httpUri);
        addDefaultPostHeaderValues(httpRequest, contentSize, contentType);
        httpRequest.setContent(content);

        // hint: httpRequest.getHeader() contains the value client "want"
        // server "needs not to accept"
        String connectionString = httpRequest.getHeader("Connection");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(">>> client says: %s connection", connectionString));
        }

        // open a socket if not already done
        connectIfNecessary(httpUri);
        // The counter is only increased after a successful connect, so it counts requests on the
        // current socket.
        requestCounter++;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("request #" + requestCounter);
        }
        try {
            // write and flush request to the server
            httpRequest.write(bufferedOutputStream);
            // The flush is needed because the request sits in the buffer otherwise, and reading the
            // response would block until the timeout.
            bufferedOutputStream.flush();

            // read server http-response
            return readAndCheckHttpResponse(bufferedInputStream);
        } catch (IOException ioex) {
            closeAfterFailedRequest(ioex);
            throw ioex;
        }
    }

    /**
     * Streams the body instead of buffering it. The header claims contentSize bytes before any are
     * copied.
     */
    public HttpResponse post(URI httpUri, String contentType, long contentSize, InputStream is) throws Exception {
        LOGGER.info("post streamed content to " + httpUri);
        LOGGER.info(String.format("content-type: %s, content-length: %d", contentType, contentSize));
        LOGGER.info("contentstream-class: " + is.getClass().getName());

        long t0 = System.currentTimeMillis();

        // build the request with no content
        HttpRequest httpRequest = new HttpRequest("POST", httpUri);
        addDefaultPostHeaderValues(httpRequest, contentSize, contentType);
        // hint: httpRequest.getHeader() contains the value client "want"
        // server "needs not to accept"
        String connectionString = httpRequest.getHeader("Connection");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(">>> client says: %s connection", connectionString));
        }

        // open a socket if not already done
        connectIfNecessary(httpUri);

        requestCounter++;
        LOGGER.debug("request #" + requestCounter);

        // write request header to the server
        httpRequest.write(bufferedOutputStream);
        // write content to the server
        int copiedContentSize = copy(is, bufferedOutputStream, contentSize);
        // If the stream ends early the server is still waiting for the rest of the body, so the
        // call fails instead of reading a response.
        if (copiedContentSize != contentSize) {
            LOGGER.error(String.format("could only copy %d bytes from a total of %d", copiedContentSize, contentSize));
            long diff = contentSize - copiedContentSize;
            IOException ioex = new IOException(String.format("failed to send all data-bytes: %d bytes not sent", diff));
            closeAfterFailedRequest(ioex);
            throw ioex;
        }

        // flush request to the server
        bufferedOutputStream.flush();

        // accumulate the total elapsed time
        long t1 = System.currentTimeMillis();
        LOGGER.info(seconds("time to write request", t1 - t0));

        // read server http-response
        HttpResponse httpResponse = readAndCheckHttpResponse(bufferedInputStream);

        // accumulate the total elapsed time
        long t2 = System.currentTimeMillis();
        LOGGER.info(seconds("time to read response", t2 - t1));

        return httpResponse;
    }

    public HttpResponse get(URI httpUri) throws Exception {
        LOGGER.info("get " + httpUri);
        long t0 = System.currentTimeMillis();

        // build the request
        HttpRequest httpRequest = new HttpRequest("GET", httpUri);
        // A GET carries no Content-Type or Content-Length, only the agent and the connection mode.
        httpRequest.putHeader("User-Agent", userAgent);
        if (httpConnectionHandling != null) {
            httpRequest.putHeader("Connection", httpConnectionHandling.toString());
        }
        // hint: httpRequest.getHeader() contains the value client "want"
        // server "needs not to accept"
        String connectionString = httpRequest.getHeader("Connection");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(">>> client says: %s connection", connectionString));
        }

        // open a socket if not already done
        connectIfNecessary(httpUri);

        requestCounter++;
        LOGGER.debug("http-request #" + requestCounter);

        // write request to the server
        httpRequest.write(bufferedOutputStream);
        // flush request to the server
        bufferedOutputStream.flush();

        // accumulate the total elapsed time
        long t1 = System.currentTimeMillis();
        LOGGER.info(seconds("time to write http-request", t1 - t0));

        // read server http-response
        HttpResponse httpResponse = readAndCheckHttpResponse(bufferedInputStream);

        // accumulate the total elapsed time
        long t2 = System.currentTimeMillis();
        LOGGER.info(seconds("time to read http-response", t2 - t1));

        return httpResponse;
    }

    protected String seconds(String tag, long dt) {
        return String.format("%s: %.3f s", tag, dt / 1000.0);
    }

    protected HttpResponse readAndCheckHttpResponse(InputStream inputStream) throws IOException {
        // read the http-response from the server
        HttpResponse httpResponse = new HttpResponse();
        // Reads the whole response from the shared stream, so the stream is positioned for the
        // next request afterwards.
        httpResponse.parse(inputStream);

        // output some information
        String server = httpResponse.getServer();
        if (server != null) {
            LOGGER.info("remote http server is: " + server);
        }
        String contentType = httpResponse.getContentType();
        if (contentType != null) {
            LOGGER.info("Content-Type: " + contentType);
        } else {
            LOGGER.info("no content-type found");
        }
        Integer contentLength = httpResponse.getContentLength();
        if (contentLength != null) {
            LOGGER.info("Content-Length: " + contentLength);
            // A declared length must match the bytes actually received, for example 120 declared
            // against 118 read fails. This check assumes the content is non-null whenever a length
            // header is present.
            if (contentLength != httpResponse.content.length) {
                throw new IOException("content-length mismatch");
            }
        }
        if (httpResponse.content == null) {
            LOGGER.info("content is null");
        } else {
            LOGGER.info(String.format("content contains %d bytes", httpResponse.content.length));
        }

        // error handling / logging only
        if (httpResponse.statusIsNotOk()) {
            LOGGER.error(String.format("server responded with http status: %s", httpResponse.getStatusMessage()));
            for (String key : httpResponse.headerMap.keySet()) {
                LOGGER.error(String.format("  %s: %s", key, httpResponse.headerMap.get(key)));
            }
            LOGGER.error("content-type: " + contentType);

            // Only a text body is logged as a string, using the platform charset.
            if (contentType != null && contentType.startsWith("text")) {
                LOGGER.error(new String(httpResponse.content));
            }
        }

        String connectionString = httpResponse.getHeader("Connection");
        if (connectionString == null) {
            LOGGER
                    .info("http response header does not contain header 'Connection': assuming 'keep-alive'");
            // A response without a Connection header is treated as keep-alive, which is the
            // HTTP/1.1 default.
            connectionString = "keep-alive";
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("<<< server says: %s connection", connectionString));
        }

        // we can't change the connection from outside --- but we can tell the
        // client if server and client connection-handling are in sync.
        connectionString = connectionString.toLowerCase();
        // A mismatch is only reported. The client's own mode is not changed.
        if (!httpConnectionHandling.value.equals(connectionString) && httpResponse.statusIsOk()) {
            LOGGER.info(String.format("client says 'Connection: %s' but server responds with 'Connection: %s'",
                    this.httpConnectionHandling, connectionString));
        }

        // When the server announces close, the socket is dropped so the next request reconnects.
        if ("close".equals(connectionString)) {
            LOGGER.warn("closing connection/socket as requested by server");
            close();
        }

        return httpResponse;
    }

    protected int copy(InputStream is, OutputStream out, long inputStreamSize) throws Exception {
        int bufferSize = 8 * 1024;

        LOGGER.info("copying inputstream to outputstream, buffersize = " + bufferSize);
        byte[] buffer = new byte[bufferSize];
        int size;
        int iterations = 0;
        // This is an int, so the count overflows for bodies of 2 GiB or more and then never
        // matches a long contentSize.
        int bytesCopied = 0;
        long lastTime = 0;

        while (true) {
            // Interruption is checked before each read, so a cancelled upload stops within one
            // buffer.
            checkIfCopyMethodShouldStop();

            size = is.read(buffer);
            if (size == -1) {
                break;
            }
            out.write(buffer, 0, size);

            bytesCopied += size;
            iterations++;

            if (LOGGER.isInfoEnabled()) {
                long now = System.currentTimeMillis();
                // Progress is logged at most once every 10 seconds. The first chunk always logs
                // because lastTime starts at 0.
                if (now - lastTime > 10 * 1000) {
                    LOGGER.info(String.format("copied %d bytes", bytesCopied));
                    lastTime = now;
                }
            }
        }
        LOGGER.info(String.format("copied %d bytes in %d iterations", bytesCopied, iterations));

        return bytesCopied;
    }

    /**
     * closes the socket and throws an InterruptedException if the thread has
     * been interrupted
     * 
     * @throws Exception
     */
    protected void checkIfCopyMethodShouldStop() throws Exception {
        // Thread.interrupted clears the flag, so the InterruptedException thrown below carries the
        // interruption on.
        if (Thread.interrupted()) {
            LOGGER.warn("copying stream interrupted -> close socket");
            // The socket is closed because a partly sent body leaves the connection in an unusable
            // state.
            close();

            throw new InterruptedException("copying stream interrupted");
        }
    }

}
