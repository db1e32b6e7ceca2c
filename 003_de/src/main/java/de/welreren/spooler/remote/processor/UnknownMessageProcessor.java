/*
 * Rejects every message it receives by throwing a RemoteMessageProcessorException with code
 * unknown-message-type that names the received type; it never replies itself and needs no session.
 */
package de.welreren.spooler.remote.processor;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessor;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageService;

public class UnknownMessageProcessor implements RemoteMessageProcessor {

  @Override
  public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws RemoteMessageProcessorException, Exception {
    throw new RemoteMessageProcessorException("unknown message type[" + aMessage.getType() + "]").withCode("unknown-message-type");
  }
}
