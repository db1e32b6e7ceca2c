package de.welreren.spooler.input.lpd;

import de.welreren.spooler.input.lpd.util.SpoolJobHandlerImpl;
import de.welreren.spooler.service.input.SpoolJobProducerSessionService;
import de.welreren.spooler.service.input.file.LocalFileSpoolJobProducerFactory;

import java.nio.file.Path;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * instance to start the LPD service.
 *
 */
public class LPDStarter
{

    private static final Logger log = Logger.getLogger(LPDStarter.class);

    private final LPD lpd;
    private final int maxThreads;

    /**
     * create a new LPD Starter instance.
     * 
     * @param aRemoteHost
     *        the remote host name
     * @param aPort
     *        the port, the command-socket is listen.
     * @param aTimeoutMs
     *        IO timeout.
     * @param aKeepOrder
     *        <b>true</b> if order should be keep, otherwise <b>false</b>.
     * @param aMaxThreads
     *        maximum of parallel executing threads.
     * @param aProducerSessionService
     *        the SpoolJobProducerService.
     * @param aLocalWorkDir
     *        the local work dir.
     */
    public LPDStarter(@NotNull String aRemoteHost, int aPort, int aTimeoutMs, boolean aKeepOrder, int aMaxThreads,
                      @NotNull SpoolJobProducerSessionService aProducerSessionService, @NotNull Path aLocalWorkDir)
    {
        LocalFileSpoolJobProducerFactory jobProducerFactory = new LocalFileSpoolJobProducerFactory();
        jobProducerFactory.setService(aProducerSessionService);
        jobProducerFactory.setWorkDir(aLocalWorkDir.toFile());

        maxThreads = aMaxThreads;
        lpd = new LPD(aPort, aMaxThreads, aKeepOrder, aTimeoutMs, aRemoteHost, new SpoolJobHandlerImpl(jobProducerFactory));
    }

    public int getMaxThreads() {
        return maxThreads;
    }
    
    public int getCurrentPoolSize() {
        return lpd.getCurrentPoolSize();
    }

    public void start()
    {
        try
        {
            log.info("lpd starting...");
            lpd.start();
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    public void stop()
    {
        lpd.stop();
    }
}
