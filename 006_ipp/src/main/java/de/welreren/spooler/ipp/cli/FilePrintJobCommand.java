/*
 * Wraps a local file as a print job command: each instance gets a job locator numbered from a
 * class-wide counter and named after the file, getDataFile hands the file out, and stop only
 * raises the inherited stopped flag that toString reports.
 */
package de.welreren.spooler.ipp.cli;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.PrintJobCommand;

import de.welreren.spooler.ipp.IPPJobLocator;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <p>Implementierung von {@link PrintJobCommand} für die Ausgabe einer Datei.
 * </p>
 */
public class FilePrintJobCommand extends PrintJobCommand {

    private static Logger LOGGER = LoggerFactory.getLogger(FilePrintJobCommand.class);

    /** <p>auszugebende Datei.
     * </p>
     */
    private File file;

    private static long id = 1;

    public FilePrintJobCommand(File aFile) {
        // Post-increment gives the first command number 1 and the next 2; the job name is the bare
        // file name without its directory.
        super(new IPPJobLocator(new JobLocator(id++,0l)).jobName(aFile.getName()));

        file = aFile;
    }

    @Override
    public File getDataFile() {
        return file;
    }

    /** <p>Bearbeitung des Auftrags unterbrechen.
     * </p>
     */
    public void stop() {
        LOGGER.info("stop");
        // Kommando 'stopped' markieren
        setStopped(true);
    }

    @Override
    public String toString() {
        return String.format("FilePrintJobCommand%s: %s", isStopped()?" (stopped)":"", file.getPath());
    }
}
