package de.welreren.spooler.input.lpd;

import de.welreren.spooler.input.lpd.util.SpoolJobHandlerImpl;
import de.welreren.spooler.service.input.SpoolJobProducerSessionService;
import de.welreren.spooler.service.input.file.LocalFileSpoolJobProducerFactory;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.ApplicationContext;

/**
 * instance to start the LPD service.
 *
 */
public class LPDStarter
{

    private static final Logger log = Logger.getLogger(LPDStarter.class);

    private LPD lpd;
    private int maxThreads;

    // settings given one by one (see the constructor without arguments); the LPD is made on start()
    private ApplicationContext parentContext;
    private String remoteHost;
    private int lpdPort;
    private int timeout;
    private boolean keepOrder;
    private int remotePort;
    private String remoteWorkDir;

    /**
     * create a new LPD Starter instance, to be set up by the setters: the jobs go to the bean
     * <code>jobProducerSessionServiceRemote</code> of the parent context, their data to the
     * remote work dir.
     */
    public LPDStarter()
    {
    }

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
    
    /**
     * Returns 0 before the first start() when this starter was set up through the setters.
     */
    public int getCurrentPoolSize() {
        return lpd != null ? lpd.getCurrentPoolSize() : 0;
    }

    public void setParentContext(ApplicationContext aParentContext) {
        parentContext = aParentContext;
    }

    public void setRemoteHost(String aRemoteHost) {
        remoteHost = aRemoteHost;
    }

    public void setLpdPort(int aLpdPort) {
        lpdPort = aLpdPort;
    }

    public void setTimeout(int aTimeoutMs) {
        timeout = aTimeoutMs;
    }

    public void setKeepOrder(boolean aKeepOrder) {
        keepOrder = aKeepOrder;
    }

    public void setRemotePort(int aRemotePort) {
        remotePort = aRemotePort;
    }

    public void setRemoteWorkDir(String aRemoteWorkDir) {
        remoteWorkDir = aRemoteWorkDir;
    }

    public void setMaxThreads(int aMaxThreads) {
        maxThreads = aMaxThreads;
    }

    /**
     * When built by the no-argument constructor, the first call creates the LPD from the setter
     * values, so parentContext and remoteWorkDir must be set by then. A second call throws
     * IllegalStateException from LPD.start().
     */
    public void start()
    {
        try
        {
            if (lpd == null)
            {
                // This temporary starter is only used to build the LPD; the current maxThreads
                // setting is passed in.
                LPDStarter starter = new LPDStarter(remoteHost, lpdPort, timeout, keepOrder, maxThreads,
                    (SpoolJobProducerSessionService) parentContext.getBean("jobProducerSessionServiceRemote"),
                    Paths.get(remoteWorkDir));
                lpd = starter.lpd;
            }
            log.info("lpd starting...");
            lpd.start();
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            // The error is logged here and still reaches the caller.
            throw e;
        }
    }

    public void stop()
    {
        // Does nothing if no LPD was ever built.
        if (lpd != null)
            lpd.stop();
    }
}
