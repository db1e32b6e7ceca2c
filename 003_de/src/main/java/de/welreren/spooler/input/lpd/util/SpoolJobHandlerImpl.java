/*
 * Carries one LPD print job into a spool-job producer. createSpoolJob attaches a fresh producer,
 * setJobProperties stores the job's properties, and receiveDataStream copies the print data into
 * the producer's entry "in.dat". commitJob or rollbackJob then finishes the producer. A failed
 * transfer rolls the producer back at once and detaches it from the job, so a later commitJob on
 * that job throws and rollbackJob does nothing.
 */
package de.welreren.spooler.input.lpd.util;

import de.welreren.spooler.input.lpd.common.LPDSpoolJob;
import de.welreren.spooler.service.input.SpoolJobProducer;
import de.welreren.spooler.service.input.SpoolJobProducerException;
import de.welreren.spooler.service.input.SpoolJobProducerFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SpoolJobHandlerImpl
    implements SpoolJobHandler
{
    private static final Logger LOGGER = Logger.getLogger(SpoolJobHandlerImpl.class);
    
    private static final int KB_64 = 65536;
    private static final String IN_DAT = "in.dat";

    @NotNull
    private final SpoolJobProducerFactory factory;

    public SpoolJobHandlerImpl(@NotNull SpoolJobProducerFactory aFactory)
    {
        factory = aFactory;
    }

    @Override
    public LPDSpoolJob createSpoolJob() throws Exception {
        LPDSpoolJob lpdSpoolJob = new LPDSpoolJob();
        Map<String, String> properties = new HashMap<>();
        // Every producer starts with the external system id "lpd:unknown"; the job's own
        // properties are passed only later, at commit.
        properties.put("OMS:EXTERNAL-SYSTEM-ID", "lpd:unknown");
        SpoolJobProducer producer = factory.createProducer(properties);
        lpdSpoolJob.setSpoolJobProducer(producer);
        return lpdSpoolJob;
    }

    @Override
    public void setJobProperties(LPDSpoolJob aLPDSpoolJob, Map<String, String> aProperties) throws Exception {
        if (aLPDSpoolJob == null) {
            throw new Exception("no lpd spool job");
        }

        // A null map becomes an empty one, so commitJob gets no null properties by this path.
        if (aProperties == null) {
            aLPDSpoolJob.setProperties(new HashMap<>());
        } else {
            aLPDSpoolJob.setProperties(aProperties);
        }
    }

    @Override
    public void receiveDataStream(LPDSpoolJob aLPDSpoolJob, InputStream aIn, long aSize) throws Exception {
        if (aLPDSpoolJob == null) {
            throw new Exception("no lpd spool job");
        }

        byte[] buffer = new byte[KB_64];
        OutputStream out = null;
        // Stays true until the data has been copied and the output closed; any exception on the
        // way leaves it true and triggers the rollback below.
        boolean rollback = true;
        SpoolJobProducer producer = null;

        try {
            InputStream inStream = new BufferedInputStream(aIn);
            try {
                producer = aLPDSpoolJob.getSpoolJobProducer();
                if (producer == null) {
                    throw new Exception("no producer");
                }
                out = producer.open(IN_DAT);
                long bytesRead = 0;
                
                // With a known size each read is capped at the bytes still missing, so nothing
                // past the job data is copied. For example, aSize 100000 reads at most 65536
                // bytes, then at most 34464. A negative size skips the loop and fails the length
                // check below.
                if (aSize != 0) {
                    long restSize = aSize;
                    LOGGER.debug("Start sending data");
                    while (restSize > 0) {
                        int len;
                        if (buffer.length <= restSize) {
                            len = inStream.read(buffer);
                        } else {
                            len = inStream.read(buffer, 0, (int) restSize);
                        }
                        // End of stream before aSize bytes arrive means the sender delivered too
                        // little.
                        if (len < 0) {
                            throw new IllegalStateException("could not read Input correctly, bytes left : " +
                                restSize);
                        }
                        out.write(buffer, 0, len);
                        bytesRead += len;
                        restSize -= len;
                        // A read of zero bytes while data is still owed is treated as a stalled
                        // stream rather than looped on.
                        if (len == 0 && restSize != 0) {
                            throw new IllegalStateException("could not read Input correctly, bytes left : " +
                                restSize);
                        }
                    }
                    if (bytesRead != aSize) {
                        throw new Exception("could not read Input correctly, bytes to much : " + -restSize);
                    }
                } else {
                    // Size 0 means the length is not known: bytes are copied one at a time until
                    // end of stream or a 0 byte, which ends the data and is not written.
                    LOGGER.debug("Start sending data");
                    // read byte by byte until end of stream or a 0 byte
                    int len = inStream.read(buffer, 0, 1);
                    while (len != -1 && buffer[0] != 0) {
                        out.write(buffer, 0, len);
                        bytesRead += len;
                        len = inStream.read(buffer, 0, 1);
                    }
                }
                LOGGER.debug("bytes read : " + bytesRead);
            } finally {
                // Close errors are ignored, and the transfer still counts as complete.
                if (out != null) {
                    try {
                        out.close();
                    } catch (Throwable ignore) {
                    }
                }
            }
            LOGGER.debug("DataTransfer complete");
            rollback = false;
        } finally {
            if (rollback) {
                if (producer != null) {
                    try {
                        producer.rollback();
                    } catch (Throwable ignore) {
                    }
                    // Detaching the producer keeps commitJob from committing a rolled-back job.
                    aLPDSpoolJob.setSpoolJobProducer(null);
                }
            }
        }
    }

    @Override
    public String commitJob(@NotNull LPDSpoolJob aLPDSpoolJob)
        throws SpoolJobProducerException
    {
        final SpoolJobProducer producer = aLPDSpoolJob.getSpoolJobProducer();
        if (producer == null) {
            throw new IllegalStateException("no SpoolJobProducer");
        }
        
        // The data is committed under the same entry name it was written to, together with the
        // job's properties, and the text of the commit result is returned.
        return producer.commit(IN_DAT, aLPDSpoolJob.getProperties()).toString();
    }
    
    @Override
    public void rollbackJob(LPDSpoolJob aLPDSpoolJob) {
        // A missing job or producer makes this a no-op, and rollback errors are logged, not
        // thrown.
        if (aLPDSpoolJob != null && aLPDSpoolJob.getSpoolJobProducer() != null) {
            try {
                aLPDSpoolJob.getSpoolJobProducer().rollback();
            } catch (Exception e) {
                LOGGER.warn("couldn't roll back spool job");
            }
        }
    }
}
