/*
 * Sends the full list of the spooler's printers as a framed sequence of SetPrintersList_CMD
 * messages. An empty "start" marker comes first, then one "add" message per batch, then an empty
 * "stop" marker.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.command.GetPrintersList_CMD;
import de.welreren.spooler.printer.command.SetPrintersList_CMD;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GetPrintersList_CMD_Processor extends AbstractSpoolerCommandProcessor {

	public GetPrintersList_CMD_Processor(Connection aConnection) {
		super(aConnection);
	}

	@Override
	public void processMessage(Object aMessage) throws Exception {
		GetPrintersList_CMD cmd = (GetPrintersList_CMD) aMessage;

		PrinterManager manager = getConnection().getSpooler().getPrinterManager();
		Collection printers = manager.enumerate();

		// The start marker goes out before any batch, so the framing precedes all printer data.
		getConnection().sendMessage(new SetPrintersList_CMD(Collections.EMPTY_LIST, "start"), false);

		// send printers in chunks of n
		for (Iterator it = printers.iterator(); it.hasNext();) {
			int n = 50;

			List list = new ArrayList();
			// Each pass of the outer loop drains up to 50 printers from the shared iterator. With
			// 120 printers the batches hold 50, 50 and 20; an empty collection sends only start
			// and stop.
			while (list.size() < n && it.hasNext()) {
				list.add(it.next());
			}

			getConnection().sendMessage(new SetPrintersList_CMD(list, "add"), false);
		}

		getConnection().sendMessage(new SetPrintersList_CMD(Collections.EMPTY_LIST, "stop"), false);
	}

}
