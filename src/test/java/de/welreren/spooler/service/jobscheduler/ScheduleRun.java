package de.welreren.spooler.service.jobscheduler;

import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.workflow.event.SpoolJobEventListenerInt;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Started by JobScheduleInRunningServerTest in a JVM of its own (working directory run/bin of a
 * temp dir): starts the server as spoolerstart does and writes the schedules its job scheduling
 * service holds ("SCHEDULE name active") and the jobs it sees ("JOB schedule-name order",
 * "PRINTED schedule-name locator"), until a job of the schedule named in args[2] is printed or
 * 60 s have passed.
 * <p/>
 * args: config-dir, output file, schedule name.
 */
public class ScheduleRun {

    public static void main(String[] args) throws Exception {
        // spoolerstart is in the default package, which can't be imported here, hence the
        // reflection. The cast to Object passes the array as the single main argument.
        Class.forName("spoolerstart").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] { "-doNotCheckJavaVersion", "-configdir=" + args[0] });
        Spooler spooler = (Spooler) Spooler.getSpoolerInstance();
        final List<String> jobs = Collections.synchronizedList(new ArrayList<String>());
        spooler.getJobHandler().addSpoolJobEventListener(new SpoolJobEventListenerInt() {
            public void spoolJobStateUpdated(SpoolJob aJob, Integer aOldState, Integer aNewState) {
                String line = "JOB " + aJob.getVar("SCHEDULE_NAME") + " " + aJob.getVar("ORDER");
                // A job reports several state changes, but its JOB line is kept only once.
                if (!jobs.contains(line)) {
                    jobs.add(line);
                }
                if (SpoolJob.PRINTED.equals(aNewState)) {
                    // The locator makes every PRINTED line distinct.
                    jobs.add("PRINTED " + aJob.getVar("SCHEDULE_NAME") + " " + aJob.getJobLocator());
                }
            }
        });
        try (PrintWriter out = new PrintWriter(args[1], "UTF-8")) {
            try {
                for (JobSchedule s : spooler.getJobSchedulingService().getSchedules()) {
                    out.println("SCHEDULE " + s.getName() + " " + s.isActive());
                }
                // The trailing space keeps a schedule whose name merely begins with args[2] from
                // matching.
                String expected = "PRINTED " + args[2] + " ";
                long end = System.currentTimeMillis() + 60000;
                // Polls every 200 ms, stopping at the first match or after 60 s.
                for (boolean seen = false; !seen && System.currentTimeMillis() < end; Thread.sleep(200)) {
                    // Iterating a synchronized list needs its lock, because the listener adds to
                    // it from other threads.
                    synchronized (jobs) {
                        for (String job : jobs) {
                            seen |= job.startsWith(expected);
                        }
                    }
                }
            } catch (Throwable t) {
                // The stack trace goes into the output file, so it shows up in the test's failure
                // message.
                t.printStackTrace(out);
            }
            synchronized (jobs) {
                for (String job : jobs) {
                    out.println(job);
                }
            }
        }
        // Ends the JVM, which the server's threads would otherwise keep running.
        System.exit(0);
    }
}
