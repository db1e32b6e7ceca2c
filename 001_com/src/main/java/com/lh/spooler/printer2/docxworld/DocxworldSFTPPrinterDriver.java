/*
 * Submits a print job's data file to a remote job service through a Spring-configured SFTP
 * producer. print builds a new application context for every call, overlays the descriptor's
 * service address, SFTP connection and optional timeout and retry settings on the placeholder
 * defaults, runs createJob and closes the context in finally. createJob authenticates on the
 * current thread, registers the file with a job producer, polls while the request is processing,
 * and completes it with the filtered job variables, returning the remote job id. The caller learns
 * the outcome only through the feedback handler: printed with the id, aborted after a stop, or a
 * delivery problem for any Throwable.
 */
package com.lh.spooler.printer2.docxworld;

import com.lh.spooler.printer2.AbstractPrinterDriver;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

import de.welreren.eoms.input.Request;
import de.welreren.eoms.input.RequestBodyStatus;
import de.welreren.eoms.input.RequestBodyStatusDetailed;
import de.welreren.eoms.input.SubmitJobRequestBody;
import de.welreren.eoms.input.service.request.submit.internal.producer.JobProducer;
import de.welreren.eoms.input.service.request.submit.internal.producer.JobProducerFactory;
import de.welreren.spooler.printer.docxworld.DocxworldSFTPPrinterDriverDescriptor;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class DocxworldSFTPPrinterDriver extends AbstractPrinterDriver {
  private static Logger log = Logger.getLogger("spooler.printer.driver.docxworld-sftp");
  private DocxworldSFTPPrinterDriverDescriptor descriptor = null;
  private Map<String, String> variables = null;

  public DocxworldSFTPPrinterDriver(DocxworldSFTPPrinterDriverDescriptor aDescriptor, Map<String, String> aVars) {
    descriptor = aDescriptor;
    variables = aVars;
  }

  
  /**
   * Yields the remote job id, or null when the command was stopped during polling. Because
   * rollback is reset only after completeRequest, authentication, producer, polling and status
   * failures all lead finally to abort the producer request, whose reason message stays empty
   * except after a stop or a bad status.
   */
  private String createJob(ClassPathXmlApplicationContext aContext, PrintJobCommand aCommand) throws Exception {
    JobProducer producer = null;
    boolean rollback = true;
    String message = "";
    try {
        AuthenticationManager am = (AuthenticationManager)aContext.getBean("authenticationManager");
        // Null credentials become empty strings, so the token is always built and the
        // authentication manager decides.
        String userName = (descriptor.getUserName() == null ? "" : descriptor.getUserName().trim());
        String password = (descriptor.getPassword() == null ? "" : descriptor.getPassword().trim());
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(userName, password);
        Authentication auth = null;
        try {
          auth = am.authenticate(token);
        } catch (BadCredentialsException e) {
          // Bad credentials are rethrown with a readable message; print turns that into a delivery
          // problem.
          throw new Exception("bad docxworld credentials", e);
        }
        SecurityContext ctx = SecurityContextHolder.createEmptyContext();
        ctx.setAuthentication(auth);
        // The authenticated context is set for the current thread and removed again in finally,
        // whichever way the method exits.
        SecurityContextHolder.setContext(ctx);
        File file = aCommand.getDataFile();
        Map<String, String> properties = new HashMap<String, String>();
        // The copy keeps the driver's shared variables intact while six keys are removed before
        // the rest is sent with the completed request.
        properties.putAll(variables);
        properties.remove("SOURCENAME");
        properties.remove("INCOMINGSIZE");
        properties.remove("TASKNAME");
        properties.remove("TASKITEMNAME");
        properties.remove("LOCALQUEUE");
        properties.remove("PRINTER_LOCATOR");
        JobProducerFactory factory = (JobProducerFactory)aContext.getBean("jobProducerFactory");
        if (factory == null)
          throw new Exception("no jobProducerFactory for docxworld SFTPPrinter");
        producer = factory.getProducer(new HashMap());
        if (producer == null)
          throw new Exception("no jobProducer for docxworld SFTPPrinter");
        URL url = file.toURI().toURL();
        // Example: file:/spool/x.pdf becomes file:/spool/x.pdf?zip=true&ziplevel=9 when the
        // descriptor asks for zipping.
        url = new URL(url.toString() + "?zip=" + descriptor.isZip() + "&ziplevel=9");
        producer.addJobData(url.toURI(), file.getName());
        RequestBodyStatusDetailed status = new RequestBodyStatusDetailed(RequestBodyStatus.PROCESSING, "");
        // The initial PROCESSING value makes at least one status query happen unless the command
        // is already stopped; each round that is still processing extends the request and waits
        // 100 ms, with no upper bound on the wait.
        while (RequestBodyStatus.PROCESSING.equals(status.status) && !aCommand.isStopped()) {
          status = producer.getRequestBodyStatusDetailed();
          if (RequestBodyStatus.PROCESSING.equals(status.status)) {
              producer.protractRequest();
              Thread.sleep(100);  
          }
        }
        boolean ready = RequestBodyStatus.READY.equals(status.status);
        // Checked before readiness, so a stop always returns null and aborts with "interrupted"
        // even if the status became READY.
        if (aCommand.isStopped()) {
          message = "interrupted";
          return null;
        } else
          if (!ready) {
            message = "bad Transaction Status [" + status.status + "] detail[" + status.detail + "]";
            throw new Exception(message);
          }
        Request<SubmitJobRequestBody> request = producer.completeRequest(file.getName(), "completed", properties);
        rollback = false;
        return request.getBody().getJobID();
    } finally {
      // rollback        
      if (rollback && producer != null)
        producer.abortRequest(message);
      SecurityContextHolder.clearContext();
    }
  }

  public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
    ClassPathXmlApplicationContext ctx = null;
    try {
      ctx = new ClassPathXmlApplicationContext(new String[] {"de/welreren/eoms/input/spring/producer.remote.sftp.xml"});
      PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
      cfg.setLocation(new ClassPathResource("de/welreren/eoms/input/eoms.input.client.sftp.properties"));
      cfg.setLocalOverride(true);
      Properties p = new Properties();
      p.setProperty("eoms.input.service.protocol", descriptor.getProtocol().trim());
      p.setProperty("eoms.input.service.host", descriptor.getHostName().trim());
      p.setProperty("eoms.input.service.port", descriptor.getPort().trim());
      p.setProperty("eoms.input.producer.sftp.host", descriptor.getSftpHost().trim());
      p.setProperty("eoms.input.producer.sftp.port", descriptor.getSftpPort().trim());
      p.setProperty("eoms.input.producer.sftp.user", descriptor.getSftpUser().trim());
      p.setProperty("eoms.input.producer.sftp.password", descriptor.getSftpPassword().trim());
      // Timeout and retries are optional descriptor properties; when a key is absent it is not set
      // here, so the value from the properties file stays in effect.
      String timeout = descriptor.getProperties().getProperty("eoms.input.producer.sftp.timeout");
      String retries = descriptor.getProperties().getProperty("eoms.input.producer.sftp.retries");
      if (timeout != null)
        p.setProperty("eoms.input.producer.sftp.timeout", timeout.trim());
      if (retries != null)
        p.setProperty("eoms.input.producer.sftp.retries", retries.trim());
      cfg.setProperties(p);
      cfg.postProcessBeanFactory(ctx.getBeanFactory());
      String jobID = createJob(ctx, aCommand);
      // A second isStopped check reports a stopped command as aborted, even when a job id was
      // returned.
      if (!aCommand.isStopped())
        onJobPrinted(aDriverFeedback, aCommand.getJobLocator(), "job printed. remote-locator: " + jobID);
      else
        onJobAborted(aDriverFeedback, aCommand.getJobLocator(), "job aborted");
    } catch (Throwable t) {
      onJobDeliveryProblem(aDriverFeedback, aCommand.getJobLocator(), "unable to print job: " + t.getMessage());
    } finally {
      if (ctx != null)
        ctx.close();
    }  
  }
}
