package de.welreren.spooler.input.lpd.util;

import de.welreren.spooler.input.lpd.common.LPDSpoolJob;
import de.welreren.spooler.service.input.SpoolJobProducerException;

import java.io.InputStream;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * What the LPD connection handler does with a received job: create it, write its data file, set
 * the properties of its control file, then commit or roll it back.
 */
public interface SpoolJobHandler {

    /**
     * Creates a new job for one received print job.
     */
    LPDSpoolJob createSpoolJob() throws Exception;

    /**
     * Sets the job properties (from the control file); <code>null</code> clears them.
     */
    void setJobProperties(LPDSpoolJob aLPDSpoolJob, Map<String, String> aProperties) throws Exception;

    /**
     * Reads the data file of a job from the stream: <code>aSize</code> bytes, or with a size of 0
     * up to the end of the stream or a 0 byte.
     */
    void receiveDataStream(LPDSpoolJob aLPDSpoolJob, InputStream aIn, long aSize) throws Exception;

    /**
     * Hands the job on to the spooler.
     * 
     * @return the locator of the new job, as text
     */
    String commitJob(@NotNull LPDSpoolJob aLPDSpoolJob) throws SpoolJobProducerException;

    /**
     * Drops a job that was not received completely.
     */
    void rollbackJob(LPDSpoolJob aLPDSpoolJob);
}
