/*
 * Hands a job to a remote OMS by way of an FTP input channel. Each print builds a fresh Spring
 * context from a classpath XML file and fills its placeholders with the remote and FTP settings
 * from the descriptor. It then calls createJob, which streams the data file into a producer from
 * the context and commits it with the job's variables. The outcome is reported as printed, aborted
 * or a delivery problem, and the context is closed in every case.
 */
package com.lh.spooler.printer2.omsremote;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.AbstractPrinterDriver;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

import de.welreren.spooler.printer.omsremote.OMSRemoteFTPPrinterDriverDescriptor;
import de.welreren.spooler.service.input.SpoolJobProducer;
import de.welreren.spooler.service.input.SpoolJobProducerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class OMSRemoteFTPPrinterDriver extends AbstractPrinterDriver {

    private static Logger log = Logger.getLogger("spooler.printer.driver.oms-remote-ftp");
    
    public static int KB_64 = 65536;
    
    private OMSRemoteFTPPrinterDriverDescriptor descriptor;
    private Map<String, String> variables;

    public OMSRemoteFTPPrinterDriver(OMSRemoteFTPPrinterDriverDescriptor aDescriptor, Map<String, String> aVars) {
        descriptor = aDescriptor;
        variables = aVars;
    }
    
    /**
     * Returns the remote locator from commit, or null when the command was stopped; the rollback
     * flag stays true on every path except a successful commit, so the finally block undoes the
     * producer after any exception or stop.
     */
    public JobLocator createJob(ClassPathXmlApplicationContext aContext, PrintJobCommand aCommand) throws Exception {
    	SpoolJobProducer producer = null;
    	
    	boolean rollback = true;
    	
    	try {
    		File file = aCommand.getDataFile();
    		Map<String, String> properties = new HashMap<String, String>();
    		
    		// create properties
    		properties.putAll(variables);
    		
    		// These keys are removed from the copy only, so the driver's own variables map is left
    		// as it is.
    		properties.remove("SOURCENAME");
    		properties.remove("INCOMINGSIZE");
    		properties.remove("TASKNAME");
    		properties.remove("TASKITEMNAME");
    		properties.remove("LOCALQUEUE");
    		properties.remove("PRINTER_LOCATOR");
    		
    		properties.put("OMS:INPUT-DRIVER", "FTP");
    		
        	SpoolJobProducerFactory factory = (SpoolJobProducerFactory)aContext.getBean("jobProducerFactory");
        	
        	producer = factory.createProducer();
        	
        	OutputStream out = null;
        	InputStream in = null;
        	try {
        		out = producer.open(file.getName());
        		in = new FileInputStream(file);
        		
        		byte[] buffer = new byte[KB_64];
        		
        		int len;
        		// Copies in 64 KB chunks until read returns -1 or the command is stopped; the stop
        		// check runs after each read, so the last chunk read may be dropped.
        		while((len = in.read(buffer)) >= 0 && ! aCommand.isStopped()) {
        			out.write(buffer, 0, len);
        		}
        	} finally {
        		if (out != null) {
        			out.close();
        		}
        		if (in != null) {
        			in.close();
        		}
        	}
        	
        	// A stop at this point returns null without a commit, and the finally block rolls the
        	// producer back.
        	if (! aCommand.isStopped()) {
        		JobLocator locator = producer.commit(file.getName(), properties);
        		
        		rollback = false;
        		
        		return locator;
        	}
        	
        	return null;
    	} finally {
    		if (rollback && producer != null) {
    			producer.rollback();
    		}
    	}
    }

    @Override
    public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
    	ClassPathXmlApplicationContext ctx = null;
    	
        try {
        	ctx = new ClassPathXmlApplicationContext(new String[] {"com/lh/spooler/printer2/omsremote/spring.xml"});

        	PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
        	
        	// Local override makes the properties set below take precedence over any of the same
        	// name the configurer might load from elsewhere.
        	cfg.setLocalOverride(true);
        	
        	// set properties to the configurer
        	java.util.Properties p = new java.util.Properties();
        	
        	p.setProperty("oms.remote.protocol", descriptor.getProtocol().trim());
        	p.setProperty("oms.remote.host", descriptor.getHostName().trim());
        	p.setProperty("oms.remote.port", descriptor.getPort().trim());
        	
        	p.setProperty("oms.input.ftp.host", descriptor.getFtpHost().trim());
        	p.setProperty("oms.input.ftp.port", descriptor.getFtpPort().trim());
        	// User and password are passed untrimmed, unlike the other values.
        	p.setProperty("oms.input.ftp.user", descriptor.getFtpUser());
        	p.setProperty("oms.input.ftp.password", descriptor.getFtpPassword());
        	
        	cfg.setProperties(p);
        	
        	cfg.postProcessBeanFactory(ctx.getBeanFactory());
        	
        	// create job
        	JobLocator locator = createJob(ctx, aCommand);
        	
            // A stop that arrives after the commit still reports the job as aborted.
            if (! aCommand.isStopped()) {
                onJobPrinted(aDriverFeedback, aCommand.getJobLocator(), "job printed. remote-locator: " + locator);
            } else
                onJobAborted(aDriverFeedback, aCommand.getJobLocator(), "job aborted");
        } catch (Throwable e) {
            onJobDeliveryProblem(aDriverFeedback, aCommand.getJobLocator(), "unable to print job: " + e.getMessage());
        } finally {
        	if (ctx != null) {
        		ctx.close();
        	}
        }
    }
    
}
