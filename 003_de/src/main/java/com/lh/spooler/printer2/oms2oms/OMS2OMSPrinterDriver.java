/*
 * Prints by handing a job to another OMS instance through OMS2OMSService instead of to a device.
 * On the first print call for a job, it stores the destination in job variables and sends a
 * create-job command. That command carries the data file name, a compression flag and the job
 * variables except INPUTTASK. Once the O2O_TRANSFERED variable reads "true", later calls only send
 * a status query to the same destination. The feedback handler passed to print is never used.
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
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class OMS2OMSPrinterDriver
    extends AbstractPrinterDriver {
  private final String protocol;
  private final String hostName;
  private final String port;
  private final boolean compressData;
  private final OMS2OMSService service;

  public OMS2OMSPrinterDriver(@Nonnull OMS2OMSService aService,
                              @Nonnull String aProtocol,
                              @Nonnull String aHostName,
                              @Nonnull String aPort, boolean aCompressData) {
    // Emptiness is checked before trimming, so a value of spaces only passes and is stored as "".
    if (aProtocol.isEmpty())
      throw new IllegalArgumentException("oms2oms protocol can't be empty");
    if (aHostName.isEmpty())
      throw new IllegalArgumentException("host can't be empty");
    if (aPort.isEmpty())
      throw new IllegalArgumentException("port can't be empty");
    protocol = aProtocol.trim();
    hostName = aHostName.trim();
    port = aPort.trim();
    compressData = aCompressData;
    service = aService;
  }

  @Override
  public void print(@Nonnull PrintJobCommand aCommand, @Nonnull PrinterDriverFeedbackHandlerInt ignored)
      throws Exception {
    // The job variable marks a job that was already handed over. The comparison ignores case, and
    // a missing variable leads to a new transfer.
    String value = getSpooler().getJobHandler().getJobVariable(aCommand.getJobLocator(), "O2O_TRANSFERED");
    OMS2OMSReceiverDescriptor destination = getDestinationDescriptor();
    if (value != null && value.equalsIgnoreCase("true"))
      service.transferMessage(destination, new GetDestinationJobStatus_CMD(aCommand.getJobLocator()));
    else {
      Map<String, String> varMap = new HashMap<>();
      varMap.put("O2O_DESTINATION_PROTOCOL", protocol);
      varMap.put("O2O_DESTINATION_HOST", hostName);
      varMap.put("O2O_DESTINATION_PORT", port);
      // The destination variables are stored before sending, so they exist even if the transfer
      // throws.
      JobHandlerUtil.setJobVariables(aCommand.getJobLocator(), varMap);
      service.transferMessage(destination, getCreateJobCommand(aCommand));
      // The marker is set only after transferMessage returns, so a failed transfer is sent again
      // as a new job on the next call.
      JobHandlerUtil.setJobVariable(aCommand.getJobLocator(), "O2O_TRANSFERED", "true");
    }
  }

  @Nonnull
  private OMS2OMSReceiverDescriptor getDestinationDescriptor() {
    return new HTTPOMS2OMSReceiverDescriptor(protocol, hostName, port);
  }

  @Nonnull
  private Serializable getCreateJobCommand(@Nonnull PrintJobCommand aCommand) throws Exception {
    CreateNewJob_CMD command = new CreateNewJob_CMD(aCommand.getJobLocator());
    command.setFileName(aCommand.getDataFile().getName());
    // This is the sender's own descriptor, sent along with the job.
    command.setSourceReceiverDescriptor(service.getReciverDescriptor());
    command.setCompressed(compressData);
    SpoolJob job = getSpooler().getJobHandler().getJob(aCommand.getJobLocator());
    command.setJobVariables(filterJobVars(job.getVars()));
    return command;
  }

  @Nonnull
  private static Map<String, String> filterJobVars(@Nonnull Map<String, String> aVars) {
    // Collectors.toMap throws on a null value, so a job variable holding null makes this call
    // fail.
    return aVars.entrySet().stream().filter(e -> !"INPUTTASK".equals(e.getKey()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  @Nonnull
  private static SpoolerInt getSpooler() {
    // This is the process-wide spooler instance, used for job lookups.
    return Spooler.getSpoolerInstance();
  }
}
