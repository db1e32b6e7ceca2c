/*
 * Listens on a TCP port at a configured host address and hands each accepted connection, as an
 * LPDClient, to a thread pool. start() runs this object on its own daemon thread. That thread's
 * run() builds the pool, loops over accept() until the volatile stop flag is set, and then shuts
 * the pool down. The keep-order setting chooses between a single worker fed by an unbounded queue
 * and a growing pool of worker threads. stop() sets the flag and joins the daemon thread, so it
 * returns only after the pool has been shut down.
 */
package de.welreren.spooler.input.lpd;

import EDU.oswego.cs.dl.util.concurrent.BoundedBuffer;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import de.welreren.spooler.input.lpd.util.SpoolJobHandler;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LPD
    implements Runnable
{

    private static final Logger log = Logger.getLogger(LPD.class);
    private static final int MIN_THREADS = 2;
    private static final long KEEP_ALIVE_POOLED_THREAD_MS = 60 * 1000;
    
    /**
     * Written by start() and stop() on caller threads and read by the accept loop on the daemon
     * thread, hence volatile.
     */
    private volatile boolean stopMe;
    private final int commandPort;
    private final int maxThreads;
    private final boolean keepOrder;
    private final int timeout;
    @NotNull
    private final String host;
    @NotNull
    private final SpoolJobHandler jobHandler;

    /**
     * Null until setUp() runs on the daemon thread, so getCurrentPoolSize() reports 0 until then.
     */
    protected PooledExecutor executor;
    
    private Thread thread;

    /**
     * create a new LPD instance.
     * 
     * @param aCommandPort
     *        the port, the command-socket should be listen.
     * @param aMaxThreads
     *        the maximum of parallel executing threads.
     * @param aKeepOrder
     *        <b>true</b> if should be keep the order, otherwise <b>false</b>.
     * @param aTimeout
     *        an io timeout.
     * @param aHost
     *        the host
     * @param aJobHandler
     *        the SpoolJobHandler.
     */
    public LPD(int aCommandPort, int aMaxThreads, boolean aKeepOrder, int aTimeout,
               @NotNull String aHost, @NotNull SpoolJobHandler aJobHandler)
    {
        commandPort = aCommandPort;
        maxThreads = aMaxThreads;
        keepOrder = aKeepOrder;
        timeout = aTimeout;
        host = aHost;
        jobHandler = aJobHandler;
    }
    
    public int getCurrentPoolSize() {
        return (executor != null ? executor.getPoolSize() : 0);
    }

    private void setUp()
    {
        // In keep-order mode one thread is pre-started and the queue is unbounded, so accepted
        // connections wait in line and are served in the order they were accepted. The negative
        // keep-alive stops that thread from ending while idle.
        if (keepOrder)
        {
            executor = new PooledExecutor(new LinkedQueue());
            executor.setThreadFactory(new ThreadFactory()
            {
                int cnt = 0;

                @Override
                public Thread newThread(Runnable aRunnable)
                {
                    Thread t = new Thread(aRunnable);
                    t.setName("lpd{queue}[" + (cnt++) + "]");
                    return t;
                }
            });
            executor.setKeepAliveTime(-1);
            executor.createThreads(1);
        } else {
            // Otherwise the pool may grow to twice maxThreads, with a two-slot hand-off buffer.
            // For example, maxThreads 5 allows 10 workers, two of them pre-started and kept, the
            // rest ending after 60 s idle.
            executor = new PooledExecutor(new BoundedBuffer(MIN_THREADS), MIN_THREADS * maxThreads);
            executor.setThreadFactory(new ThreadFactory()
            {
                int cnt = 0;

                @Override
                public Thread newThread(Runnable aRunnable)
                {
                    Thread t = new Thread(aRunnable);
                    t.setName("lpd{pool}[" + (cnt++) + "]");
                    return t;
                }
            });
            executor.setKeepAliveTime(KEEP_ALIVE_POOLED_THREAD_MS);
            executor.setMinimumPoolSize(MIN_THREADS);
            executor.createThreads(MIN_THREADS);
        }
        log.info("started: max-threads[" + maxThreads + "] keep-order["
            + keepOrder + "]");
    }

    private void tearDown()
    {
        if (executor != null) {
            try {
                // shutdownNow interrupts running workers; a failure here is only logged, so run()
                // still finishes.
                executor.shutdownNow();
            } catch (Throwable t) {
                log.warn("can not shutdown thread-pool: " + t.getMessage());
            }
        }
    }

    private void doRun() throws Exception {
        // The backlog of pending connections equals maxThreads, and host is resolved through
        // InetAddress. try-with-resources closes the socket when the loop ends or fails.
        try (ServerSocket serverSocket = new ServerSocket(commandPort, maxThreads, InetAddress.getByName(host))) {
            // accept() gives up every 2 s so the loop can re-check stopMe; stop() may therefore
            // wait up to about 2 s.
            serverSocket.setSoTimeout(2000);
            
            while(!stopMe) {
                try {
                    final Socket connection = serverSocket.accept();
                    // A connection accepted after stop() was called is not passed to the pool.
                    if (!stopMe) {
                        executor.execute(new LPDClient(jobHandler, connection, timeout));
                    }
                }
                catch (SocketTimeoutException ignored) {
                }
            }
        }
    }

    @Override
    public void run()
    {
        // Any error, including a failed bind, is logged rather than thrown, and tearDown always
        // runs.
        try
        {
            setUp();
            doRun();
        }
        catch (Throwable t)
        {
            log.error("lpd error", t);
        }
        finally
        {
            tearDown();
        }
    }

    public synchronized void start()
    {
        // thread is never cleared, so start() throws even after stop(); an LPD instance runs only
        // once.
        if (thread != null)
            throw new IllegalStateException("already started");

        thread = new Thread(this);
        thread.setName("lpd-daemon@" + thread.hashCode());
        stopMe = false;
        thread.start();
    }

    public synchronized void stop()
    {
        stopMe = true;
        // Before start() there is nothing to join; an interrupted join is swallowed.
        if (thread != null)
        {
            try
            {
                thread.join();
            }
            catch (Throwable ignore)
            {
                // stopping...
            }
        }
    }
}
