/*
 * Runs job searches for a connection on background threads and cancels them on request. A find
 * command starts a new search thread, which registers itself in a shared synchronized map under
 * its search ID, searches the connection's scope locators and reports success or failure back to
 * the connection. A stop command removes the entry from the map and sets its stop flag, which the
 * search loops check. A stopped search ends silently, without a success or failure callback.
 */
package de.welreren.spooler.job.command.processor;

import com.lh.spooler.FilterableInt;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.session.Connection;
import com.lh.spooler.workflow.AbstractJobHandler;

import de.welreren.spooler.command.ShowErrorMessage_CMD;
import de.welreren.spooler.command.processor.AbstractSpoolerCommandProcessor;
import de.welreren.spooler.job.command.FindJob_CMD;
import de.welreren.spooler.job.command.StopJobSearch_CMD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SearchJobProcessor extends AbstractSpoolerCommandProcessor
{
    private static final Logger log = Logger.getLogger("spooler.processor.find-job");

    /**
     * Orders locators by info-job ID from high to low, because the arguments are compared in
     * reverse.
     */
    private static final Comparator<JobLocator> SEARCH_COMPORATOR = new Comparator<JobLocator>()
    {
        public int compare(JobLocator aOne,
                           JobLocator aTwo)
        {
            return aTwo.getInfoJobID().compareTo(aOne.getInfoJobID());
        }
    };

    /**
     * Running searches by search ID, shared between the command thread and the search threads,
     * hence the synchronized map.
     */
    private Map<String, SearchProcessor> active;


    public SearchJobProcessor(Connection aConnection)
    {
        super(aConnection);
        this.active = Collections.synchronizedMap(new HashMap<String, SearchProcessor>());
    }

    /**
     *
     * @param aMessage
     *
     * @throws Exception
     */
    private void processFindJobMessage(FindJob_CMD aMessage) throws Exception
    {
        // Returns as soon as the thread is started; results arrive through the connection's
        // callbacks.
        new SearchProcessor(aMessage).start();
    }

    /**
     *
     * @param aMessage
     *
     * @throws Exception
     */
    private void processStopSearchMessage(StopJobSearch_CMD aMessage) throws Exception
    {
        // An unknown or already finished search ID yields null and is ignored.
        SearchProcessor processor = this.active.remove(aMessage.getSearchID());
        if (processor != null)
        {
            processor.stop();
        }
    }

    public void processMessage(Object aMessage) throws Exception
    {
        if (aMessage instanceof FindJob_CMD)
        {
            processFindJobMessage((FindJob_CMD) aMessage);
        }
        else if (aMessage instanceof StopJobSearch_CMD)
        {
            processStopSearchMessage((StopJobSearch_CMD) aMessage);
        }
        else
        {
            throw new RuntimeException("unknown message class: " + aMessage.getClass().getName());
        }
    }


    /**
     * processor for find job command
     */
    private class SearchProcessor implements Runnable
    {
        private FindJob_CMD command;
        /** flag - if <tt>true</tt> then search thread was stopped */
        private boolean stopMe;

        /**
         * build up new processor instance
         * @param aCommand command to search for
         */
        public SearchProcessor(FindJob_CMD aCommand)
        {
            this.command = aCommand;
        }

        /**
         * start processor and search in new background thread
         * 
         * @throws Exception
         */
        public synchronized void start() throws Exception
        {
            Thread t = new Thread(this);
            t.setName("SearchJob@" + t.hashCode());
            // The flag is reset before the thread starts, so a new search always begins unstopped.
            this.stopMe = false;
            t.start();
        }

        public synchronized void stop()
        {
            this.stopMe = true;
        }

        /**
         * run before run thread
         *
         * @throws Exception
         */
        private void setUp() throws Exception
        {
            // Registration happens on the search thread, so the ID can be stopped only once run
            // has begun.
            SearchJobProcessor.this.active.put(this.command.getSearchID(), this);
            log.info("search started: "  + this.command.getSearchID());
        }

        /**
         * run after run thread
         */
        private void tearDown()
        {
            SearchJobProcessor.this.active.remove(this.command.getSearchID());
            log.info("search terminated: " + this.command.getSearchID());
        }

        /**
         *
         * @throws Exception
         */
        private void doMain() throws Exception
        {
            try
            {
                JobLocator locator = null;
                if (isJobIDSearch(this.command))
                {
                    // The single variable's value is converted through toString to a Long; a
                    // non-numeric value throws NumberFormatException, which the general catch
                    // below turns into a failed search and an error message.
                    Long id = new Long(this.command.getVariables().values().iterator().next().toString());
                    locator =  doSearchByJobID(id);
                }
                else
                {
                    locator = doSearchByVariables(this.command);
                }

                if (locator != null)
                {
                    getConnection().onJobSearchSucced(locator, this.command.getSearchID());
                }
                else
                {
                    getConnection().onJobSearchFailed(this.command.getSearchID());
                }
            }
            catch (InterruptedException e)
            {
                // ok - search was interrupted
            }
            catch (Throwable t)
            {
                // Errors from either search mode end here, so the client still gets a failure
                // callback.
                log.error(t.getMessage(), t);
                getConnection().onJobSearchFailed(this.command.getSearchID());
                getConnection().sendMessage(new ShowErrorMessage_CMD("search error"), false);
            }
        }


        /**
         *
         * @param aCommand
         *
         * @return flag - true if command seach only for one value - job-id
         */
        private boolean isJobIDSearch(FindJob_CMD aCommand)
        {
            boolean result = false;
            // Only a command with exactly one variable can be an ID search; the key is compared
            // without case, so "jobid" also matches.
            if (aCommand.getVariables().size() == 1)
            {
                String key = aCommand.getVariables().keySet().iterator().next().toString();
                result = key.equalsIgnoreCase("JOBID") || key.equalsIgnoreCase("INFOJOBID");
            }
            return result;
        }

        /**
         * seach for all values of variables (AND)
         *
         * @param aCommand
         *
         * @return job locator or <tt>null</tt>
         *
         * @throws Exception
         */
        private JobLocator doSearchByVariables(FindJob_CMD aCommand) throws Exception
        {
            JobLocator result = null;
            AbstractJobHandler jh = getConnection().getSpooler().getJobHandler();
            Iterator it = getConnection().getScopeLocators().iterator();
            // Scope locators are scanned in list order and the first matching job wins; the scan
            // also ends once the stop flag is set.
            while (it.hasNext() && result == null && !this.stopMe)
            {
                JobLocator next = (JobLocator) it.next();
                // Locators without a job view are skipped.
                FilterableInt job = jh.getJobViewFilterable(next);
                if (job != null)
                {
                    boolean matched = true;
                    for (Iterator<Map.Entry> iit = aCommand.getVariables().entrySet().iterator(); iit.hasNext() && matched && !this.stopMe;)
                    {
                        Map.Entry entry = iit.next();
                        // Each command value must equal the job's variable of the same name; the
                        // first mismatch ends the inner loop and rejects the job.
                        matched = entry.getValue().equals(job.getVar(entry.getKey().toString()));
                    }
                    if (matched)
                    {
                        result = next;
                    }
                }
            }
            // Checked after the loops so that a stopped search throws instead of returning a
            // partial result; doMain swallows this exception.
            if (this.stopMe)
            {
                throw new InterruptedException("search interrupted");
            }
            return result;
        }

        /**
         * search for job-id
         *
         * @param aJobID
         *
         * @return job locator or <tt>null</tt>
         *
         * @throws Exception
         */
        private JobLocator doSearchByJobID(Long aJobID) throws Exception
        {
            JobLocator result = null;
            AbstractJobHandler jh = getConnection().getSpooler().getJobHandler();
            List locators = getConnection().getScopeLocators();
            // binarySearch below needs the list sorted by the same natural order; Collections.sort
            // sorts the returned list in place.
            Collections.sort(locators);

            // try to find info-job first
            JobLocator ijLocator = new JobLocator(aJobID, aJobID);
            // A hit means the ID itself belongs to a listed info-job, and the locator built with
            // the ID in both places is returned.
            result = Collections.binarySearch(locators, ijLocator) >= 0 ? ijLocator : null;
            if (result == null)
            {
                List<JobLocator> ijLocators = new ArrayList<JobLocator>();
                Iterator it = locators.iterator();
                while (it.hasNext() && !this.stopMe)
                {
                    JobLocator next = (JobLocator) it.next();
                    if (next.getInfoJobID() < aJobID)
                    {
                        ijLocators.add(next);
                    }
                }
                // Candidates are then tried from the highest info-job ID downward. Example:
                // looking for 105 with info-jobs 90, 100 and 110 listed, 110 is left out and 100
                // is asked before 90.
                Collections.sort(ijLocators, SearchJobProcessor.SEARCH_COMPORATOR);
                Iterator it1 = ijLocators.iterator();
                while (it1.hasNext() && result == null && !this.stopMe)
                {
                    JobLocator next = (JobLocator) it1.next();
                    // Each candidate's job is loaded and asked to find a locator pairing its own
                    // job ID with the wanted ID; the first non-null find result ends the loop.
                    SpoolJob job = jh.getJob(next);
                    if (job != null)
                    {
                        JobLocator sjLocator = new JobLocator(job.getJobID(), aJobID);
                        if (job.find(sjLocator) != null)
                        {
                            result = sjLocator;
                        }
                    }
                }
            }

            if (this.stopMe)
            {
                throw new InterruptedException("search interrupted");
            }
            return result;
        }

        /**
         * setUp and doMain run on the search thread; tearDown in finally removes the map entry and
         * logs the end whatever happened, including after a stop.
         */
        public void run()
        {
            try
            {
                setUp();
                doMain();
            }
            catch (Throwable t)
            {
                log.error(t.getMessage(), t);
            }
            finally
            {
                tearDown();
            }
        }
    }

}
