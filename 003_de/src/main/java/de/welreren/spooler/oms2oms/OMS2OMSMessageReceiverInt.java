/*
 * Receiving-side contract: OMS2OMSService starts it first, stops it last and reads its descriptor.
 */
package de.welreren.spooler.oms2oms;

public interface OMS2OMSMessageReceiverInt {

  OMS2OMSReceiverDescriptor getDescriptor();

  void start() throws Exception;
  void stop();

}
