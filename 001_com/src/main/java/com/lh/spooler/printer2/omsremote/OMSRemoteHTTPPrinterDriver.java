/*
 * Delivers a print job to another application instance over HTTP instead of sending it to a
 * printer. print builds a Spring context from spring-http.xml, fills its protocol, host and port
 * placeholders from the descriptor, and calls createJob. createJob publishes a URL at which the
 * remote side fetches the job data. It then polls the producer until the transfer leaves RUNNING
 * and either commits or rolls back. print turns the outcome into printed, aborted or
 * delivery-problem feedback and always closes the context.
 */
package com.lh.spooler.printer2.omsremote;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.printer2.AbstractPrinterDriver;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

import de.welreren.spooler.printer.omsremote.OMSRemoteHTTPPrinterDriverDescriptor;
import de.welreren.spooler.ws.input.TransactionStatus;
import de.welreren.spooler.ws.input.producer.JobProducer;
import de.welreren.spooler.ws.input.producer.JobProducerFactory;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * <p>Druckt einen Druckauftrag durch die Uebergabe an einer andere Applikationsinstanz.</p>
 */
public class OMSRemoteHTTPPrinterDriver extends AbstractPrinterDriver {
	private static Logger log = Logger.getLogger("spooler.printer.driver.oms-remote-http");
	public static int KB_64 = 64*1024;

	private OMSRemoteHTTPPrinterDriverDescriptor descriptor;

	/**
	 * Job variables given at construction; createJob sends a copy of them, without several local
	 * keys, along with the commit.
	 */
	private Map<String, String> variables;
	/**
	 * Protocol, host and port set through the setters build the URL handed to the remote side; the
	 * descriptor's values configure the Spring context instead.
	 */
	private String protocol;
	private String host;
	private int port;

	public void setProtocol(String aProtocol) {
		protocol = aProtocol;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public OMSRemoteHTTPPrinterDriver(OMSRemoteHTTPPrinterDriverDescriptor aDescriptor, Map<String, String> aVars) {
		this.descriptor = aDescriptor;
		variables = aVars;		
	}
	
	/**
	 * Returns the remote side's locator after a successful commit, or null when the job was
	 * stopped while the transfer was ready to commit; every other outcome throws.
	 */
	public JobLocator createJob(ClassPathXmlApplicationContext aContext, PrintJobCommand aCommand) throws Exception {
		boolean rollback = true;
		JobProducer producer = null;
		TransactionStatus status = TransactionStatus.ERROR;
		try {
			File file = aCommand.getDataFile();
			Map<String, String> properties = new HashMap<String, String>();
			properties.putAll(variables);
			// The keys are removed only from the copy, so the variables map held by this driver is
			// unchanged.
			properties.remove("SOURCENAME");
			properties.remove("INCOMINGSIZE");
			properties.remove("TASKNAME");
			properties.remove("TASKITEMNAME");
			properties.remove("LOCALQUEUE");
			properties.remove("PRINTER_LOCATOR");

			/* Get factory and producer instances */
			JobProducerFactory factory = (JobProducerFactory)aContext.getBean("jobProducerFactoryHttp");
			// Passes an empty map, so none of the job variables reach the producer at this point;
			// they go to it only with commit.
			producer = factory.getProducer(new HashMap<String, String>());

			/* Acquire URL under which the remote side fetches the job data */
			URL url = Spooler.getSpoolerInstance().getHTTPService().getJobRemoteUrl(protocol, host, port, aCommand.getJobLocator());

			/* Produce data transaction till it will be committed/failed */
			producer.addJobData(url, file.getName());
			
			/* Wait while all data has been transferred to remote location */
			status = producer.getStatus();			
			// Polls every 200 ms; a stop ends the wait even while the status is still RUNNING.
			while (TransactionStatus.RUNNING.equals(status) && !aCommand.isStopped()) {
				status = producer.getStatus();
				if (TransactionStatus.RUNNING.equals(status))
					Thread.sleep(200);
			}

			/* Job not(!) aborted, commit job transfer mechanism */
			if (!aCommand.isStopped() && TransactionStatus.READY_TO_COMMIT.equals(status)) {
				JobLocator loc = producer.commit(file.getName(), properties);
				rollback = false;
				return loc;
			/* Job aborted, nothing committed */
			} else if (TransactionStatus.READY_TO_COMMIT.equals(status)) {
				return null;
			} else
				throw new Exception("Transaction ERROR");
		} finally {
			// rollback stays true unless commit returned, so a null return and every exception
			// roll the transaction back; this includes an ERROR status and a stop while still
			// RUNNING, which reaches the exception branch. The message tells a stop apart from an
			// error.
			String message = "Transaction ERROR";
			if (rollback && producer != null) {
				if (aCommand.isStopped())
					message = "Transaction aborted";
				producer.rollback(message);
			}
		}
	}
	
	/**
	 * Any Throwable, including the exception from createJob, becomes a delivery problem with its
	 * message; a null locator from a stopped job reaches the aborted branch because isStopped is
	 * checked again.
	 */
	public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
		ClassPathXmlApplicationContext ctx = null;
		try {
			/* Read beans configuration */
			ctx = new ClassPathXmlApplicationContext(new String[] { "com/lh/spooler/printer2/omsremote/spring-http.xml"});

		    /* Set runtime values into beans configuration */
			PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
			// Properties set locally here take precedence over placeholder values loaded from
			// elsewhere.
			cfg.setLocalOverride(true);
			Properties p = new Properties();
			p.setProperty("oms.remote.protocol", descriptor.getProtocol().trim());
			p.setProperty("oms.remote.host", descriptor.getHostName().trim());
		    p.setProperty("oms.remote.port", descriptor.getPort().trim());
		    cfg.setProperties(p);
		    // Applies the placeholder values to the context's bean factory, which createJob then
		    // asks for jobProducerFactoryHttp.
		    cfg.postProcessBeanFactory(ctx.getBeanFactory());
		    
			/* Transfer job to remote machine */
			JobLocator locator = createJob(ctx, aCommand);
			
			/* Job Printed */
			if (!aCommand.isStopped())
				onJobPrinted(aDriverFeedback, aCommand.getJobLocator(), "job printed. remote-locator: " + locator);
			/* Job Aborted */
			else
				onJobAborted(aDriverFeedback, aCommand.getJobLocator(), "job aborted");
		} catch (Throwable e) {
			onJobDeliveryProblem(aDriverFeedback,
					aCommand.getJobLocator(),
					"unable to print job: " + e.getMessage());
		} finally {
			// Closed on every path, including after a delivery problem.
			if (ctx != null)
				ctx.close();
		}
	}
}
