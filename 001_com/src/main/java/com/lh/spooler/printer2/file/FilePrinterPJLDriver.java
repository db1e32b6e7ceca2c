/*
 * Writes a job to a file wrapped in PJL framing. A job start command, built from the job name and
 * the page range, is written first. The job's data follows, then a job end command and a UEL end
 * sequence.
 */
package com.lh.spooler.printer2.file;

import com.lh.spooler.printer.command.PJLUtil;
import com.lh.spooler.printer2.PrintJobCommand;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * This PrinterDriver wraps the data in PJL job commands
 * before copying it to an other location.
 */
public class FilePrinterPJLDriver extends FilePrinterDriver
{
    public FilePrinterPJLDriver(File aOutputFile, Path aWorkDirectory, boolean aIsAppendData)
    {
        super(aOutputFile, aWorkDirectory, aIsAppendData);

    }

    @Override
    protected void doPrint(InputStream aSource, OutputStream aDestination, PrintJobCommand aCommand) throws Exception
    {
            // The start command must reach the file before any job data so that the framing
            // encloses the data.
            String commandString =
                PJLUtil.getJobStartCommand
                (
                    PJLUtil.getJobName(aCommand.getJobLocator()),
                    aCommand.getPageFrom(),
                    aCommand.getPageTo()
                );

            // getBytes with no argument encodes the command in the platform default charset.
            copy(commandString.getBytes(), aDestination, aCommand);


            copy(aSource, aDestination, aCommand);

            // The job end command is given the job locator's string form, while the start command
            // uses the name derived from it by getJobName.
            commandString =
                PJLUtil.getJobEndCommand(String.valueOf(aCommand.getJobLocator())) +
                PJLUtil.getUELEndCommand();

            copy(commandString.getBytes(), aDestination, aCommand);

    }


}
