/*
 * Coordinates OMS2OMS messaging around a DAO that stores incoming and outgoing messages. An
 * incoming message is stored and then handed to the dispatcher; when the dispatcher reports it
 * done, it is removed and the next one is requested. An outgoing payload gets a fresh locator from
 * the DAO and is stored with its destination, and then the transporter is prompted; a completed
 * transfer is removed and the next one is prompted. All DAO access and monitor-map changes are
 * synchronized on this service, while the dispatcher and transporter are called outside that lock.
 * The DAO and all three collaborators must be set before start.
 */
package de.welreren.spooler.oms2oms;

import com.lh.spooler.input.OMS2OMSInterfaceJobID;

import de.welreren.spooler.dao.oms2oms.OMS2OMSDAOInt;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class OMS2OMSService {

  public static final Logger log = Logger.getLogger("spooler.oms2oms");

  public OMS2OMSService() {
    super();
  }

  public void setDAO(OMS2OMSDAOInt aDAO) {
    dao = aDAO;
  }

  public void setMessageTransporter(OMS2OMSMessageTransporterInt aMessageTransporter) {
    messageTransporter = aMessageTransporter;
  }

  public void setMessageReceiver(OMS2OMSMessageReceiverInt aMessageReceiver) {
    messageReceiver = aMessageReceiver;
  }

  public void setMessageDispatcher(OMS2OMSMessageDispatcherInt aMessageDispatcher) {
    messageDispatcher = aMessageDispatcher;
  }

  public void processMessage(OMS2OMSMessage aMessage) throws Exception {
    synchronized(this) {
      dao.addIncomingMessage(aMessage);
    }
    // Called after the lock is released, so the dispatcher is prompted without holding the service
    // monitor.
    messageDispatcher.processNextMessage();
  }

  public void messageProcessed(OMS2OMSMessage aMessage) throws Exception {
    synchronized(this) {
      dao.removeIncomingMessage(aMessage);
    }
    messageDispatcher.processNextMessage();
  }

  public OMS2OMSMessage getNextMessageToProcess() throws Exception {
    synchronized(this) {
      return dao.nextIncomingMessage();
    }
  }

  public Collection getActiveOutgoingMessages() throws Exception {
    synchronized(this) {
      return dao.getActiveOutgoingMessages();
    }
  }

  public Collection getActiveIncomingMessages() throws Exception {
    synchronized(this) {
      return dao.getActiveIncomingMessages();
    }
  }

  private OMS2OMSMessage validateMessageToTransfer(OMS2OMSMessage aMessage) throws Exception {
    return aMessage;
  }

  /**
   * Returns null when the DAO has no outgoing message. A message that validation turns into null
   * is deleted, and the search continues with the next one.
   */
  public OMS2OMSMessage getNextMessageToTransfer() throws Exception {
    OMS2OMSMessage result = null;
    synchronized(this) {
      result = dao.nextOutgoingMessage();
    }
    if (result != null) {
      final OMS2OMSMessage validated = validateMessageToTransfer(result);
      if (validated == null) {
        synchronized(this) {
          dao.removeOutgoingMessage(result);
        }
        result = getNextMessageToTransfer();
      } else {
        result = validated;
      }
    }
    return result;
  }

  public void transferMessage(OMS2OMSReceiverDescriptor aDestinationDescriptor, Serializable aMessage) throws Exception {
    synchronized(this) {
      // Allocating the locator and storing the message share one lock, so concurrent transfers
      // cannot interleave between the two steps.
      MessageLocator locator = dao.nextLocator();
      OMS2OMSMessage msg = new OMS2OMSMessage(locator, aMessage);
      msg.setDestinationDescriptor(aDestinationDescriptor);
      dao.addOutgoingMessage(msg);
    }
    messageTransporter.transferNextMessage();
  }

  public void transferComplete(OMS2OMSMessage aMessage) throws Exception {
    synchronized(this) {
      dao.removeOutgoingMessage(aMessage);
    }
    messageTransporter.transferNextMessage();
  }

  public void transferFailed(OMS2OMSMessage aMessage) throws Exception {
  }

  public OMS2OMSReceiverDescriptor getReciverDescriptor() {
    return messageReceiver.getDescriptor();
  }

  /**
   * Unlike stop, this has no null checks, so the receiver, transporter and dispatcher must all be
   * set first.
   */
  public void start() throws Exception {
    messageReceiver.start();
    messageTransporter.start();
    messageDispatcher.start();
  }

  /**
   * Stops in reverse order of start and skips collaborators that were never set, so it also works
   * on a partly wired service.
   */
  public void stop() {
    if (messageDispatcher != null) {
      messageDispatcher.stop();
    }
    if (messageTransporter != null) {
      messageTransporter.stop();
    }
    if (messageReceiver != null) {
      messageReceiver.stop();
    }
  }

  public void registerIncomingJobMonitor(OMS2OMSInterfaceJobID aJobID, OMS2OMSIncomingJobMonitor aMonitor) {
    synchronized(this) {
      // Registering the same job ID again replaces the earlier monitor.
      monitors.put(aJobID, aMonitor);
    }
  }
  
  public void releaseIncomingJobMonitor(OMS2OMSInterfaceJobID aJobID) {
    synchronized(this) {
      monitors.remove(aJobID);
    }
  }
  
  public void cancelIncomingJob(OMS2OMSInterfaceJobID aJobID) {
    synchronized(this) {
      // The monitor is removed while it is flagged, so a later releaseIncomingJobMonitor for this
      // ID finds nothing; an unknown ID is ignored.
      final OMS2OMSIncomingJobMonitor monitor = (OMS2OMSIncomingJobMonitor) monitors.remove(aJobID);
      if (monitor != null) {
        monitor.setCanceled(true);
      }
    }
  }

  private final Map monitors =  new HashMap();
  private OMS2OMSDAOInt dao;
  private OMS2OMSMessageTransporterInt messageTransporter;
  private OMS2OMSMessageReceiverInt messageReceiver;
  private OMS2OMSMessageDispatcherInt messageDispatcher;

}
