package de.welreren.spooler.oms2oms.http;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.oms2oms.OMS2OMSPrinterDriver;
import com.lh.spooler.workflow.JobHandlerUtil;

import de.welreren.spooler.service.input.SpoolJobProducer;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * The sending side of OMS2OMSJobTransferTest, started in a JVM of its own (working directory
 * run/bin of a temp dir): starts the server as spoolerstart does, sets up its OMS2OMS service
 * (OMS2OMSServerSide: behind the licence check, so created directly) with its OMS2OMS web app on
 * its own port, hands a job in through the local-file input
 * and prints it with the OMS2OMS printer driver to the destination. Writes "SENT locator" or the
 * failure, and stays up (the destination downloads the job data from its OMS2OMS web app) until
 * the done file exists or 60 s have passed.
 * <p/>
 * args: config-dir, output file, done file, own OMS2OMS port, destination OMS2OMS port.
 */
public class OMS2OMSSendRun {

    public static void main(String[] args) throws Exception {
        // spoolerstart is invoked by reflection, as in OMS2OMSReceiveRun, with the same
        // single-argument cast.
        Class.forName("spoolerstart").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] { "-doNotCheckJavaVersion", "-configdir=" + args[0] });
        Spooler spooler = (Spooler) Spooler.getSpoolerInstance();
        File done = new File(args[2]);
        OMS2OMSServerSide side = null;
        try (PrintWriter out = new PrintWriter(args[1], "UTF-8")) {
            try {
                // Set up before the job exists, so its web app can already serve the job data when
                // the destination asks.
                side = new OMS2OMSServerSide(spooler, args[3]);

                SpoolJobProducer producer = spooler.getLocalFileSpoolJobProducerFactory().createProducer();
                try (OutputStream data = producer.open("invoice.txt")) {
                    data.write("data of the oms2oms job".getBytes("ISO-8859-1"));
                }
                Map<String, String> vars = new HashMap<String, String>();
                vars.put("SHOWNAME", "oms2oms-job");
                // a variable of the customer's, which the destination's job keeps
                vars.put("ORDER_ID", "order-4711");
                JobLocator locator = producer.commit("invoice.txt", vars);

                // the print command as PrintJobProcess gives it to a printer's driver
                PrintJobCommand command = new PrintJobCommand(locator) {
                    public File getDataFile() throws Exception {
                        SpoolJob job = JobHandlerUtil.getJob(getJobLocator());
                        return new File(job.getSourceName());
                    }
                };
                new OMS2OMSPrinterDriver(side.getService(), "http", "127.0.0.1", args[4], false).print(command, null);
                // The test expects the last word to be "true".
                out.println("SENT " + locator + " " + spooler.getJobHandler().getJobVariable(locator, "O2O_TRANSFERED"));
            } catch (Throwable t) {
                t.printStackTrace(out);
            }
        }
        // Stays up for the destination's download until the test creates the done file, at most 60
        // s.
        for (long end = System.currentTimeMillis() + 60000; !done.exists() && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        if (side != null) {
            side.stop();
        }
        System.exit(0);
    }
}
