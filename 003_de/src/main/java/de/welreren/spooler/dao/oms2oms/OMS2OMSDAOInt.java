/*
 * Storage contract for messages in two directions, outgoing and incoming. Each direction has add,
 * remove, fetch-next and list-active operations. nextLocator issues MessageLocator values, and
 * every method may throw any Exception.
 */
package de.welreren.spooler.dao.oms2oms;

import de.welreren.spooler.oms2oms.MessageLocator;
import de.welreren.spooler.oms2oms.OMS2OMSMessage;

import java.util.Collection;

public interface OMS2OMSDAOInt
{
  void addOutgoingMessage( OMS2OMSMessage aMessage ) throws Exception;
  void removeOutgoingMessage( OMS2OMSMessage aMessage ) throws Exception;
  OMS2OMSMessage nextOutgoingMessage() throws Exception;
  Collection getActiveOutgoingMessages() throws Exception;
  
  void addIncomingMessage( OMS2OMSMessage aMessage ) throws Exception;
  void removeIncomingMessage( OMS2OMSMessage aMessage ) throws Exception;
  OMS2OMSMessage nextIncomingMessage() throws Exception;
  Collection getActiveIncomingMessages() throws Exception;
  
  MessageLocator nextLocator() throws Exception;
}
