package com.lh.spooler.workflow;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.workflow.event.SpoolJobEventListenerInt;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.file.FilePrinterDriverDescriptor;
import de.welreren.spooler.ws.search.SearchService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * Started by JobWorkflowTest in a JVM of its own (working directory run/bin of a temp dir): starts
 * the server as spoolerstart does and prints what it sees as "RESULT key=value" lines.
 * <p/>
 * args: config-dir, "first" (upload a job by HTTP and wait until it is printed) or "again" (the
 * restarted server, which at last deletes the job), output file, HTTP port; both list the printers
 * and jobs and search the index through its HttpInvoker export (/oms/remoting/searchService).
 */
public class JobWorkflowRun {

    public static void main(String[] args) throws Exception {
        // spoolerstart is in the default package
        Class.forName("spoolerstart").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] { "-doNotCheckJavaVersion", "-configdir=" + args[0] });
        // When spoolerstart's main returns, the server is running in this JVM; this fetches the
        // instance it created.
        Spooler spooler = (Spooler) Spooler.getSpoolerInstance();
        AbstractJobHandler jh = spooler.getJobHandler();
        try {
            if ("first".equals(args[1])) {
                // Each state change is recorded as "locator:STATE" in the order it arrives. The
                // test checks that order.
                final List<String> states = Collections.synchronizedList(new ArrayList<String>());
                jh.addSpoolJobEventListener(new SpoolJobEventListenerInt() {
                    public void spoolJobStateUpdated(SpoolJob aJob, Integer aOldState, Integer aNewState) {
                        states.add(aJob.getJobLocator() + ":" + SpoolJob.getStateName(aNewState));
                    }
                });

                // handed in by HTTP upload, as a client does
                JobLocator job = upload(Integer.parseInt(args[3]), "hello.txt", "hello world\nline 2\n", "acme");
                result("job", job);

                // Waits up to 30 s for the info-job to finish, then one more second for state
                // events that arrive late. On timeout it carries on, and the results show how far
                // the job got.
                long end = System.currentTimeMillis() + 30000;
                while (System.currentTimeMillis() < end && !jh.getJob(job).getInfoJob().isFinished(false)) {
                    Thread.sleep(100);
                }
                Thread.sleep(1000);
                result("states", states);
                result("datatype", jh.getJobVariable(job, "DATATYPE"));
                result("task", jh.getJobVariable(job, "TASKNAME"));
            }
            List<String> printers = new ArrayList<String>();
            for (PrinterDescriptor printer : spooler.getPrinterManager().enumerate()) {
                printers.add(printer.getName() + ":" + ((FilePrinterDriverDescriptor) printer.getDriverDescriptor()).getOutputFileName());
            }
            result("printers", printers);
            List<String> jobs = new ArrayList<String>();
            for (Object next : jh.getJobLocators()) {
                SpoolJob job = jh.getJob((JobLocator) next);
                // One entry per job, for example "[5:5]:PRINTED:1", where the last number is the
                // count of children.
                jobs.add(next + ":" + SpoolJob.getStateName(job.getState()) + ":" + job.getChilds().size());
            }
            result("jobs", jobs);
            // the index is fed from the job handler's events once a second; searched as a remote
            // caller does, through the HttpInvoker export of the web app /oms
            HttpInvokerProxyFactoryBean remote = new HttpInvokerProxyFactoryBean();
            remote.setServiceUrl("http://127.0.0.1:" + args[3] + "/oms/remoting/searchService");
            remote.setServiceInterface(SearchService.class);
            remote.afterPropertiesSet();
            SearchService search = (SearchService) remote.getObject();
            List found = Collections.emptyList();
            long end = System.currentTimeMillis() + 15000;
            // Waits up to 15 s for at least three hits: the info-job, the job and its child.
            while (System.currentTimeMillis() < end && (found = search.find("CUSTOMER:acme")).size() < 3) {
                Thread.sleep(200);
            }
            // Sorted by text so the printed list can be compared as a string.
            Collections.sort(found, (a, b) -> a.toString().compareTo(b.toString()));
            result("search", found);
            result("search-other", search.find("CUSTOMER:nobody"));

            if ("again".equals(args[1])) {
                // delete the info-job with its jobs: gone from the store, its data and the index
                JobLocator infoJob = (JobLocator) jh.getJobLocators().get(0);
                String home = jh.getJobVariable(infoJob, "JOB_HOME");
                jh.removeJob(infoJob);
                end = System.currentTimeMillis() + 15000;
                while (System.currentTimeMillis() < end
                        && (!jh.getJobLocators().isEmpty() || !search.find("CUSTOMER:acme").isEmpty())) {
                    Thread.sleep(200);
                }
                result("deleted-jobs", jh.getJobLocators());
                result("deleted-search", search.find("CUSTOMER:acme"));
                // "unknown" when the job had no JOB_HOME variable.
                result("deleted-home", home == null ? "unknown" : new File(home).exists() ? "exists" : "gone");
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            System.out.flush();
            // Ends the JVM even while server threads are still running, so the test's waitFor
            // returns.
            System.exit(0);
        }
    }

    /**
     * POSTs the file (multipart, form field CUSTOMER) to the upload-job servlet and reads the
     * locator of the new job from the answer.
     */
    private static JobLocator upload(int aPort, String aName, String aContent, String aCustomer) throws Exception {
        // nanoTime makes the boundary differ on each call.
        String boundary = "----jobs" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + aPort + "/oms/upload-job").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"CUSTOMER\"\r\n\r\n" + aCustomer + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + aName + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + aContent + "\r\n--" + boundary + "--\r\n";
        try (OutputStream out = c.getOutputStream()) {
            // Encoded as US-ASCII, so the name and content have to be ASCII.
            out.write(body.getBytes(StandardCharsets.US_ASCII));
        }
        String answer;
        // Error answers are read too, so the exception below can show them.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            answer = new String(readAll(in), StandardCharsets.UTF_8);
        }
        // Expects "<job-locator>[a:b]</job-locator>" somewhere in the answer; "[12:13]" gives
        // JobLocator(12, 13).
        Matcher m = Pattern.compile("<job-locator>\\[(\\d+):(\\d+)\\]</job-locator>").matcher(answer);
        if (!m.find()) throw new IllegalStateException("upload answered " + c.getResponseCode() + ": " + answer);
        return new JobLocator(Long.valueOf(m.group(1)), Long.valueOf(m.group(2)));
    }

    private static byte[] readAll(InputStream aIn) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops at end of stream (-1). A read of 0 cannot happen with a non-empty buffer.
        for (int n; (n = aIn.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void result(String aKey, Object aValue) {
        System.out.println("RESULT " + aKey + "=" + aValue);
    }
}
