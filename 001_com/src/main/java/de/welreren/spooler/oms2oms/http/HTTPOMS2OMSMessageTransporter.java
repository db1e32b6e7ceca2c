/*
 * Sends outgoing OMS-to-OMS messages to remote spoolers by HTTP POST on a pool of worker threads,
 * and retries failed sends through the Timer it is given. start fetches the signature service,
 * queues every non-null active outgoing message held by the OMS2OMSService, then queues the next
 * pending one; each call to transferNextMessage queues one more. A transfer signs the
 * XML-serialized message, posts it together with the signature, and reports completion to the
 * service only when the peer answers OK. transferMessage uses the signature service that start
 * sets, so start must run before any transfer.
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
  
  public static final Logger log = Logger.getLogger("spooler.oms2oms.http.transporter");
  /*
   * tansfer ok result key..
   */
  public static final String TRANSFER_OK_KEY = "OK";
  
  private OMS2OMSService service;
  private AbstractSerializer serializer;
  private SecureSignatureService signatureService;
  private Timer timer;
  
  /**
   * Tasks wait in the unbounded LinkedQueue while the worker threads are busy.
   */
  private PooledExecutor pool;
  
  public HTTPOMS2OMSMessageTransporter(OMS2OMSService aService, Timer aTimer){
    
    if(aService == null) throw new IllegalArgumentException("oms2oms service can not be NULL");
    if(aTimer == null) throw new IllegalArgumentException("timer can not be NULL");
    
    pool = new PooledExecutor(new LinkedQueue());
    ThreadFactory tf = new ThreadFactory(){
      public Thread newThread(Runnable runnable){
        Thread t = new Thread(runnable);
        // Each thread is named with its own hash code, which tells the threads apart in logs.
        t.setName("HTTPOMS2OMSMessageTransporter@"+t.hashCode());
        return t;
      }
    };
    pool.setThreadFactory(tf);
    // worker threads never time out; they are ended via shutdownNow
    pool.setKeepAliveTime(-1);
    // One worker thread is started up front at construction.
    pool.createThreads(1);
    
    service = aService;
    timer = aTimer;
    serializer = SerializerFactory.getSerializer();
  }
  
  public void start() throws Exception {
    /*
     * retrive & resume outgoing messages..
     */
    signatureService = Spooler.getSpoolerInstance().getSignatureService();
    Collection activeMessages = service.getActiveOutgoingMessages();
    for(Iterator it = activeMessages.iterator();it.hasNext();){
      final OMS2OMSMessage next = (OMS2OMSMessage)it.next();
      if(next != null) {
        execute( new Runnable(){
          public void run(){
            try{
              transferMessage(next, service);
            } catch(Exception e){
              log.error("can not resume oms2oms message transfer", e);
            }
          }
        });
      }
    }
    /*
     * transfer next message to the oms-network
     */
    transferNextMessage();
    log.info("started");
  }
  
  public void stop(){
    // shutdownNow ends the worker threads, but retries already scheduled on the external Timer are
    // not cancelled by this call.
    pool.shutdownNow();
    log.info("stopped");
  }
  
  /*
   * run the task in the thread pool...
   */
  private void execute(Runnable aRunnable) throws Exception{
    pool.execute(aRunnable);
  }
  
  public void transferNextMessage() throws Exception {
    // At most one message is taken per call; if the result is null, nothing is pending and nothing
    // is queued.
    final OMS2OMSMessage message = service.getNextMessageToTransfer();
    if(message != null)
      execute( new Runnable(){
      public void run(){
        try{
          transferMessage(message, service);
        } catch(Exception e){
          log.error("can not transfer next oms2oms message", e);
        }
      }
    });
  }
  
  /*
   * send the signed message to the destination spooler; on failure retry later
   */
  private void transferMessage(final OMS2OMSMessage aMessage, final OMS2OMSService aService) throws Exception{
    if(aMessage == null) throw new IllegalArgumentException("oms2oms message can't be NULL");
    if(aService == null) throw new IllegalArgumentException("oms2oms service can't be NULL");
    OutputStreamWriter writer = null;
    
    BufferedReader reader = null;
    try{
      if(log.isDebugEnabled()) log.debug("[TRANSFERRING]: "+aMessage.toString());
      
      /*
       * first check the validity of the carrier-object
       */
      if( (aMessage.getObject() != null) && (aMessage.getObject() instanceof CreateNewJob_CMD)){
        CreateNewJob_CMD cmd = (CreateNewJob_CMD)aMessage.getObject();
        SpoolJob sj = JobHandlerUtil.getJob(cmd.getSourceJobLocator());
        if( (sj == null) || (SpoolJob.isRed(sj.getState()))){
          log.warn("job["+((sj == null) ? "NULL" : sj.getJobLocator().toString())+"] have been "+((sj == null) ? "deleted":"aborted")+" BEFORE the actual transfer to the destination-spooler -> skip this oms2oms command transfer");
          aService.transferComplete(aMessage);
          return;
        }
        
      }
      
      // The sender's own receiver descriptor is set before serialization, so it becomes part of
      // the XML that is signed and sent.
      aMessage.setSourceDescriptor(aService.getReciverDescriptor());
      HTTPOMS2OMSReceiverDescriptor destination = (HTTPOMS2OMSReceiverDescriptor)aMessage.getDestinationDescriptor();

      String serializedData = serializer.toXML(aMessage);
      // The body has the form message=<url-encoded XML>&signature=<signature with header>. The
      // signature is computed over the unencoded XML under the key message, and it is appended
      // exactly as the signature service returns it.
      String data = URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(serializedData, "UTF-8");
      Map<String, String> paramsToSign = new HashMap<String, String>();
      paramsToSign.put("message", serializedData);
      String signatureWithHeader = signatureService.getToken(paramsToSign).getSignatureWithHeader();
      data += "&" + URLEncoder.encode("signature", "UTF-8") + "=" + signatureWithHeader;	
      
      String protocol = destination.getProtocol();
      if(protocol == null || protocol.trim().isEmpty()) {
        log.error("invalid oms2oms destination-descriptor: "+destination+" -> using default protocol: http");
        protocol = "http";
      }
      
      URL url = new URL(protocol, destination.getHost(), Integer.parseInt(destination.getPort()), "/oms/oms2oms");
      URLConnection conn = url.openConnection();
      // Connect and read waits are each capped at 60 seconds, so a peer that does not respond
      // produces an exception and a retry instead of holding the pool thread forever.
      conn.setConnectTimeout(60*1000);
      conn.setReadTimeout(60*1000);
      conn.setDoOutput(true);
      writer = new OutputStreamWriter(conn.getOutputStream());
      writer.write( data );
      writer.flush();

      // Get the response
      reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      String line = null;
      StringBuffer sb = new StringBuffer();
      // Lines are joined without separators, so a body of "OK" followed by a newline still equals
      // TRANSFER_OK_KEY; any other body throws and leads to a retry.
      while( (line = reader.readLine()) != null ) {
        sb.append(line);
      }
      if(!sb.toString().equals(TRANSFER_OK_KEY)) throw new RuntimeException("wrong transfer result response from remote server: "+sb.toString());
      aService.transferComplete(aMessage);
    } catch(Throwable t){
      // A message that carries no object is logged as NULL.
      String logMessage = "can not transfer message: "+((aMessage.getObject() == null) ? "NULL" : aMessage.getObject().getClass().getName())+" -> "+aMessage.getDestinationDescriptor();
      // IOExceptions are logged as warnings with only the class name and message; all other
      // throwables are logged as errors with their stack trace.
      if(t instanceof IOException){
        log.warn(logMessage+"   io-exception: "+t.getClass().getName()+" "+t.getMessage());
      } else{
        log.error(logMessage, t);
      }
      /*
       * re-schedule the message for transfer after error-occurence
       */
      timer.schedule(new TimerTask(){
        public void run() {
          try{
            transferMessage(aMessage, aService);
          } catch(Throwable t){
            log.error(t.getMessage(), t);
          }
        }
      }, 60*1000); // transfer-retry-period is 60 seconds...
    } finally{
      // This runs on every path, including the early skip return, where both are still null and
      // the close helpers ignore them.
      close(writer);
      close(reader);
    }
  }
  
  /**
   * Close failures are logged and swallowed, so they cannot escape the finally block or replace
   * the transfer's own outcome.
   */
  private void close(Writer aWriter){
    if(aWriter != null){
      try{
        aWriter.close();
      } catch(Exception e){
        log.error("can't close writer", e);
      }
    }
  }
  
  private void close(Reader aReader){
    if(aReader != null){
      try{
        aReader.close();
      } catch(Exception e){
        log.error("can't close reader", e);
      }
    }
  }
}
