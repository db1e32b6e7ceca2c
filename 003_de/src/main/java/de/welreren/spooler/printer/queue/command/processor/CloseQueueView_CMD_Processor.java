/*
 * Forwards a close-queue-view command message to the connection that owns this processor.
 */
package de.welreren.spooler.printer.queue.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.queue.command.CloseQueueView_CMD;

public class CloseQueueView_CMD_Processor extends AbstractSpoolerCommandProcessor {
  public CloseQueueView_CMD_Processor(final Connection aConnection) {
    super(aConnection);
  }
  
  @Override
  public void processMessage(Object aMessage) throws Exception {
    // The cast throws ClassCastException for any other message type, so this processor must only
    // be registered for CloseQueueView_CMD messages.
    getConnection().closeQueueView((CloseQueueView_CMD) aMessage);
  }
}
