/*
 * Replaces OMS2OMSService with an object whose operations report why OMS2OMS can't be used. Every
 * public method is overridden. Setters ignore their argument, so no DAO or collaborator is ever
 * held. Queries return null or an empty list, completion callbacks do nothing, and start and stop
 * only log. Calls that would accept, send or track a message throw through error() instead.
 */
package de.welreren.spooler.oms2oms;

import com.lh.spooler.Config;
import com.lh.spooler.input.OMS2OMSInterfaceJobID;

import de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

public class OMS2OMSServiceStub extends OMS2OMSService {
  
  public static final Logger log = Logger.getLogger("spooler.oms2oms.stub");
  
  public OMS2OMSServiceStub(Config aConfig) {
    super();
    // Both flags are read once here, so later config changes don't affect which error message is
    // chosen.
    oms2omsActive = aConfig.isUPSIn_activ();
    serialNumberValid = aConfig.isSernoOK();
  }
  
  // always throws; the message depends on why oms2oms is unavailable
  private Object error() {
    // Checks run in this order: with oms2omsActive true and serialNumberValid false, the call
    // throws the support message; only when both are true does the generic settings message
    // appear.
    if (!oms2omsActive) {
      throw new RuntimeException("oms2oms is not active - please check the settings");
    }
    if (!serialNumberValid) {
      throw new RuntimeException("oms2oms error - please contact support");
    } 
    throw new RuntimeException("oms2oms error - please check the settings");
  }

  public void setDAO(OMS2OMSDAOInt aDAO) {
  }

  public void setMessageTransporter(OMS2OMSMessageTransporterInt aMessageTransporter) {
  }

  public void setMessageReceiver(OMS2OMSMessageReceiverInt aMessageReceiver) {
  }

  public void setMessageDispatcher(OMS2OMSMessageDispatcherInt aMessageDispatcher) {
  }

  public void processMessage(OMS2OMSMessage aMessage) throws Exception {
    error();
  }

  public void messageProcessed(OMS2OMSMessage aMessage) throws Exception {
  }

  public OMS2OMSMessage getNextMessageToProcess() throws Exception {
    return null;
  }

  public Collection getActiveOutgoingMessages() throws Exception {
    return Collections.EMPTY_LIST;
  }

  public Collection getActiveIncomingMessages() throws Exception {
    return Collections.EMPTY_LIST;
  }

  public OMS2OMSMessage getNextMessageToTransfer() throws Exception {
    return null;
  }

  public void transferMessage(OMS2OMSReceiverDescriptor aDestinationDescriptor, Serializable aMessage) throws Exception {
    error();
  }

  public void transferComplete(OMS2OMSMessage aMessage) throws Exception {
  }

  public void transferFailed(OMS2OMSMessage aMessage) throws Exception {
  }

  public OMS2OMSReceiverDescriptor getReciverDescriptor() {
    // The Object return type of error() lets it stand in a return statement; the cast itself is
    // never executed.
    return (OMS2OMSReceiverDescriptor) error();
  }

  public void start() throws Exception {
    log.info("started");
  }

  public void stop() {
    log.info("stopped");
  }

  public void registerIncomingJobMonitor(OMS2OMSInterfaceJobID aJobID, OMS2OMSIncomingJobMonitor aMonitor) {
    error();
  }
  
  public void releaseIncomingJobMonitor(OMS2OMSInterfaceJobID aJobID) {
    error();
  }
  
  public void cancelIncomingJob(OMS2OMSInterfaceJobID aJobID) {
    error();
  }

  /**
   * Final and set only in the constructor, so the chosen error text is fixed for the stub's
   * lifetime.
   */
  private final boolean oms2omsActive;
  private final boolean serialNumberValid;

}
