package com.lh.spooler.printer2.file;

import com.lh.spooler.printer.command.PJLUtil;
import com.lh.spooler.printer2.PrintJobCommand;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.annotation.Nonnull;

public class FilePrinterPJLDriver extends FilePrinterDriver {
	public FilePrinterPJLDriver(@Nonnull File aOutputFile, @Nonnull Path aWorkDirectory, boolean aIsAppendData) {
		super(aOutputFile, aWorkDirectory, aIsAppendData);
	}

	/**
	 * wrap data with PJL job lines
	 * @param aSource data to send to the printer
	 * @param aDestination destination stream
	 * @param aCommand print job command
	 * @throws Exception on error
	 */
	@Override
	protected void doPrint(InputStream aSource, OutputStream aDestination, PrintJobCommand aCommand) throws Exception {
		// The PJL job start line carries the job name and the requested page range and is written
		// before the job data.
		String commandString = PJLUtil.getJobStartCommand(PJLUtil.getJobName(aCommand.getJobLocator()), aCommand.getPageFrom(), aCommand.getPageTo());
		// getBytes() uses the platform default charset.
		copy(commandString.getBytes(), aDestination, aCommand);
		copy(aSource, aDestination, aCommand);
		// The job end line and the UEL end command close the PJL frame after the data.
		commandString = PJLUtil.getJobEndCommand(String.valueOf(aCommand.getJobLocator())) + PJLUtil.getUELEndCommand();
		copy(commandString.getBytes(), aDestination, aCommand);
	}
}
