/*
 * Hands a job to a remote OMS through a file-based input channel, mirroring the FTP driver but
 * with a different Spring file and producer bean. Each print creates a new context from
 * spring-file.xml and resolves its placeholders from the descriptor's remote protocol, host, port
 * and work directory. It then passes the context to createJob, which writes the data file through
 * a producer and commits it with filtered job variables. Feedback is printed, aborted or delivery
 * problem, and the context is always closed.
 */
package com.lh.spooler.printer2.omsremote;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.AbstractPrinterDriver;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

import de.welreren.spooler.printer.omsremote.OMSRemoteFilePrinterDriverDescriptor;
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

public class OMSRemoteFilePrinterDriver extends AbstractPrinterDriver {

    private static Logger log = Logger.getLogger("spooler.printer.driver.oms-remote-file");
    
    public static int KB_64 = 65536;
    
    private OMSRemoteFilePrinterDriverDescriptor descriptor;
    private Map<String, String> variables;

    public OMSRemoteFilePrinterDriver(OMSRemoteFilePrinterDriverDescriptor aDescriptor, Map<String, String> aVars) {
        descriptor = aDescriptor;
        variables = aVars;
    }
    
    /**
     * The producer is rolled back unless commit succeeds, so an exception during open, copy or
     * commit, or a stop, leaves nothing committed; a stopped command yields null.
     */
    public JobLocator createJob(ClassPathXmlApplicationContext aContext, PrintJobCommand aCommand) throws Exception {
    	SpoolJobProducer producer = null;
    	
    	boolean rollback = true;
    	
    	try {
    		File file = aCommand.getDataFile();
    		Map<String, String> properties = new HashMap<String, String>();
    		
    		// create properties
    		properties.putAll(variables);
    		
    		properties.remove("SOURCENAME");
    		properties.remove("INCOMINGSIZE");
    		properties.remove("TASKNAME");
    		properties.remove("TASKITEMNAME");
    		properties.remove("LOCALQUEUE");
    		properties.remove("PRINTER_LOCATOR");
    		
    		// The copied variables lose the keys removed above and are tagged with FILE as their
    		// input driver.
    		properties.put("OMS:INPUT-DRIVER", "FILE");
    		
        	// This bean name must be defined in the context passed in, which print builds from
        	// spring-file.xml.
        	SpoolJobProducerFactory factory = (SpoolJobProducerFactory)aContext.getBean("jobProducerFactoryFile");
        	
        	producer = factory.createProducer();
        	
        	OutputStream out = null;
        	InputStream in = null;
        	try {
        		out = producer.open(file.getName());
        		in = new FileInputStream(file);
        		
        		byte[] buffer = new byte[KB_64];
        		
        		int len;
        		// Reads up to 64 KB at a time; an empty file writes nothing but is still committed
        		// if the command is not stopped.
        		while((len = in.read(buffer)) >= 0 && ! aCommand.isStopped()) {
        			out.write(buffer, 0, len);
        		}
        	} finally {
        		// The output is closed before the input; either may be null if open or the
        		// FileInputStream constructor threw.
        		if (out != null) {
        			out.close();
        		}
        		if (in != null) {
        			in.close();
        		}
        	}
        	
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
        	ctx = new ClassPathXmlApplicationContext(new String[] {"com/lh/spooler/printer2/omsremote/spring-file.xml"});

        	PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
        	
        	cfg.setLocalOverride(true);
        	
        	// set properties to the configurer
        	java.util.Properties p = new java.util.Properties();
        	
        	p.setProperty("oms.remote.protocol", descriptor.getProtocol().trim());
        	p.setProperty("oms.remote.host", descriptor.getHostName().trim());
        	p.setProperty("oms.remote.port", descriptor.getPort().trim());
        	
        	// The work directory is trimmed and, like the other values, a null here fails with an
        	// exception caught below.
        	p.setProperty("oms.input.file.workdir", descriptor.getWorkDir().trim());
        	
        	cfg.setProperties(p);
        	
        	cfg.postProcessBeanFactory(ctx.getBeanFactory());
        	
        	// create job
        	JobLocator locator = createJob(ctx, aCommand);
        	
            // The stop flag is read again here, so a stop during or after createJob reports
            // aborted even when the commit has happened.
            if (! aCommand.isStopped()) {
                onJobPrinted(aDriverFeedback, aCommand.getJobLocator(), "job printed. remote-locator: " + locator);
            } else
                onJobAborted(aDriverFeedback, aCommand.getJobLocator(), "job aborted");
        } catch (Throwable e) {
            // Errors of any kind are reported as delivery problems carrying only the throwable's
            // message.
            onJobDeliveryProblem(aDriverFeedback, aCommand.getJobLocator(), "unable to print job: " + e.getMessage());
        } finally {
        	if (ctx != null) {
        		ctx.close();
        	}
        }
    }
    
}
