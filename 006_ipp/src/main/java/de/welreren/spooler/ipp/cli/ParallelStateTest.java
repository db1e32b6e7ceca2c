/*
 * Load-tests printer-state polling: runTest starts maxThreads threads, each creating a fresh
 * PrinterStateClient for every poll, and joins them all before returning. The static settings are
 * read when each worker is constructed, so callers such as IppTool set them before calling
 * runTest. main runs the test with the defaults against a fixed local printer URI.
 */
package de.welreren.spooler.ipp.cli;

import de.welreren.spooler.ipp.PrinterStateClient;
import de.welreren.spooler.ipp.core.IppConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <p>Test.
 * Threads mit PrinterStateClient(printerUri, ippConfig) triggern ...
 * </p>
 */
public class ParallelStateTest {

    // Logging
    private static Logger LOGGER = LoggerFactory.getLogger(ParallelStateTest.class);

    // Statusabfrage Interval Millisekunden per Thread
    public static long statePolling = 3000l;

    // Maximale Anzahl parallele Threads
    public static long maxThreads = 1;

    // Dauer Test in Sekunden
    public static long testTime = 30;

    /** <p>main().
     * </p>
     *
     * @param args Programmargumente
     */
    public static void main(String[] args) {
        try {
            ParallelStateTest test = new ParallelStateTest();
            test.test();
        }
        catch( Exception ex ) {
            LOGGER.error("main failed", ex);
        }
    }

    public void test() throws Exception {
        String uri1 = "ipp://127.0.0.1:8632/printers/laser";
        String uri2 = "ipp://203.0.113.10/ipp/print/imagePRESS6010S";
        URI printerUri = new URI(uri1);

        IppConfig ippConfig = new IppConfig();
        ippConfig.info();
        runTest(printerUri, ippConfig);
    }

    /** <p>Test.
     * </p>
     *
     * @param printerUri URI Drucker
     * @param ippConfig Drucker Konfiguration
     * @throws InterruptedException
     */
    protected void runTest(URI printerUri, IppConfig ippConfig) throws InterruptedException {
        long max = maxThreads;

        List<Thread> threads = new ArrayList<Thread>();

        // Each thread starts as soon as it is created, so early workers poll while later ones are
        // still being made; a maxThreads of 0 or less starts none and runTest returns at once.
        for( int t=1; t<=max; t++ ) {
			Thread thread = new Thread(new RunnableStateClient(printerUri, ippConfig));
			thread.start();
            threads.add(thread);
        }

        // Warten bis alle Threads beendet.
        LOGGER.info("waiting for threads");
        // Joins in start order, so runTest returns only after every worker has finished its polls
        // or failed.
        for( Iterator<Thread> ti = threads.iterator(); ti.hasNext(); ) {
            Thread thread = ti.next();
            LOGGER.info("wait/join thread " + thread.getName());
            thread.join();
        }
    }

    // Inner Class
    //
    protected class RunnableStateClient implements Runnable {

        URI printerUri;
    	IppConfig ippConfig;

        //test - Anzahl
        long polls = testTime * 1000 / statePolling;

        /**
         * Instance initialisers run before this body, so polls is fixed here from the static
         * settings: the defaults give 30 * 1000 / 3000 = 10 polls, and a statePolling of 0 throws
         * ArithmeticException.
         */
        RunnableStateClient(URI printerUri, IppConfig ippConfig) {
            this.printerUri = printerUri;
            this.ippConfig = ippConfig;
        }

        @Override
        public void run() {
            LOGGER.info("run() start, thread " + Thread.currentThread().getName());

            // while (0 < count--) runs exactly polls times, e.g. 10 iterations for 10, with each
            // worker counting down its own copy.
            long count = polls;

            try {
                while( 0 < count-- ) {
                    PrinterStateClient printerStateClient = new PrinterStateClient(printerUri, ippConfig);

                    // per Statusabfragen
                    String [] state = printerStateClient.getPrinterState();

                    // Warten auf nächsten Poll
                    Thread.sleep(statePolling);
                }
            }
            catch( Exception ex ) {
                count = -1;

                // The first exception ends only this worker's loop while the other threads go on,
                // and the exception itself is not logged.
                LOGGER.error("printerStateClient.getPrinterState failed, thread " + Thread.currentThread().getName());
            }

            LOGGER.info("run() done, thread " + Thread.currentThread().getName());
        }
    }
}
