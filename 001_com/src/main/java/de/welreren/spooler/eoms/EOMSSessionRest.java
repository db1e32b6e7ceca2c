/*
 * Implements an EOMS session over HTTP against the invoker's REST interface. Processes are
 * scheduled with POST, read with GET and terminated with a DELETE that may carry a body, all under
 * <endpoint>/process. Each request goes through executeMethod, which attaches basic credentials,
 * and its connection is released in a finally block. Request bodies are property maps serialized
 * by XSTREAM_WRAPPER, and process reads are parsed by XSTREAM under a type allow list. getUpdate
 * and joinProcess reload a process and pass it to the registered listeners; start and stop only
 * log.
 */
package de.welreren.spooler.eoms;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.UnknownProcessException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import de.welreren.spooler.eoms.rest.EOMSWrapper;
import de.welreren.spooler.eoms.rest.EOMSWrapperConverter;
import de.welreren.spooler.eoms.rest.ProcessConverter;
import de.welreren.spooler.eoms.rest.ProcessPropertiesWrapper;
import de.welreren.spooler.eoms.rest.ProcessPropertiesWrapperConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 *         EOMS session that talks to the invoker over its REST interface
 */
public class EOMSSessionRest implements EOMSSession, Serializable {

	private static final long serialVersionUID = 0;

	private static int DEFAULT_CONNECTION_TIMEOUT = 3600000; // 1 hour

	private static final Logger log = Logger.getLogger("spooler.eoms.session-rest");

	public static String REST_KEY = "rest";

	/**
	 * Fixed at construction and used both as the session ID and in every log line of this session.
	 */
	private String session;

	private Set<EOMSSessionListener> listeners;

	private String protocol, host, port, user, password, jmsHost, jmsPort, restEndpoint;

	/**
	 * Milliseconds given to each new HttpClient's connection manager as its connect timeout.
	 */
	private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

	/**
	 * XSTREAM_WRAPPER only writes request bodies; XSTREAM only reads responses and is the one with
	 * a type allow list.
	 */
	private static final XStream XSTREAM = new XStream(), XSTREAM_WRAPPER = new XStream();

	static {
		XSTREAM_WRAPPER.registerConverter(new ProcessPropertiesWrapperConverter());
		XSTREAM_WRAPPER.alias("process", ProcessPropertiesWrapper.class);

		XSTREAM.registerConverter(new ProcessConverter());
		XSTREAM.registerConverter(new EOMSWrapperConverter());
		XSTREAM.alias("eoms", EOMSWrapper.class);
		XSTREAM.alias("process", Process.class);

		// NONE clears every permission first, so only null, primitives and the types allowed below
		// can be built; any other type in a response makes fromXML throw.
		XSTREAM.addPermission(NoTypePermission.NONE);
		XSTREAM.addPermission(NullPermission.NULL);
		XSTREAM.addPermission(PrimitiveTypePermission.PRIMITIVES);
		XSTREAM.allowTypes(new Class[] { String.class, Date.class, EOMSWrapper.class, Process.class });
		XSTREAM.allowTypeHierarchy(Collection.class);
		XSTREAM.allowTypeHierarchy(Map.class);
		XSTREAM.allowTypesByWildcard(new String[] { "de.welreren.spooler.eoms.rest.**", "com.welreren.oms.invoker.service.process.**" });
	}

	public EOMSSessionRest() {
		listeners = new HashSet<EOMSSessionListener>();
		session = "eoms-rest-session@" + this.hashCode();
	}

	public synchronized void start() throws Exception {
		log.info("started[" + session + "]");
	}

	public synchronized void stop() {
		log.info("stopped[" + session + "]");
	}

	@Override
	public String getSessionID() {
		return session;
	}

	/**
	 * reloads the given process from OMS and notifies the listeners
	 * 
	 * @param aProcessID
	 * @throws Exception
	 */
	private void refreshProcess(long aProcessID) throws Exception {
		try {
			// A null result becomes UnknownProcessException; HTTP errors from getProcess already
			// arrive as plain exceptions.
			Process loaded = getProcess(aProcessID);

			if (loaded == null)
				throw new UnknownProcessException(aProcessID);

			// Only TERMINATED goes to onTerminated; every other status goes to onUpdated.
			switch(loaded.getStatus()) {			
				case TERMINATED:
					fireTerminated(loaded);
					break;
				default:
					fireUpdated(loaded);
					break;
			}
		}
		catch(Exception e) {
			throw e;
		}
	}

	@Override
	public void getUpdate(long aProcessID) throws Exception {
		refreshProcess(aProcessID);
	}

	@Override
	public void joinProcess(long aProcessID, String aOldSessionID) throws Exception {
		// The old session ID is ignored, so this behaves exactly like getUpdate.
		refreshProcess(aProcessID);
	}

	@Override
	public void joinSession(String aOldSessionID) throws Exception {
		// ignore
	}

	@Override
	public long scheduleProcess(Map aProperties) throws Exception {
		// POST <endpoint>/process
		String url = protocol + "://" + host + ":" + port + "/" + restEndpoint + "/process";
		
		PostMethod post = new PostMethod(url); 
		
		try {

			//convert map to xml
			ProcessPropertiesWrapper argsWrapper = new ProcessPropertiesWrapper();
			argsWrapper.setProperties(aProperties);

			// The wrapper makes XStream write the map under a process root element through
			// ProcessPropertiesWrapperConverter; the body is sent as UTF-8 application/xml.
			StringRequestEntity entity = new StringRequestEntity(XSTREAM_WRAPPER.toXML(argsWrapper), "application/xml", "UTF-8");
			post.setRequestEntity(entity);

			// http connect
			int status = executeMethod(post);
					
			// Any status below 400 counts as success and its body is parsed.
			if (status >= 400)
				throw new Exception("Scheduling process failed, url=\"" + url + "\", response=(" + status + ") " + HttpStatus.getStatusText(status));

			SAXReader reader = new SAXReader();
			// no external entities or DTDs from the response
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
			// The body is decoded as UTF-8 whatever charset the response declares.
			Document document = reader.read(new InputStreamReader(post.getResponseBodyAsStream(), "UTF-8"));
			
			// The ID is the text of the first id under an eoms element; if no such node exists,
			// selectSingleNode returns null and a NullPointerException follows, and non-numeric
			// text throws NumberFormatException.
			return Long.parseLong(document.selectSingleNode("//eoms/id").getText());

		}
		catch(Exception e) {
			throw e;
		}
		finally {
			try {
				// Releasing in finally returns the connection on every path; errors here are
				// swallowed so they cannot replace the exception from the request.
				post.releaseConnection();
			}
			catch(Throwable e) {
				// ignore
			}
		}
	}

	@Override
	public void terminateProcess(long aProcessID, String aReason) throws Exception {
		// DELETE <endpoint>/process/{id}
		String url = protocol + "://" + host + ":" + port + "/" + restEndpoint + "/process/" + String.valueOf(aProcessID);
		
		// The reason travels as a request body, which the client's plain DeleteMethod cannot
		// carry; DeleteWithBody allows it.
		DeleteWithBody delete = new DeleteWithBody(url); 
		
		try {

			// convert map to xml
			if(aReason != null)
			{
				// With a reason, the body is a one-entry map under eoms.process.message; without
				// one, the DELETE goes out with no entity.
				Map<String, String> properties = new HashMap<String, String>();
				properties.put("eoms.process.message", aReason);

				ProcessPropertiesWrapper argsWrapper = new ProcessPropertiesWrapper();
				argsWrapper.setProperties(properties);

				StringRequestEntity entity = new StringRequestEntity(XSTREAM_WRAPPER.toXML(argsWrapper), "application/xml", "UTF-8");
				delete.setRequestEntity(entity);
			}

			// http connect
			int status = executeMethod(delete);
					
			if (status >= 400)
				throw new Exception("Unregistering process[" + aProcessID + "] failed, url=\"" + url + "\", response=(" + status + ") " + HttpStatus.getStatusText(status));

		}
		catch(Exception e) {
			throw e;
		}
		finally {
			try {
				delete.releaseConnection();
			}
			catch(Throwable e) {
				// ignore
			}
		}
		
	}
	
	@Override
	public void terminateProcess(long aProcessID) throws Exception {
		// A null reason means no body is sent.
		terminateProcess(aProcessID, null);
	}

	@Override
	public Process getProcess(long aProcessID) throws Exception {
		// GET <endpoint>/process/{id}
		String url = protocol + "://" + host + ":" + port + "/" + restEndpoint + "/process/" + String.valueOf(aProcessID);
		
		GetMethod get = new GetMethod(url);
		
		try {
			// http connect
			int status = executeMethod(get);
					
			if (status >= 400)
				throw new Exception("Getting info about process[" + aProcessID + "] failed, url=\"" + url + "\", response=(" + status + ") " + HttpStatus.getStatusText(status));

			BufferedReader reader = new BufferedReader(new InputStreamReader(get.getResponseBodyAsStream(), "UTF-8"));
			
			// The eoms root maps to EOMSWrapper; its content must be a Process or the cast below
			// throws ClassCastException.
			EOMSWrapper wrapper = (EOMSWrapper) XSTREAM.fromXML(reader);
			
			return (Process) wrapper.getContent();
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			try {
				get.releaseConnection();
			}
			catch(Throwable e) {
				// ignore
			}
		}
	}

	/**
	 * executes the given http method with basic authentication
	 * 
	 * @param aMethod
	 * @return the http status code
	 * @throws HttpException
	 * @throws IOException
	 */
	private int executeMethod(HttpMethod aMethod) throws HttpException, IOException
	{
		// A new client on each call means no connections are pooled across requests, and the
		// timeout applies to each fresh connection manager.
		HttpClient client = new HttpClient();

		// set timeout
		client.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);

		// basic auth
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(user, password);

		client.getState().setCredentials(AuthScope.ANY, credentials);

		// Besides the stored credentials, the header is set directly so basic auth goes out with
		// the first request rather than after a 401 challenge.
		aMethod.setRequestHeader("Authorization", BasicScheme.authenticate(credentials, "US-ASCII"));

		return client.executeMethod(aMethod);
	}
	
	@Override
	public void addListener(EOMSSessionListener aListener) {
		// A HashSet keeps one entry for equal listeners, and notification order is unspecified.
		listeners.add(aListener);
	}

	/**
	 * notify listeners about 'New Data'
	 * 
	 * @param aProcess
	 * 
	 */
	private void fireUpdated(Process aProcess) {
		for (EOMSSessionListener listener : listeners)
			listener.onUpdated(this, aProcess);
	}

	/**
	 * notify listeners about a terminated process
	 * 
	 * @param aProcess the terminated process
	 */
	private void fireTerminated(Process aProcess) {
		for (EOMSSessionListener listener : listeners)
			listener.onTerminated(this, aProcess);
	}

	@Override
	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String aProtocol) {
		protocol = aProtocol;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getPort() {
		return port;
	}

	@Override
	public String getJmsHost() {
		return jmsHost;
	}

	@Override
	public String getJmsPort() {
		return jmsPort;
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

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String aPassword) {
		password = aPassword;
	}

	public void setJmsHost(String aJmsHost) {
		jmsHost = aJmsHost;
	}

	public void setJmsPort(String aJmsPort) {
		jmsPort = aJmsPort;
	}

	public void setConnectionTimeout(int aConnectionTimeout) {
		this.connectionTimeout = aConnectionTimeout;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setRestEndpoint(String aRestEndpoint) {
		// Strips one trailing and one leading slash: /api/rest/ becomes api/rest, while //api
		// keeps one slash as /api; a null argument throws NullPointerException.
		this.restEndpoint = aRestEndpoint.replaceAll("/$", "").replaceAll("^/", "");
	}

	public String getRestEndpoint() {
		return restEndpoint;
	}

	/**
		 * sends a request for process 0 to the invoker
		 * 
		 * @throws Exception
	*/
	@Override
	public void protract() throws Exception {
		try {
			// This goes through terminateProcess, so it is a DELETE on <endpoint>/process/0 with
			// no body; a failure is logged with the session ID before being rethrown.
			terminateProcess(0L);
		}
		catch (Exception e) {
			log.info("protract-failed[" + session + "]: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * getName returns DELETE, so the request line uses the DELETE verb while PostMethod's request
	 * entity support stays available.
	 */
	private static class DeleteWithBody extends PostMethod {
		public DeleteWithBody(){
			super();
		}
		public DeleteWithBody(String aUri){
			super(aUri);
		}
		public String getName() { 
			return "DELETE";
		}
	}	

}
