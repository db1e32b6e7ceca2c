/*
 * Fax printer driver that keeps the fax descriptor and the map of string variables given at
 * construction. Its print method has an empty body, so it writes no data and makes no call to the
 * feedback handler.
 */
package com.lh.spooler.printer2.fax;

import com.lh.spooler.printer2.AbstractPrinterDriver;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

import de.welreren.spooler.printer.fax.FaxPrinterDriverDescriptor;

import java.util.Map;

/**
 * PrinterDriver for fax output. Printing is not implemented.
 */
public class FaxPrinterDriver extends AbstractPrinterDriver
{

    private FaxPrinterDriverDescriptor descriptor;
    /**
     * Holds the caller's map reference as passed, not a copy.
     */
    private Map<String, String> variables;

    public FaxPrinterDriver(FaxPrinterDriverDescriptor aDescriptor, Map<String, String> aVars)
    {
        descriptor = aDescriptor;
        variables = aVars;
    }

    @Override
    public void print(PrintJobCommand aCommand, PrinterDriverFeedbackHandlerInt aDriverFeedback) throws Exception
    {
    }

}
