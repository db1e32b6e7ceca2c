/*
 * Copies a print job's data stream into a file and reports the outcome to a feedback handler.
 * print opens the command's data stream, creates any missing parent directories, opens the output
 * file in append or overwrite mode, and then hands both streams to doPrint, which subclasses
 * override to add bytes around the copy. Each stage that fails reports its own callback and
 * returns early. The finally block closes both streams on every path.
 */
package com.lh.spooler.printer2.file;

import com.lh.spooler.printer2.AbstractPrinterDriver;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * This PrinterDriver copies a document to an other location.
 */
public class FilePrinterDriver extends AbstractPrinterDriver
{
    private static Logger log = Logger.getLogger("spooler.printer.driver.file");

    /**
     * Never null, because both the constructor and setOutputFile reject null. It is read each time
     * a destination is opened, so a change affects the next print only.
     */
    private File outputFile;
    private boolean appendData;

    public FilePrinterDriver(File aOutputFile)
    {
        if(aOutputFile==null)
            throw new IllegalArgumentException("output file can't be NULL");
        outputFile = aOutputFile;
        appendData = false;
    }

    public File getOutputFile()
    {
        return outputFile;
    }

    public void setOutputFile(File aOutputFile)
    {
        if(aOutputFile == null)
            throw new IllegalArgumentException("output file can't be NULL");
        outputFile = aOutputFile;
    }

    /**
     * Appends data to the output file.
     * <code>false</code> is default.
     */
    public boolean isAppendData()
    {
        return appendData;
    }

    /**
     * Appends data to the output file.
     * <code>false</code> is default.
     */
    public void setAppendData(boolean appendData)
    {
        this.appendData = appendData;
    }

    private InputStream getSource(PrintJobCommand aCommand) throws Exception
    {
        return aCommand.getDataStream();
    }


    private OutputStream getDestination() throws Exception
    {
        // With append true, new bytes go after the file's existing contents. With append false,
        // the file is truncated before the copy.
        return new FileOutputStream(getOutputFile(), isAppendData());
    }

    private void validateDestination() throws Exception
    {
        // The path is made absolute first, so a bare name such as "out.prn" resolves to the
        // working directory as its parent instead of getParentFile returning null.
        File parent = getOutputFile().getAbsoluteFile().getParentFile();
        if(!parent.exists())
            parent.mkdirs();
    }

    @Override
    public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception
    {
        InputStream source = null;
        OutputStream destination = null;
        try
        {
            // source operation ...
            try
            {
                source = getSource(aCommand);
            }
            catch (Exception e)
            {
                // When the source can't be opened, no destination has been opened yet, so the file
                // is left untouched.
                onJobFailed(aDriverFeedback,
                    aCommand.getJobLocator(),
                    "unable to open source stream: " + e.getMessage());
                return;
            }

            // destination operation ...
            try
            {
                validateDestination();
                destination = getDestination();
            }
            catch (Exception e)
            {
                onJobFailed(aDriverFeedback,
                    aCommand.getJobLocator(),
                    "unable to open destination stream: " + e.getMessage());
                return;
            }

            try
            {
                doPrint(source, destination, aCommand);
            }
            catch(Exception e)
            {
                // Errors during the copy are reported as a delivery problem rather than a job
                // failure. Bytes already written stay in the file.
                onJobDeliveryProblem(aDriverFeedback,
                    aCommand.getJobLocator(),
                    "unable to transfer data: " + e.getMessage());
                return;
            }

            // final operation ...
            if(!aCommand.isStopped())
                onJobPrinted(aDriverFeedback, aCommand.getJobLocator(), "job printed");
            else
                onJobAborted(aDriverFeedback, aCommand.getJobLocator(), "job aborted");

        }
        finally
        {
            // Runs on every return, including the early ones above, where one or both streams may
            // never have been assigned.
            closeStream(source);
            closeStream(destination);
        }
    }

    /**
     * Hook between opening the streams and reporting the result. It must leave both streams open,
     * because print closes them afterwards.
     */
    protected void doPrint(InputStream aSource, OutputStream aDestination, PrintJobCommand aCommand) throws Exception
    {
        copy(aSource, aDestination, aCommand);
    }


}
