/*
 * Looks up the printer named by the command's locator, builds a text description of it and sends
 * that back as a SetPrinterInfo_CMD. For LPR, Konica Minolta and RAW drivers it takes host, port,
 * queue and PJL flag from the driver descriptor. It asks the spooler's printer status daemon for a
 * configuration, and the string form of that configuration becomes the reply. For IPP drivers the
 * text comes from the printer attributes read through an IPPPrinterDriver. Nothing is sent when no
 * text results.
 */
package de.welreren.spooler.printer.command.processor;

import com.lh.printerstatus.PrtConfig;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.printer2.ipp.IPPPrinterDriver;
import com.lh.spooler.session.Connection;

import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.ipp.IPPPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.KonicaMinoltaPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.LPRPrinterDriverDescriptor;
import de.welreren.spooler.printer.queue.command.GetPrinterInfo_CMD;
import de.welreren.spooler.printer.queue.command.SetPrinterInfo_CMD;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;

public class GetPrinterInfo_CMD_Processor extends AbstractSpoolerCommandProcessor {

	public GetPrinterInfo_CMD_Processor(Connection aConnection) {
		super(aConnection);
	}

	@Override
	public void processMessage(Object aMessage) throws Exception {
		GetPrinterInfo_CMD cmd = (GetPrinterInfo_CMD) aMessage;

		// Stays null for an unknown locator, an unrecognised driver type or a null configuration,
		// and a null value suppresses the reply.
		String printerInfo = null;
		SpoolerInt spooler = getConnection().getSpooler();
		PrinterDescriptor printerDescriptor = spooler.getPrinterManager().findPrinterDescriptorByLocator(cmd.getPrinterLocator());

		if (printerDescriptor != null) {
			AbstractPrinterDriverDescriptor driverDescriptor = printerDescriptor.getDriverDescriptor();

			String host = null;
			// Default queue, used when the branch below supplies none, as for RAW drivers; the LPR
			// and Konica Minolta branches overwrite it.
			String queue = "OMS";
			String port = null;
			// PJL stays false unless the LPR or RAW branch reads it from the descriptor.
			boolean pjl = false;

			if (driverDescriptor instanceof LPRPrinterDriverDescriptor) {
				LPRPrinterDriverDescriptor d = (LPRPrinterDriverDescriptor) driverDescriptor;
				host = d.getHostName();
				port = d.getPort();
				queue = d.getQueue();
				pjl = d.isPjlCompatible();
			} else if ((Object) driverDescriptor instanceof KonicaMinoltaPrinterDriverDescriptor) {
				KonicaMinoltaPrinterDriverDescriptor d = (KonicaMinoltaPrinterDriverDescriptor) (Object) driverDescriptor;
				host = d.getHostName();
				port = d.getPort();
				queue = d.getQueue();
			} else if (driverDescriptor instanceof RAWPrinterDriverDescriptor) {
				RAWPrinterDriverDescriptor d = (RAWPrinterDriverDescriptor) driverDescriptor;
				host = d.getHostName();
				port = d.getPort();
				pjl = d.isPjlCompatible();
			} else if ((Object) driverDescriptor instanceof IPPPrinterDriverDescriptor) {
				printerInfo = new IPPPrinterDriver(printerDescriptor, spooler).getPrinterAttributes();
			}

			// Only the network driver branches set host and port. The IPP branch leaves host null,
			// so its attribute text is never overwritten here.
			if (host != null && port != null) {
				PrtConfig prtConfig = spooler.getPrinterStatusDaemon()
						.getPrinterConfig(host, queue, port, true, pjl);

				if (prtConfig != null) {
					printerInfo = prtConfig.toString();
				}
			}
		}

		if (printerInfo != null) {
			getConnection().sendMessage(new SetPrinterInfo_CMD(cmd.getPrinterLocator(), printerInfo));
		}
	}

}
