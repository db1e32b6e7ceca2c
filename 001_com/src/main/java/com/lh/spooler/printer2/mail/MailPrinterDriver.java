/*
 * Sends a spool job as mail through MailHandler. print adds the descriptor's SMTP host and port
 * and the data file path to the variables map, then turns every entry into a key/value pair. The
 * handler builds and sends the messages, and the returned counts are mapped to printed, failed or
 * aborted feedback.
 */
package com.lh.spooler.printer2.mail;

import com.lh.spooler.printer2.AbstractPrinterDriver;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

import de.welreren.module.mail.MailHandler;
import de.welreren.spooler.printer.mail.MailPrinterDriverDescriptor;

import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MailPrinterDriver extends AbstractPrinterDriver {

    private static Logger log = Logger.getLogger("spooler.printer.driver.mail");
    
    private static final String SMTPHOST = "SMTPHOST";
    private static final String SMTPPORT = "SMTPPORT";
    private static final String SOURCENAME = "SOURCENAME";
    private static final String DEFAULT_DATATYPE = "XML";
    
    private MailPrinterDriverDescriptor descriptor;
    private Map<String, String> variables;

    public MailPrinterDriver(MailPrinterDriverDescriptor aDescriptor, Map<String, String> aVars) {
        descriptor = aDescriptor;
        variables = aVars;
    }

    @Override
    public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
        // These steps run before the try: an exception here, such as from a null host or port,
        // propagates to the caller instead of becoming job feedback.
        String smtpHost = descriptor.getSmtpHostName().trim();
        String smtpPort = descriptor.getSmtpPort().trim();
        String dataFile = aCommand.getDataFile().toString();
        Vector jobInfos = new Vector();
        
        Map resultSet;
        
        // These puts go into the map passed to the constructor, so the caller's map keeps them and
        // each print overwrites the previous values.
        variables.put(SMTPHOST, smtpHost);
        variables.put(SMTPPORT, smtpPort);
        variables.put(SOURCENAME, dataFile);

        for(Map.Entry<String,String> entry : variables.entrySet()){
        	jobInfos.add(new String[] {entry.getKey(),entry.getValue()});
        }

        try {
        	String dataType = variables.get("DATATYPE")!=null ? variables.get("DATATYPE") : DEFAULT_DATATYPE;
        	MailHandler mailHandler = new MailHandler(jobInfos,dataType);
            mailHandler.init();
            resultSet = mailHandler.createMessages();
            // The stop flag is read only after createMessages returns, so an aborted job may
            // already have sent its mails.
            if (! aCommand.isStopped()){
            	// Both counts come back as strings; a missing key or non-numeric value throws here
            	// and is reported as failed by the catch below.
            	int failedMails = Integer.parseInt((String) resultSet.get("FAILED_MAILS"));
            	int sendedMails = Integer.parseInt((String) resultSet.get("SENDED_MAILS"));
            	if(failedMails > 0)
            		onJobFailed(aDriverFeedback, aCommand.getJobLocator(), "can't send all mails => failed mails: "+ failedMails+", sent mails: "+sendedMails);
            	else if (failedMails == 0)
            		onJobPrinted(aDriverFeedback, aCommand.getJobLocator(), "all mails have been sent => failed mails: "+ failedMails+", sent mails: "+sendedMails);
            	else
            		onJobFailed(aDriverFeedback, aCommand.getJobLocator(), "unexcepted mail-handler's result => failed mails: "+ failedMails+", sent mails: "+sendedMails);
            } else
                onJobAborted(aDriverFeedback, aCommand.getJobLocator(), "job aborted");
        } catch (Exception e) {
        	onJobFailed(aDriverFeedback, aCommand.getJobLocator(), "unable to send mail(s): " + e.getMessage());
        }
    }

}
