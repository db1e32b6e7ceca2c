/*
 * Delivers a print job's data file to a remote job service through a Spring-configured producer
 * that works on a local work directory. Each print call builds its own application context,
 * overrides the placeholders with the descriptor's service address and work directory, runs
 * createJob and closes the context in finally. createJob logs in on the current thread, hands the
 * file to a job producer, waits while the request is processing, and completes it with the job
 * variables to get the remote job id. Success, stop and failure are each reported to the feedback
 * handler rather than thrown.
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
import de.welreren.spooler.printer.docxworld.DocxworldFilePrinterDriverDescriptor;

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

public class DocxworldFilePrinterDriver extends AbstractPrinterDriver {
  private static Logger log = Logger.getLogger("spooler.printer.driver.docxworld-file");
  private DocxworldFilePrinterDriverDescriptor descriptor = null;
  private Map<String, String> variables = null;

  public DocxworldFilePrinterDriver(DocxworldFilePrinterDriverDescriptor aDescriptor, Map<String, String> aVars) {
    descriptor = aDescriptor;
    variables = aVars;
  }

  
  /**
   * The result is the remote job id, or null after a stop. Until completeRequest succeeds rollback
   * is true, so any exception or a stop makes finally abort the producer request, and the security
   * context is cleared on every path.
   */
  private String createJob(ClassPathXmlApplicationContext aContext, PrintJobCommand aCommand) throws Exception {
    JobProducer producer = null;
    boolean rollback = true;
    String message = "";
    try {
        AuthenticationManager am = (AuthenticationManager)aContext.getBean("authenticationManager");
        // A null user name or password is sent as an empty string, leaving acceptance to the
        // authentication manager.
        String userName = (descriptor.getUserName() == null ? "" : descriptor.getUserName().trim());
        String password = (descriptor.getPassword() == null ? "" : descriptor.getPassword().trim());
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(userName, password);
        Authentication auth = null;
        try {
          auth = am.authenticate(token);
        } catch (BadCredentialsException e) {
          throw new Exception("bad docxworld credentials", e);
        }
        SecurityContext ctx = SecurityContextHolder.createEmptyContext();
        ctx.setAuthentication(auth);
        SecurityContextHolder.setContext(ctx);
        File file = aCommand.getDataFile();
        Map<String, String> properties = new HashMap<String, String>();
        // The six keys are dropped from a copy of the variables before it is sent, so the driver's
        // own map is not modified.
        properties.putAll(variables);
        properties.remove("SOURCENAME");
        properties.remove("INCOMINGSIZE");
        properties.remove("TASKNAME");
        properties.remove("TASKITEMNAME");
        properties.remove("LOCALQUEUE");
        properties.remove("PRINTER_LOCATOR");
        JobProducerFactory factory = (JobProducerFactory)aContext.getBean("jobProducerFactory");
        if (factory == null)
          throw new Exception("no jobProducerFactory for docxworld FilePrinter");
        producer = factory.getProducer(new HashMap());
        if (producer == null)
          throw new Exception("no jobProducer for docxworld FilePrinter");
        URL url = file.toURI().toURL();
        // For example, with zipping off file:/data/j.ps becomes
        // file:/data/j.ps?zip=false&ziplevel=9.
        url = new URL(url.toString() + "?zip=" + descriptor.isZip() + "&ziplevel=9");
        producer.addJobData(url.toURI(), file.getName());
        RequestBodyStatusDetailed status = new RequestBodyStatusDetailed(RequestBodyStatus.PROCESSING, "");
        // The loop ends only when the status is no longer PROCESSING or the command is stopped;
        // while processing, each round extends the request and sleeps 100 ms.
        while (RequestBodyStatus.PROCESSING.equals(status.status) && !aCommand.isStopped()) {
            status = producer.getRequestBodyStatusDetailed();
            if (RequestBodyStatus.PROCESSING.equals(status.status)) {
                producer.protractRequest();
                Thread.sleep(100);  
            }
        }
        boolean ready = RequestBodyStatus.READY.equals(status.status);
        if (aCommand.isStopped()) {
          message = "interrupted";
          return null;
        } else
          if (!ready) {
            message = "bad Transaction Status [" + status.status + "] detail[" + status.detail + "]";
            throw new Exception(message);
          }
        Request<SubmitJobRequestBody> request = producer.completeRequest(file.getName(), "completed", properties);
        // Cleared only after completion, so a failure in getBody or getJobID no longer aborts the
        // request.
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
      ctx = new ClassPathXmlApplicationContext(new String[] {"de/welreren/eoms/input/spring/producer.remote.file.xml"});
      PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
      cfg.setLocation(new ClassPathResource("de/welreren/eoms/input/eoms.input.client.file.properties"));
      // Local override lets the descriptor values replace entries of the same name from the
      // bundled properties file.
      cfg.setLocalOverride(true);
      Properties p = new Properties();
      p.setProperty("eoms.input.service.protocol", descriptor.getProtocol().trim());
      p.setProperty("eoms.input.service.host", descriptor.getHostName().trim());
      p.setProperty("eoms.input.service.port", descriptor.getPort().trim());
      p.setProperty("eoms.input.producer.workdir", descriptor.getWorkDir().trim());
      cfg.setProperties(p);
      // The properties have to be set before this call, and createJob runs after it, so the beans
      // it fetches see the descriptor's settings.
      cfg.postProcessBeanFactory(ctx.getBeanFactory());
      String jobID = createJob(ctx, aCommand);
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
