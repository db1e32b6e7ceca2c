/*
 * Delivers a spool job to another OMS instance through the injected service, using an HTTP
 * receiver descriptor built from the trimmed protocol, host and port. The job variable
 * O2O_TRANSFERED decides the path. Until it reads "true" in any case, print stores the destination
 * as job variables, sends a create-job command and then sets the flag. The command carries the
 * data file name, this service's own receiver descriptor, the compression flag and a copy of all
 * spool-job variables. Once the flag is set, print only sends a status request for the same job
 * locator.
 */
package com.lh.spooler.printer2.oms2oms;

import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.printer2.AbstractPrinterDriver;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;
import com.lh.spooler.workflow.JobHandlerUtil;

import de.welreren.spooler.oms2oms.OMS2OMSReceiverDescriptor;
import de.welreren.spooler.oms2oms.OMS2OMSService;
import de.welreren.spooler.oms2oms.command.CreateNewJob_CMD;
import de.welreren.spooler.oms2oms.command.GetDestinationJobStatus_CMD;
import de.welreren.spooler.oms2oms.http.HTTPOMS2OMSReceiverDescriptor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OMS2OMSPrinterDriver extends AbstractPrinterDriver {

	private final String protocol;
	private final String hostName;
	private final String port;
	private final boolean compressData;
	
	private final OMS2OMSService service;
	
	/**
	 * Null or empty arguments are rejected before trimming, so a value made only of spaces passes
	 * the checks and is stored as an empty string.
	 */
	public OMS2OMSPrinterDriver(OMS2OMSService aService, String aProtocol, String aHostName, String aPort, boolean aCompressData) {
		if (aService == null) {
			throw new IllegalArgumentException("oms2oms service can't be NULL");
		}
		if (aProtocol == null || aProtocol.length() == 0) {
			throw new IllegalArgumentException("oms2oms protocol can't be NULL");
		}
		if (aHostName == null || aHostName.length() == 0) {
			throw new IllegalArgumentException("host can't be NULL");
		}
		if (aPort == null || aPort.length() == 0) {
			throw new IllegalArgumentException("port can't be NULL");
		}
		
		protocol = aProtocol.trim();
		hostName = aHostName.trim();
		port = aPort.trim();
		compressData = aCompressData;
		
		service = aService;
	}
	
	@Override
	public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception {
		String value = getSpooler().getJobHandler().getJobVariable(aCommand.getJobLocator(), "O2O_TRANSFERED");
		
		OMS2OMSReceiverDescriptor destination = getDestinationDescriptor();
		
		if (value != null && value.equalsIgnoreCase("true")) {
			service.transferMessage(destination, new GetDestinationJobStatus_CMD(aCommand.getJobLocator()));
		} else {
			Map varMap = new HashMap();
			
			varMap.put("O2O_DESTINATION_PROTOCOL", protocol);
			varMap.put("O2O_DESTINATION_HOST", hostName);
			varMap.put("O2O_DESTINATION_PORT", port);
			
			JobHandlerUtil.setJobVariables(aCommand.getJobLocator(), varMap);
			
			service.transferMessage(destination, getCreateJobCommand(aCommand));
			
			// The flag is set last, after a successful transfer: if transferMessage throws, the
			// flag stays unset and a later print repeats the create path instead of asking for
			// status.
			JobHandlerUtil.setJobVariable(aCommand.getJobLocator(), "O2O_TRANSFERED", "true");
		}
	}
	
	private OMS2OMSReceiverDescriptor getDestinationDescriptor() {
		return new HTTPOMS2OMSReceiverDescriptor(protocol, hostName, port);
	}

	private Serializable getCreateJobCommand(PrintJobCommand aCommand) throws Exception {
		CreateNewJob_CMD command = new CreateNewJob_CMD(aCommand.getJobLocator());
		
		command.setFileName(aCommand.getDataFile().getName());
		command.setSourceReceiverDescriptor(service.getReciverDescriptor());
		command.setCompressed(compressData);
		
		// spool-job's variables
		Map vars = new HashMap();
		
		SpoolJob job = getSpooler().getJobHandler().getJob(aCommand.getJobLocator());
		
		// Copies whatever getVars returns at this point, which is after print has written the
		// destination variables.
		vars.putAll(job.getVars());
		
		command.setJobVariables(vars);
		
		return command;
	}

	private SpoolerInt getSpooler() {
		return Spooler.getSpoolerInstance();
	}

}
