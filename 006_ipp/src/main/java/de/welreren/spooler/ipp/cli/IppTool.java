/*
 * Runs a command-line IPP client: execute first loads the printer URI and job-monitor pause from
 * ipptool.properties in the working directory, runs the license check, then dispatches on the
 * first argument to one handler. Handlers that read an optional URI argument overwrite the
 * property URI before using it. state, info and print share the one IppConfig field, while test,
 * response and job build their own. print drives a ConfigurablePrinterDriver with a
 * FilePrintJobCommand and a verbose feedback handler, and the static printPDF does the same
 * through PrinterDriverIppClient and returns the job's text or null.
 */
package de.welreren.spooler.ipp.cli;

import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

import de.welreren.spooler.ipp.ConfigurablePrinterDriver;
import de.welreren.spooler.ipp.PrinterDriverIppClient;
import de.welreren.spooler.ipp.PrinterStateClient;
import de.welreren.spooler.ipp.core.IppClient;
import de.welreren.spooler.ipp.core.IppConfig;
import de.welreren.spooler.ipp.core.IppContext;
import de.welreren.spooler.ipp.core.IppJob;
import de.welreren.spooler.ipp.core.IppResponse;
import de.welreren.spooler.ipp.core.IppSpecViolationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <p>Ipp Tool
 * </p>
 */
public class IppTool {

	private static void configureLog4J() {
        String config = "de/welreren/spooler/ipp/cli/cli-log4j.xml";

        URL url = IppTool.class.getClassLoader().getResource(config);

        if( url == null ) {
            throw new RuntimeException("failed to get resource: " + config);
        }

        System.out.println("logging config = " + url);
    }

	private static Logger LOGGER = LoggerFactory.getLogger(IppTool.class);

    /**
     * Set from the printeruri property in setup and overwritten by a URI argument; it stays null
     * when neither supplies one, and then queues fails with a NullPointerException and print
     * rejects a call that gives only a file.
     */
    protected URI printerUri;

    // ConfigurablePrinterDriver.setJobMonitorSleep ( default 400 ms)
    protected Long jobMonitorSleep = null;

    /**
     * When true, execute calls checkLicense before any command, and that check may end the
     * process.
     */
    private boolean checkLicense = true; // DEBUG Lizenz-Prüfung
    /**
     * Shared by state, info and print; test, response and job create separate IppConfig instances.
     */
    private IppConfig ippConfig = new IppConfig();

    /**
     * Any Throwable, including a failed setup, is logged with its stack trace and only its message
     * is printed, so main returns normally instead of ending with an uncaught exception.
     */
    public static void main(String[] args) {
        try {
            IppTool ippTool = new IppTool();
            ippTool.execute(args);
        }
        catch (Throwable t) {
            LOGGER.error("failed to execute", t);

            System.out.println(t.getMessage());
        }
    }

    /** <p>Konstruktor.
     * </p>
     */
    IppTool() {
        LOGGER.info("IppTool Version 20161215");
    }

    /**
     * Loads ipptool.properties from the working directory; a missing file throws
     * FileNotFoundException, so every command, even help, needs that file to be present.
     */
    private void setup() throws Exception {
        System.out.println("using IppClient Version 20170114");

        // ipptool.properties einlesen
        Properties properties = new Properties();
        String filename = "ipptool.properties";
        System.out.println("read file " + filename);
        InputStream in = new FileInputStream(new File(filename));
        properties.load(in);
        in.close();

        // An absent key leaves printerUri null; a malformed value throws URISyntaxException and
        // aborts execute.
        String uri = (String) properties.get("printeruri");
        if( uri != null ) {
            printerUri = new URI(uri);
        }
        System.out.println("printerUri = " + printerUri);

        // A non-numeric jobmonitorsleep throws NumberFormatException; when the key is absent the
        // field stays null and print keeps its 400 ms default.
        String sleep = (String) properties.get("jobmonitorsleep");
        if( sleep != null ) {
            jobMonitorSleep = Long.parseLong(sleep);
            System.out.println("jobMonitorSleep = " + jobMonitorSleep + " ms");
        }
    }

    /** <p>Optionalen printeruri Parameter lesen.
     * </p>
     *
     * @param args Kommando Argumente
     *
     * @throws URISyntaxException
     */
    public void getOptionalPrinterUri(String[] args) throws URISyntaxException
    {
        // Only args[1] is examined: a second argument replaces the property URI, while a call with
        // the command alone keeps it.
        if( args.length > 1 ) {
            printerUri = new URI(args[1]);
            //DEBUG
            LOGGER.info("printeruri = " + printerUri);
        }
    }

    /**
     * setup must run first because the handlers read the printerUri and jobMonitorSleep it fills,
     * and the license check runs before the command is looked at.
     */
    public void execute(String[] args) throws Exception {
        setup();

        if( checkLicense ) {
            checkLicense();
        }

        // With no arguments the help text is shown; an unrecognised first argument prints a notice
        // followed by the same help.
        String command = "help";
        if( args.length > 0 ) {
            command = args[0];
        }

        if( "queues".equals(command) ) {
            queues(args);
        }
        else if( "state".equals(command) ) {
            state(args);
        }
        else if( "test".equals(command) ) {
            test(args);
        }
        else if( "info".equals(command) ) {
            info(args);
        }
        else if( "print".equals(command) ) {
            print(args);
        }
        else if( "java".equals(command) ) {
            java(args);
        }
        else if( "response".equals(command) ) {
            response(args);
        }
        else if( "job".equals(command) ) {
            job(args);
        }
        else if( "help".equals(command) ) {
            help(args);
        }
        else {
            System.out.println("unknown command: " + command);
            help(args);
        }

        System.gc();
        Thread.sleep(500);
    }

    /** <p>Lizenzprüfung.
     * </p>
     */
    protected void checkLicense() {
        // Testlizenz ?
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        // && binds tighter than ||, so this reads as a year beyond the fixed limit, or a
        // zero-based Calendar.MONTH from 6 to 10 in an earlier year; e.g. month 5 passes and month
        // 6 exits.
        if( year > 2017 || month > 5 && month < 11 ) {
            System.out.println("test-license for ipptool expired");
            System.out.println("(unsupported developer build)");

            // Exits with status 0 from inside execute, so no command runs and main's handler never
            // sees it.
            System.exit(0);
        }
    }

    public void queues(String[] args) throws Exception {
        getOptionalPrinterUri(args);

        // Host, port and path are passed separately; java.net.URI returns port -1 when the URI
        // names none.
        String[] queues = PrinterStateClient.getQueues(printerUri.getHost(), printerUri.getPort(), printerUri.getPath());
        for( int i = 0; i < queues.length; i++ ) {
            System.out.println(" "+queues[i]);
        }
    }

    /**
     * Arguments are positional and nested: polling milliseconds, then test seconds, then thread
     * count, each read only if the one before it is present.
     */
    public void test(String[] args) throws Exception {
        LOGGER.info("args.length " + args.length );

        // PrinterStateClient test mit parallelen Status-Abfragen
        //
        ParallelStateTest stateTest = new ParallelStateTest();

        // Test Parameter: <polling-ms> <test-seconds> <max-threads>
        if( args.length > 1 ) {
            String polling = args[1]; // Statusabfrage Interval Millisekunden per Thread
            System.out.println("polling = " + polling);
            // These are static fields of ParallelStateTest, so values set here stay for any later
            // run in the same JVM; a non-numeric argument throws NumberFormatException.
            ParallelStateTest.statePolling = Long.parseLong(polling);

            if( args.length > 2 ) {
                String seconds = args[2]; // Dauer Test in Sekunden
                System.out.println("seconds = " + seconds);
                ParallelStateTest.testTime = Long.parseLong(seconds);

                if( args.length > 3 ) {
                    String max = args[3]; // Maximale Anzahl parallele Threads
                    System.out.println("max = " + max);
                    ParallelStateTest.maxThreads = Long.parseLong(max);
                }
            }
        }

        // Uses printerUri from the properties only, since test never reads a URI argument, and a
        // fresh IppConfig instead of the shared field.
        stateTest.runTest(printerUri, new IppConfig());
    }

    /**
     * Polls printer state once, or repeatedly every given number of seconds until the process is
     * stopped.
     */
    public void state(String[] args) throws Exception {
        // Test Parameter
        int intervalArg = 1;
        // A second argument that is not an optionally signed integer is taken as URI and the
        // interval moves to args[2]; e.g. 'state 5' polls every 5000 ms, 'state <uri> 5' does the
        // same against that URI, and 'state <uri>' polls once.
        if( args.length > 1 && !args[1].matches("[+-]?\\d+") ) {
            getOptionalPrinterUri(args);
            intervalArg = 2;
        }

        PrinterStateClient printerStateClient = new PrinterStateClient(printerUri, ippConfig);

        long interval = 0;
        if( args.length > intervalArg ) {
            try {
                // Any text that fails to parse as a number leaves interval at 0, which means a
                // single poll.
                Long seconds = new Long(args[intervalArg]);
                interval = 1000 * seconds;
            }
            catch( NumberFormatException nfe ) {
                // ignore - testarg undefiniert oder keine Zahl
            }
        }

        while( true ) {
            // The returned array is read at indexes 0 to 2 as state, hint and window title.
            String [] state = printerStateClient.getPrinterState();

            System.out.println("*** Status ***" + "\n" + state[0]);
            System.out.println("*** Hinweis ***" + "\n" + state[1]);
            System.out.println("*** WindowTitle ***" + "\n" + state[2]);

            Thread.sleep(interval);

            // A zero interval means one pass: the sleep above returns at once and the loop ends
            // here; any positive interval loops forever, and a negative one makes Thread.sleep
            // throw IllegalArgumentException.
            if( interval == 0 ) {
                break;
            }
        }
    }

    /**
     * Reads the optional URI from args[1] and prints the printer's attributes as the single string
     * PrinterStateClient returns.
     */
    public void info(String[] args) throws Exception {
        // Test Parameter
        getOptionalPrinterUri(args);

        PrinterStateClient printerStateClient = new PrinterStateClient(printerUri, ippConfig);

        String printerAttributes = printerStateClient.getPrinterAttributes();

        System.out.println(printerAttributes);
    }

    /**
     * args[1] is either a URI followed by the file in args[2], or the file itself, which then
     * needs printerUri from the properties.
     */
    public void print(String[] args) throws Exception {

        if( args.length > 1 ) {
            File file;
            // Only these two prefixes count as a URI; any other text, including another scheme, is
            // taken as a file path.
            if( args[1].startsWith("http:") || args[1].startsWith("ipp:") ) {
                printerUri = new URI(args[1]);
                //DEBUG
                LOGGER.info("printeruri = " + printerUri);

                if( args.length > 2 ) {
                    file = new File(args[2]);
                } else {
                    throw new IllegalArgumentException("missing argument <filename>");
                }
            } else {
                if( printerUri == null ) {
                    throw new IllegalArgumentException("missing argument <printeruri>");
                }
                file = new File(args[1]);
            }

            // Datei lesbar?
            InputStream inputStream = new FileInputStream(file);
            // Opening the file throws FileNotFoundException for a missing or unreadable file
            // before any driver or job is created; the stream is closed at once because only the
            // open is needed as the check.
            inputStream.close();

            // ConfigurablePrinterDriver.print TEST
            // das Kommerz Interface
            FilePrintJobCommand filePrintJobCommand = new FilePrintJobCommand(file);

            // False sends feedback events only to the log, not also to standard output.
            boolean useStdout = false;
            PrinterDriverFeedbackHandlerInt printerDriverFeedbackHandler =
                new VerbosePrinterDriverFeedbackHandler(useStdout);

            // NCPrinterDriver Konfiguration
            Map<String,Object> confi = new HashMap<String,Object>();
            Map<String,String> configMap = new HashMap<String,String>();
            configMap.put("configDir","config");
            configMap.put("printerID","123");
            configMap.put("logDir","log");

            ippConfig.info();

            ConfigurablePrinterDriver ippPrinterDriver = new ConfigurablePrinterDriver(printerUri, ippConfig);

            System.out.println("config: " + ippConfig.getClass().getSimpleName());

            IppClient.createIppClient(printerUri, ippConfig); // TEST
            IppClient.createIppClient(printerUri, ippConfig); // TEST
            IppClient.createIppClient(printerUri, ippConfig); // TEST

            // DEBUG
            ConfigurablePrinterDriver.saveIppCommunication = true;
            ippPrinterDriver.saveFailedRequests = true;
            // The monitor pause defaults to 400 ms here and is replaced by the jobmonitorsleep
            // property when setup found one.
            ippPrinterDriver.setJobMonitorSleep(400l);
            if( jobMonitorSleep != null ) {
                ippPrinterDriver.setJobMonitorSleep(jobMonitorSleep);
            }

            System.out.println("print file " + file.getPath());
            // The done line is printed and close is reached only if print returns without
            // throwing.
            ippPrinterDriver.print(filePrintJobCommand, printerDriverFeedbackHandler);
            System.out.println("print file done");

            ippPrinterDriver.close();
        } else {
            throw new IllegalArgumentException("missing argument <filename>");
        }
    }

    /** <p>IPP Response Datei lesen.
     * </p>
     *
     * @param args Parameter --> &lt;filename&gt;
     * @throws IOException
     */
    public void response(String[] args) throws IOException {
        // Parses the IPP response stored in the file named by args[1] and prints it to standard
        // output; without a file name only a notice is printed.
        if( args.length > 1 ) {
            // Debug
            IppContext context = new IppContext(new IppConfig());

            IppResponse response = new IppResponse(new File(args[1]));
            response.print(System.out);
        }
        else {
            System.out.println("missing filename");
        }
    }

    /** <p>IPP Response Datei als Job Response lesen.
     * </p>
     *
     * @param args Parameter --> &lt;filename&gt;
     * @throws IOException
     */
    public void job(String[] args) throws IOException {
        // Prints the stored response, then, for a successful-ok status, decodes it as a job and
        // prints the job, its detailed status messages, the stop-point flag and the terminated
        // flag.
        if( args.length > 1 ) {
            IppResponse ippResponse = new IppResponse(new File(args[1]));
            ippResponse.print(System.out);
            System.out.println("---");

            // Job Response ausgeben
            if( ippResponse.isSuccessfulOk() ) {
                // Debug
                IppContext context = new IppContext(new IppConfig());

                try {
                    IppJob ippJob = new IppJob(ippResponse);
                    System.out.println(ippJob);

                    List<String> messages = ippJob.getJobDetailedStatusMessages();
                    if( messages != null ) {
                        System.out.println("JobDetailedStatusMessages:");

                        for( Iterator<String> ti = messages.iterator(); ti.hasNext(); )
                        {
                            // print, not println: the messages are joined without separators and a
                            // single newline follows them all.
                            System.out.print(ti.next());
                        }
                        System.out.println("");
                    }

                    // TEST
                    if( ippJob.isProcessingToStopPoint() ) {
                        System.out.println("job is processing to stop point");
                    }

                    System.out.println("isTerminated() = " + ippJob.isTerminated() );
                }
                catch( IppSpecViolationException isv ) {
                    // A response that breaks the IPP rules is logged by exception class and
                    // message only, followed by a hex dump of the raw response.
                    LOGGER.error(isv.getClass().getSimpleName() + ": " + isv.getMessage());
                    ippResponse.hexDump(System.out);
                }
            }
            else {
                // A non-successful response is printed again through toString after the print
                // output above.
                System.out.println(ippResponse);
            }
        }
        else {
            System.out.println("missing filename");
        }
    }

    /**
     * Lists each key of the system properties table with its value, then the JVM default charset;
     * the arguments are not read.
     */
    public void java(String[] args) {
        Properties p = System.getProperties();

        for( Enumeration<Object> e = p.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            Object value = p.getProperty((String)key);
            // %-30s left-aligns the key in a 30-character column; longer keys just push the value
            // further right.
            System.out.println(String.format("%-30s = %s", key, value));
        }
        System.out.println("java.charset: " + Charset.defaultCharset());
    }

    /**
     * Prints a fixed command summary whatever args holds.
     */
    public void help(String[] args) {
        System.out.println("available commands:\n queues [uri]\n state [uri]\n info [uri]\n print [uri] < file> [jobmonitorsleep]\n java\n help");
    }

    /** <p>Datei drucken.
     * </p>
     *
     * @param printerUri printer URI
     * @param pdfFile PDF File
     *
     * @throws Exception
     */
    public static String printPDF(URI printerUri, File pdfFile) throws Exception {
        // das Kommerz Interface
        FilePrintJobCommand filePrintJobCommand = new FilePrintJobCommand(pdfFile);

        // Feedback events go to the log without being echoed to standard output.
        boolean useStdout = false;
        PrinterDriverFeedbackHandlerInt printerDriverFeedbackHandler =
            new VerbosePrinterDriverFeedbackHandler(useStdout);

        // NCPrinterDriver Konfiguration
        Map<String,String> vars = new HashMap<String,String>();

        // Being static, this path runs neither setup nor the license check, and uses
        // PrinterDriverIppClient with an empty variable map instead of ConfigurablePrinterDriver
        // and the shared IppConfig.
        PrinterDriverIppClient ippPrinterDriver = new PrinterDriverIppClient(printerUri, vars);

        //DEBUG
        ippPrinterDriver.saveFailedRequests = false;
        // A fixed 1500 ms monitor pause; the jobmonitorsleep property plays no part here.
        ippPrinterDriver.setJobMonitorSleep(1500l);

        LOGGER.warn("*** print file " + pdfFile.getPath());
        ippPrinterDriver.print(filePrintJobCommand, printerDriverFeedbackHandler);

        // Fetched after print returns; when it is null nothing is logged and null is returned.
        IppJob job = ippPrinterDriver.getJob();
        LOGGER.warn("*** print file done");

        if( job != null ) {
            LOGGER.warn("*** " + job.toString());
        }

        return job != null ? job.toString() : null;
    }

    public static String simu = "ipp://127.0.0.1:8632/printers/colorlaser";
    public static String canon1 = "ipp://127.0.0.1:8632/printers/colorlaser";
    public static String pdf2 = "2pages.pdf";
    public static String pdf20 = "20pages.pdf";
}
