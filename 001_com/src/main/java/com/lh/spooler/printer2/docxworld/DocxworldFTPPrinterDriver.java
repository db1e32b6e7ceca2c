/*
 * Submits a print job's data file to a remote job service through a Spring-configured FTP
 * producer. print creates a fresh application context for each call, lays the descriptor's service
 * and FTP settings over the placeholder defaults, calls createJob and always closes the context
 * afterwards. createJob authenticates on the current thread, registers the file with a job
 * producer, polls until the request leaves the processing state, and completes it with the
 * filtered job variables to obtain the remote job id. The outcome reaches the feedback handler as
 * printed, aborted or delivery problem, and print does not rethrow failures.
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
import de.welreren.spooler.printer.docxworld.DocxworldFTPPrinterDriverDescriptor;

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

public class DocxworldFTPPrinterDriver extends AbstractPrinterDriver {
  private static Logger log = Logger.getLogger("spooler.printer.driver.docxworld-ftp");
  private DocxworldFTPPrinterDriverDescriptor descriptor = null;
  private Map<String, String> variables = null;

  public DocxworldFTPPrinterDriver(DocxworldFTPPrinterDriverDescriptor aDescriptor, Map<String, String> aVars) {
    descriptor = aDescriptor;
    variables = aVars;
  }

  
  /**
   * Returns the remote job id, or null when the command was stopped while waiting. rollback stays
   * true until completeRequest returns, so every earlier exit aborts the producer request in
   * finally with message as the reason, which stays empty unless the job was stopped or ended in a
   * bad status.
   */
  private String createJob(ClassPathXmlApplicationContext aContext, PrintJobCommand aCommand) throws Exception {
    JobProducer producer = null;
    boolean rollback = true;
    String message = "";
    try {
        AuthenticationManager am = (AuthenticationManager)aContext.getBean("authenticationManager");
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
        // The authenticated context is bound to the current thread, and finally clears it so later
        // work on this thread does not keep these credentials.
        SecurityContextHolder.setContext(ctx);
        File file = aCommand.getDataFile();
        Map<String, String> properties = new HashMap<String, String>();
        // Works on a copy, so removing these keys leaves the driver's shared variables untouched;
        // the remaining entries go with the completed request.
        properties.putAll(variables);
        properties.remove("SOURCENAME");
        properties.remove("INCOMINGSIZE");
        properties.remove("TASKNAME");
        properties.remove("TASKITEMNAME");
        properties.remove("LOCALQUEUE");
        properties.remove("PRINTER_LOCATOR");
        JobProducerFactory factory = (JobProducerFactory)aContext.getBean("jobProducerFactory");
        if (factory == null)
          throw new Exception("no jobProducerFactory for docxworld FTPPrinter");
        producer = factory.getProducer(new HashMap());
        if (producer == null)
          throw new Exception("no jobProducer for docxworld FTPPrinter");
        URL url = file.toURI().toURL();
        // The zip option travels in the URL query: file:/tmp/a.pdf becomes
        // file:/tmp/a.pdf?zip=true&ziplevel=9 when zipping is on.
        url = new URL(url.toString() + "?zip=" + descriptor.isZip() + "&ziplevel=9");
        producer.addJobData(url.toURI(), file.getName());
        RequestBodyStatusDetailed status = new RequestBodyStatusDetailed(RequestBodyStatus.PROCESSING, "");
        // Starting from PROCESSING forces at least one status query unless the command is already
        // stopped. Each round that is still processing extends the request and waits 100 ms, and
        // the loop has no time limit.
        while (RequestBodyStatus.PROCESSING.equals(status.status) && !aCommand.isStopped()) {
            status = producer.getRequestBodyStatusDetailed();
            if (RequestBodyStatus.PROCESSING.equals(status.status)) {
                producer.protractRequest();
                Thread.sleep(100);  
            }
        }
        boolean ready = RequestBodyStatus.READY.equals(status.status);
        // A stop wins over any status: null is returned and finally aborts the request with
        // "interrupted".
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
      ctx = new ClassPathXmlApplicationContext(new String[] {"de/welreren/eoms/input/spring/producer.remote.ftp.xml"});
      PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
      cfg.setLocation(new ClassPathResource("de/welreren/eoms/input/eoms.input.client.ftp.properties"));
      // With local override, the values set below replace same-named keys from the properties
      // file, while keys not set here keep the file's values.
      cfg.setLocalOverride(true);
      Properties p = new Properties();
      p.setProperty("eoms.input.service.protocol", descriptor.getProtocol().trim());
      p.setProperty("eoms.input.service.host", descriptor.getHostName().trim());
      p.setProperty("eoms.input.service.port", descriptor.getPort().trim());
      p.setProperty("eoms.input.producer.ftp.host", descriptor.getFtpHost().trim());
      p.setProperty("eoms.input.producer.ftp.port", descriptor.getFtpPort().trim());
      p.setProperty("eoms.input.producer.ftp.user", descriptor.getFtpUser().trim());
      p.setProperty("eoms.input.producer.ftp.password", descriptor.getFtpPassword().trim());
      cfg.setProperties(p);
      cfg.postProcessBeanFactory(ctx.getBeanFactory());
      String jobID = createJob(ctx, aCommand);
      // isStopped is checked again, so a stopped command is reported as aborted whatever createJob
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
