/*
 * Sends outgoing OMS2OMS messages to remote spoolers over HTTP on a worker pool with one
 * pre-started thread and an unbounded queue. start fetches the signature service, queues every
 * active outgoing message and then the next one to transfer. Each transfer turns the message into
 * XML, signs it and posts it to /oms/oms2oms on the destination. The message is marked complete
 * only when the reply body is exactly "OK". On any failure the same message is retried 60 seconds
 * later on the shared timer.
 */
package de.welreren.spooler.oms2oms.http;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.workflow.JobHandlerUtil;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import de.welreren.io.AbstractSerializer;
import de.welreren.io.SerializerFactory;
import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.OMS2OMSMessageTransporterInt;
import de.welreren.spooler.oms2oms.OMS2OMSService;
import de.welreren.spooler.oms2oms.command.CreateNewJob_CMD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class HTTPOMS2OMSMessageTransporter implements OMS2OMSMessageTransporterInt {
	public final static Logger log = Logger.getLogger("spooler.oms2oms.http.transporter");
	public final static String TRANSFER_OK_KEY = "OK";
	
	private OMS2OMSService service;
	private AbstractSerializer serializer;
	private SecureSignatureService signatureService;
	private Timer timer;
	private PooledExecutor pool;
	
	
	
	/**
	 * Both arguments are required, and the timer is the caller's. Retries use it, so they never
	 * take a pool thread.
	 */
	public HTTPOMS2OMSMessageTransporter(final OMS2OMSService aService, final Timer aTimer) {
		if(aService == null) throw new IllegalArgumentException("oms2oms service can not be NULL");
		if(aTimer == null) throw new IllegalArgumentException("timer can not be NULL");

		// setup thread-pool
		pool = new PooledExecutor(new LinkedQueue());
		
		// Each worker thread is named after its own hash code so pool threads can be told apart in
		// thread dumps and logs.
		final ThreadFactory tf = new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable runnable) {
				final Thread t = new Thread(runnable);
				t.setName("HTTPOMS2OMSMessageTransporter@" + t.hashCode());
				return t;
			}
		};
		pool.setThreadFactory(tf);
		// A negative keep-alive lets the idle worker wait for work without timing out.
		pool.setKeepAliveTime(-1);
		// Starts the single worker up front. Because the LinkedQueue is unbounded, later tasks
		// wait in the queue behind it.
		pool.createThreads(1);
		
		service = aService;
		timer = aTimer;
		serializer = SerializerFactory.getSerializer();
	}
	@Override
	public void start() throws Exception {
		// The signature service is looked up here and not in the constructor, and transferMessage
		// uses it. So start must run before any transfer.
		signatureService = Spooler.getSpoolerInstance().getSignatureService();
		
		// Resumes every message the service still lists as active outgoing. Null entries are
		// skipped, and each failure is only logged.
		final Collection activeMessages = service.getActiveOutgoingMessages();
		final Iterator it = activeMessages.iterator();
		
		while(it.hasNext()) {
			final OMS2OMSMessage next = (OMS2OMSMessage)it.next();
			if(next != null) {
				execute(new Runnable() {
					@Override
					public void run() {
						try{
							transferMessage(next, service);
						} catch (final Exception e) {
							log.error("can not resume oms2oms message transfer", e);
						}
					}
				});
			}
		}
		
		transferNextMessage();
		
		log.info("started");
	}
	@Override
	public void stop() {
		// Only the pool is shut down. Retries already scheduled on the caller's timer stay
		// scheduled.
		pool.shutdownNow();
		log.info("stopped");
	}
	private void execute(final Runnable aRunnable) throws Exception {
		pool.execute(aRunnable);
	}
	@Override
	public void transferNextMessage() throws Exception {
		// A null result means nothing is waiting, and no task is queued.
		final OMS2OMSMessage message = service.getNextMessageToTransfer();
		if(message != null) {
			execute(new Runnable() {
				@Override
				public void run() {
					try{
						transferMessage(message, service);
					} catch (final Exception e) {
						log.error("can not transfer next oms2oms message", e);
					}
				}
			});
		}
	}
	/**
	 * Runs on a pool worker or, for retries, on the timer thread. It ends with either
	 * transferComplete or a scheduled retry, and the two never both happen.
	 */
	private void transferMessage(final OMS2OMSMessage aMessage, final OMS2OMSService aService) throws Exception {
		if(aMessage == null) throw new IllegalArgumentException("oms2oms message can't be NULL");
		if(aService == null) throw new IllegalArgumentException("oms2oms service can't be NULL");
		
		OutputStreamWriter writer = null;
		BufferedReader reader = null;
		
		try {
			if(log.isDebugEnabled()) log.debug("[TRANSFERRING]: " + aMessage.toString());

			/* source job was deleted or aborted before the transfer
			   => mark the message as transferred without sending it */
			if( aMessage.getObject() != null && aMessage.getObject() instanceof CreateNewJob_CMD) {
				final CreateNewJob_CMD cmd = (CreateNewJob_CMD)aMessage.getObject();
				final SpoolJob sj = JobHandlerUtil.getJob(cmd.getSourceJobLocator());
				// A source job that is missing or in a red state makes the message count as
				// delivered without being sent. A retry runs this check again, so a job aborted in
				// between is also skipped.
				if(sj == null || SpoolJob.isRed(sj.getState())) {
					log.warn("job[" + (sj == null ? "NULL" : sj.getJobLocator().toString()) + "] have been " + (sj == null ? "deleted" : "aborted") + " BEFORE the actual transfer to the destination-spooler -> skip this oms2oms command transfer");
					aService.transferComplete(aMessage);
					return;
				}
			}			
			
			// The receiving processors build the interface job ID from this source descriptor
			// together with the source job locator.
			aMessage.setSourceDescriptor(aService.getReciverDescriptor());
			
			// A destination that is not an HTTP descriptor throws ClassCastException, which the
			// catch below turns into a retry.
			final HTTPOMS2OMSReceiverDescriptor destination = (HTTPOMS2OMSReceiverDescriptor)aMessage.getDestinationDescriptor();
			String serializedData = serializer.toXML(aMessage);
			
			// base-data
			String data = URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(serializedData, "UTF-8");
			
			// signature
			final Map<String, String> dataToSign = new HashMap<String, String>();
			dataToSign.put("message", serializedData);
			// The signature covers the raw XML and not its encoded form. It is appended as
			// returned, while the message value is URL-encoded.
			final String signatureWithHeader = signatureService.getToken(dataToSign).getSignatureWithHeader();
			data += "&" + URLEncoder.encode("signature", "UTF-8") + "=" + signatureWithHeader;
			
			String protocol = destination.getProtocol();
			if(protocol == null || protocol.trim().isEmpty()) {
				log.error("invalid oms2oms destination-descriptor: " + destination + " -> using default protocol: http");
				protocol = "http";
			}
			
			// send
			final URL url = new URL(protocol, destination.getHost(), Integer.parseInt(destination.getPort()), "/oms/oms2oms");
			final URLConnection conn = url.openConnection();
			// Connecting and reading each time out after 60 s, so a silent peer cannot block the
			// single worker for good.
			conn.setConnectTimeout(60 * 1000);
			conn.setReadTimeout(60 * 1000);
			// Enabling output makes the HTTP connection send a POST with the form data as its
			// body.
			conn.setDoOutput(true);
			writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(data);
			writer.flush();
			
			// receive
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			StringBuffer sb = new StringBuffer();
			
			// readLine drops line endings, so a reply of "OK\r\n" joins to "OK" and passes. A
			// reply of "ok" or "OK\nmore" fails the check.
			while((line = reader.readLine()) != null) {
				sb.append(line);
			}

			if(! sb.toString().equals(TRANSFER_OK_KEY)) throw new RuntimeException("wrong transfer result response from remote server: " + sb.toString());
			aService.transferComplete(aMessage);
		} catch(final Throwable t) {
			// Any failure, including a bad reply, schedules a retry in 60 seconds (60 * 1000 ms)
			// on the timer thread, not the pool, with no limit on attempts.
			// A message that carries no object is logged as NULL.
			final String logMessage = "can not transfer message: " + ((aMessage.getObject() == null) ? "NULL" : aMessage.getObject().getClass().getName()) + " -> " + aMessage.getDestinationDescriptor();
			// IO failures are logged as warnings without a stack trace. Every other throwable is
			// logged with its trace.
			if(t instanceof IOException) {
				log.warn(logMessage + "   io-exception: " + t.getClass().getName() + " " + t.getMessage());
			} else {
				log.error(logMessage, t);
			}
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						// The retry calls the same method again, so it can schedule a further
						// retry itself.
						transferMessage(aMessage, aService);
					} catch(final Throwable t) {
						log.error(t.getMessage(), t);
					}
				}
			}, 60 * 1000);
		} finally {
			// Both streams are closed even after a skip or failure. The null checks cover streams
			// that were never opened.
			close(writer);
			close(reader);
		}
	}
	/**
	 * Close errors are logged and swallowed, so a failing writer close cannot stop the reader
	 * close or hide the outcome of the transfer.
	 */
	private void close(final Writer aWriter) {
		if(aWriter != null) {
			try {
				aWriter.close();
			} catch(final Exception e) {
				log.error("can't close writer", e);
			}
		}
	}
	private void close(final Reader aReader) {
		if(aReader != null) {
			try {
				aReader.close();
			} catch(final Exception e) {
				log.error("can't close reader", e);
			}
		}
	}

}
