/*
 * Forwards a move-to-bottom command for a printer queue item to the connection; the direction is
 * carried by the command type.
 */
package de.welreren.spooler.printer.queue.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.queue.command.MoveQueueItemBottom_CMD;

public class MoveQueueItemBottom_CMD_Processor extends AbstractSpoolerCommandProcessor {
  public MoveQueueItemBottom_CMD_Processor(final Connection aConnection) {
    super(aConnection);
  }
  
  @Override
  public void processMessage(Object aMessage) throws Exception {
    // The up, down and top processors call the same connection method, so only the command's type
    // distinguishes them here.
    getConnection().movePrinterQueueItem((MoveQueueItemBottom_CMD) aMessage);
  }
}
