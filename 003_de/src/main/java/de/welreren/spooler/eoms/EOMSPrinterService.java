/*
 * Declares printing a spool job command with given properties, and aborting a spool job.
 */
package de.welreren.spooler.eoms;

import com.lh.spooler.SpoolJob;
import com.lh.spooler.printer2.PrintJobCommand;

import java.util.Properties;

public interface EOMSPrinterService {

    void print(PrintJobCommand aCommand, Properties aProps)
            throws Exception;

    void abort(SpoolJob aSpoolJob);
}
