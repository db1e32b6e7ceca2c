/*
 * Outgoing-side contract; OMS2OMSService calls transferNextMessage after each queued or completed
 * transfer.
 */
package de.welreren.spooler.oms2oms;

public interface OMS2OMSMessageTransporterInt {

  void transferNextMessage() throws Exception;

  void start() throws Exception;
  void stop();

}
