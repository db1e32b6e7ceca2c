/*
 * Forwards a move-down command for a printer queue item to the connection; the direction is
 * carried by the command type.
 */
package de.welreren.spooler.printer.queue.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.queue.command.MoveQueueItemDown_CMD;

public class MoveQueueItemDown_CMD_Processor extends AbstractSpoolerCommandProcessor {
  public MoveQueueItemDown_CMD_Processor(final Connection aConnection) {
    super(aConnection);
  }
  
  @Override
  public void processMessage(Object aMessage) throws Exception {
    // The cast throws ClassCastException if a message of another type is routed to this processor.
    getConnection().movePrinterQueueItem((MoveQueueItemDown_CMD) aMessage);
  }
}
