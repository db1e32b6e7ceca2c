/*
 * Forwards a move-up command for a printer queue item to the connection; the direction is carried
 * by the command type.
 */
package de.welreren.spooler.printer.queue.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.queue.command.MoveQueueItemUp_CMD;

public class MoveQueueItemUp_CMD_Processor extends AbstractSpoolerCommandProcessor {
  public MoveQueueItemUp_CMD_Processor(final Connection aConnection) {
    super(aConnection);
  }
  
  @Override
  public void processMessage(Object aMessage) throws Exception {
    // The cast throws ClassCastException if a message of another type is routed to this processor.
    getConnection().movePrinterQueueItem((MoveQueueItemUp_CMD) aMessage);
  }
}
