/*
 * Talks to an EOMS core over HTTP, building URLs from protocol, host, port and the normalized REST
 * endpoint and sending every request through executeMethod with preemptive basic authentication.
 * scheduleProcess posts the properties as XML and reads the new ID from the reply.
 * terminateProcess sends a DELETE with an optional reason body, and getProcess reads an XML
 * process. getUpdate and joinProcess fetch the process and pass it to every listener as terminated
 * or updated, depending on its status. The setters must run before any request, because the fields
 * start as null.
 */
package de.welreren.spooler.eoms;

import com.lh.spooler.xstream.XStreamFactory;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.thoughtworks.xstream.XStream;

import de.welreren.spooler.eoms.rest.EOMSSessionRestHttpException;
import de.welreren.spooler.eoms.rest.EOMSSessionRestHttpNotFoundException;
import de.welreren.spooler.eoms.rest.EOMSWrapper;
import de.welreren.spooler.eoms.rest.EOMSWrapperConverter;
import de.welreren.spooler.eoms.rest.ProcessConverter;
import de.welreren.spooler.eoms.rest.ProcessPropertiesWrapper;
import de.welreren.spooler.eoms.rest.ProcessPropertiesWrapperConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EOMSSessionRest implements EOMSSession, Serializable {

    public static final String REMOTING_TYPE_REST = "rest";

    /**
     * HttpClient takes this timeout in milliseconds, so 3,600,000 ms is 60 minutes. It bounds only
     * how long establishing a connection may take.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 3600000;
    private static final long serialVersionUID = 0L;
    private static final Logger log = Logger.getLogger("spooler.eoms.session-rest");

    private String protocol;
    private String host;
    private String port;
    private String user;
    private String password;
    private String restEndpoint;

    private final String session;
    private final Set<EOMSSessionListener> listeners;

    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

    /**
     * Two serializers are needed because each maps the element name process to a different class.
     * The wrapper serializer writes request properties, and this one reads eoms and process
     * replies.
     */
    private static final XStream XSTREAM = XStreamFactory.createSerializer();
    private static final XStream XSTREAM_WRAPPER = XStreamFactory.createSerializer();

    static {
        XSTREAM_WRAPPER.registerConverter(new ProcessPropertiesWrapperConverter());
        XSTREAM_WRAPPER.alias("process", ProcessPropertiesWrapper.class);

        XSTREAM.registerConverter(new ProcessConverter());
        XSTREAM.registerConverter(new EOMSWrapperConverter());
        XSTREAM.alias("eoms", EOMSWrapper.class);
        XSTREAM.alias("process", Process.class);
    }

    public EOMSSessionRest() {
        listeners = new HashSet<>();
        // The ID is built locally, without any request, from hashCode, which this class does not
        // override.
        session = "eoms-rest-session@" + hashCode();
    }

    public synchronized void start() {
        log.info("started[" + session + "]");
    }

    public synchronized void stop() {
        log.info("stopped[" + session + "]");
    }

    public String getSessionID() {
        return session;
    }

    /**
     * getUpdate and joinProcess both end here. A 404 surfaces as
     * EOMSSessionRestHttpNotFoundException; on success exactly one of the two listener
     * notifications fires, with this session as the source.
     */
    private void refreshProcess(long aProcessID) throws IOException {
        Process loaded = getProcess(aProcessID);
        if (loaded.getStatus() == ProcessStatus.TERMINATED) {
            fireTerminated(loaded);
        } else {
            fireUpdated(loaded);
        }
    }

    public void getUpdate(long aProcessID) throws IOException {
        refreshProcess(aProcessID);
    }

    public void joinProcess(long aProcessID, String aOldSessionID) throws IOException {
        refreshProcess(aProcessID);
    }

    public long scheduleProcess(Map<String, String> aProperties) throws IOException {

        String url = protocol + "://" + host + ":" + port + "/" + restEndpoint + "/process";
        PostMethod post = new PostMethod(url);
        try {
            ProcessPropertiesWrapper argsWrapper = new ProcessPropertiesWrapper();
            argsWrapper.setProperties(aProperties);

            StringRequestEntity entity = new StringRequestEntity(
                XSTREAM_WRAPPER.toXML(argsWrapper),
                "application/xml",
                "UTF-8");

            post.setRequestEntity(entity);

            // Any status of 400 or above throws before the body is read. This overload carries no
            // process ID, so a 404 here is not reported as not-found.
            throwOnHttpStatusIfRequired(url, executeMethod(post));

            SAXReader reader = new SAXReader();
            // do not resolve external entities from the response
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(
                new InputStreamReader(post.getResponseBodyAsStream(), StandardCharsets.UTF_8));

            // The reply must hold an eoms element with a numeric id child. A missing node gives a
            // NullPointerException and a non-number a NumberFormatException; neither is turned
            // into an IOException.
            return Long.parseLong(document.selectSingleNode("//eoms/id").getText());
        } catch (DocumentException exception) {
            throw new IOException(exception);
        } catch (SAXException exception) {
            throw new IOException(exception);
        } finally {
            // Releases the connection on every path, including after a parse failure.
            post.releaseConnection();
        }
    }

    public void terminateProcess(long aProcessID, String aReason) throws IOException {

        // DELETE on the process URL. With a null reason, no body is sent.
        String url = protocol + "://" + host + ":" + port + "/" + restEndpoint + "/process/" + aProcessID;
        DeleteWithBody delete = new DeleteWithBody(url);
        StringRequestEntity entity;
        try {
            if (aReason != null) {
                Map<String, String> properties = new HashMap<>();
                // The reason travels as the eoms.process.message property, in the same XML wrapper
                // format that scheduleProcess uses.
                properties.put("eoms.process.message", aReason);
                ProcessPropertiesWrapper argsWrapper = new ProcessPropertiesWrapper();
                argsWrapper.setProperties(properties);

                try {
                    entity = new StringRequestEntity(XSTREAM_WRAPPER.toXML(argsWrapper),"application/xml", "UTF-8");
                } catch (UnsupportedEncodingException exception) {
                    // Every Java platform must support UTF-8, so this branch is not expected to
                    // run.
                    throw new IllegalStateException(exception);
                }
                delete.setRequestEntity(entity);
            }

            throwOnHttpStatusIfRequired(aProcessID, url, executeMethod(delete));
        } finally {
            delete.releaseConnection();
        }
    }

    public void terminateProcess(long aProcessID) throws IOException {
        terminateProcess(aProcessID, null);
    }

    /**
     * The reply must be an eoms wrapper whose content is a process; any other content fails the
     * cast with a ClassCastException.
     */
    public Process getProcess(long aProcessID) throws IOException {
        String url = protocol + "://" + host + ":" + port + "/" + restEndpoint + "/process/" + aProcessID;
        GetMethod get = new GetMethod(url);
        try {

            // The status is checked before parsing, so error bodies are never deserialized.
            throwOnHttpStatusIfRequired(aProcessID, url, executeMethod(get));

            BufferedReader reader = new BufferedReader(
                new InputStreamReader(get.getResponseBodyAsStream(), StandardCharsets.UTF_8));
            @SuppressWarnings("resource") EOMSWrapper wrapper = (EOMSWrapper)XSTREAM.fromXML(reader);
            return (Process)wrapper.getContent();
        } finally {
            get.releaseConnection();
        }
    }

    /**
     * Every status below 400, redirects included, counts as success.
     */
    private void throwOnHttpStatusIfRequired(String aUrl, int aHttpStatus) throws EOMSSessionRestHttpException {
        if (aHttpStatus >= 400) {
            throw new EOMSSessionRestHttpException(aUrl, aHttpStatus);
        }
    }

    /**
     * Only 404 maps to the not-found exception, which lets callers tell a missing process apart
     * from other HTTP errors.
     */
    private void throwOnHttpStatusIfRequired(long aProcessID, String aUrl, int aHttpStatus) throws EOMSSessionRestHttpException {
        if (aHttpStatus >= 400) {
            throw aHttpStatus == 404
                ? new EOMSSessionRestHttpNotFoundException(aProcessID, aUrl)
                : new EOMSSessionRestHttpException(aProcessID, aUrl, aHttpStatus);
        }
    }

    /**
     * A new HttpClient is built for each request, so no client state carries over between calls.
     * The credentials are stored in the client state and also sent up front as a Basic
     * Authorization header, so the first request is authenticated without waiting for a 401
     * challenge. Returns the raw HTTP status code.
     */
    private int executeMethod(HttpMethod aMethod) throws IOException {
        HttpClient client = new HttpClient();

        client.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);

        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(user, password);
        client.getState().setCredentials(AuthScope.ANY, credentials);
        aMethod.setRequestHeader("Authorization", BasicScheme.authenticate(credentials, "US-ASCII"));

        return client.executeMethod(aMethod);
    }

    /**
     * Backed by a HashSet, so adding the same listener twice keeps one registration, and
     * notification order follows the set's order.
     */
    public void addListener(EOMSSessionListener aListener) {
        listeners.add(aListener);
    }

    private void fireUpdated(Process aProcess) {
        for (EOMSSessionListener l:listeners) {
            l.onUpdated(this, aProcess);
        }
    }

    private void fireTerminated(Process aProcess) {
        for (EOMSSessionListener l:listeners) {
            l.onTerminated(this, aProcess);
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String aProtocol) {
        protocol = aProtocol;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public void setHost(String aHost) {
        host = aHost;
    }

    public void setPort(String aPort) {
        port = aPort;
    }

    public void setUser(String aUser) {
        user = aUser;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String aPassword) {
        password = aPassword;
    }

    public void setConnectionTimeout(int aConnectionTimeout) {
        connectionTimeout = aConnectionTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setRestEndpoint(String aRestEndpoint) {
        // Strips one leading and one trailing slash: /api/v1/ becomes api/v1, while api// becomes
        // api/. A null argument throws a NullPointerException.
        restEndpoint = aRestEndpoint.replaceAll("/$", "").replaceAll("^/", "");
    }

    public String getRestEndpoint() {
        return restEndpoint;
    }

    /**
     * Sends a DELETE for process ID 0 without a body. Any exception, including an HTTP error
     * status, is logged and swallowed, so the caller sees no failure.
     */
    public void protract() {
        try {
            terminateProcess(0L);
        } catch (Exception e) {
            log.info("protract-failed[" + session + "]: " + e.getMessage());
        }
    }

    /**
     * PostMethod can carry a request entity, and overriding getName makes HttpClient send it with
     * the DELETE verb. This is how terminateProcess attaches a reason body.
     */
    private static class DeleteWithBody extends PostMethod {

        public DeleteWithBody() {
        }

        public DeleteWithBody(String aUri) {
            super(aUri);
        }

        @Override
        public String getName() {
            return "DELETE";
        }
    }
}
