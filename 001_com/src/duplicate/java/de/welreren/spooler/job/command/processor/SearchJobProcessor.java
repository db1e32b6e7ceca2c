/*
 * Handles job-search requests from one connection: each FindJob_CMD starts its own worker thread
 * that walks the connection's scope locators and then reports either the matching JobLocator or a
 * failure back to the connection. While a search runs it is registered in a synchronized map under
 * its search ID, so a StopJobSearch_CMD can take it out and raise its stop flag. The worker polls
 * that flag inside its loops and, once it is set, ends without sending any result. A search is by
 * job ID when it carries exactly one variable named JOBID or INFOJOBID (any case), and by variable
 * matching otherwise.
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

/**
 * <code>FindJob_CMD</code> processor
 * 
 */
public class SearchJobProcessor extends AbstractSpoolerCommandProcessor
{
    private static final Logger log = Logger.getLogger("spooler.processor.find-job");
    
    /**
     * Orders locators by descending info job ID (aTwo compared against aOne), so the search by job
     * ID tries the nearest lower info job first.
     */
    private static final Comparator<JobLocator> SEARCH_COMPORATOR = new Comparator<JobLocator>() 
    {
        public int compare(JobLocator aOne, JobLocator aTwo) 
        {
            return aTwo.getInfoJobID().compareTo(aOne.getInfoJobID());
        }
    };
    
    /**
     * Running searches keyed by search ID; worker threads write it in setUp/tearDown and the
     * message thread removes entries on stop, hence the synchronized wrapper.
     */
    private Map<String, SearchProcessor> active;
    
    public SearchJobProcessor(Connection aConnection)
    {
        super(aConnection);
        active = Collections.synchronizedMap(new HashMap<String, SearchProcessor>());
    }

    /**
     * Returns once the worker thread is started; the outcome reaches the client later through the
     * connection callbacks.
     */
    private void processFindJobMessage(FindJob_CMD aMessage) throws Exception
    {
        new SearchProcessor(aMessage)
            .start();
    }
    
    private void processStopSearchMessage(StopJobSearch_CMD aMessage) throws Exception
    {
        // An unknown or already finished search ID yields null and the stop request is ignored;
        // the later remove in tearDown then simply finds nothing.
        SearchProcessor processor = active.remove(aMessage.getSearchID());
        if(processor != null) 
        {
            processor.stop();
        }
    }
    
    public void processMessage(Object aMessage) throws Exception
    {
        if(aMessage instanceof FindJob_CMD)
        {
            processFindJobMessage((FindJob_CMD)aMessage);
        }
        else if(aMessage instanceof StopJobSearch_CMD)
        {
            processStopSearchMessage((StopJobSearch_CMD)aMessage);
        }
        else
        {
            throw new RuntimeException("unknown message class: " + aMessage.getClass().getName());
        }
    }
    
    private class SearchProcessor implements Runnable 
    {
        private FindJob_CMD command;
        /**
         * Set by stop() and polled by both search loops; once it is true, the search methods throw
         * InterruptedException.
         */
        private boolean stopMe;
        
        public SearchProcessor(FindJob_CMD aCommand)
        {
            command = aCommand;
        }
        
        public synchronized void start() throws Exception
        {
            Thread t = new Thread(this);
            t.setName("SearchJob@" + t.hashCode());
            stopMe = false;
            t.start();
        }
        
        public synchronized void stop()
        {
            stopMe = true;
        }
        
        private void setUp() throws Exception
        {
            // Registration happens on the worker thread, so the search can only be found by a stop
            // request once run() has reached this point.
            active.put(command.getSearchID(), this);
            log.info("search started: " + command.getSearchID());
        }
        
        private void tearDown()
        {
            active.remove(command.getSearchID());
            log.info("search terminated: " + command.getSearchID());
        }
        
        private void doMain() throws Exception 
        {
            try 
            {
                JobLocator locator = null;
                if(isJobIDSearch(command)) 
                {
                    // Takes the single variable's value as the ID; a non-numeric value throws
                    // NumberFormatException, which the Throwable branch below turns into a failure
                    // reply plus an error message.
                    Long id = new Long(command.getVariables().values().iterator().next().toString());
                    locator = doSearchByJobID(id);
                }
                else 
                {
                    locator = doSearchByVariables(command);
                }
                if(locator != null)
                {
                    getConnection().onJobSearchSucced(locator, command.getSearchID());
                }
                else
                {
                    getConnection().onJobSearchFailed(command.getSearchID());
                }
            }
            catch(InterruptedException ex)
            {
                // do nothing
            }
            catch(Throwable t)
            {
                // Any error other than a stop sends the failure callback and a generic error
                // message, while a stopped search (the InterruptedException branch) sends no reply
                // at all.
                log.error(t.getMessage(), t);
                getConnection().onJobSearchFailed(command.getSearchID());
                getConnection().sendMessage(new ShowErrorMessage_CMD("search error"), false);
            }
        }
        
        private boolean isJobIDSearch(FindJob_CMD aCommand) 
        {
            boolean result = false;
            if(aCommand.getVariables().size() == 1)
            {
                String key = aCommand.getVariables().keySet().iterator().next().toString();
                result = key.equalsIgnoreCase("JOBID") || key.equalsIgnoreCase("INFOJOBID");
            }
            return result;
        }
        
        private JobLocator doSearchByVariables(FindJob_CMD aCommand) throws Exception 
        {
            JobLocator result = null;
            
            AbstractJobHandler jh = getConnection().getSpooler().getJobHandler();
            Iterator it = getConnection()
                                .getScopeLocators()
                                .iterator();
            // Scans the scope locators in their given order and stops at the first match, so when
            // several jobs match, the earliest in the scope list wins.
            while(it.hasNext() && result == null && !stopMe) 
            {
                JobLocator next = (JobLocator) it.next();
                FilterableInt job = jh.getJobViewFilterable(next);
                if(job != null) 
                {
                    // Starts true, so an empty variable map matches the first job that has a
                    // filterable view.
                    boolean matched = true;
                    
                    Iterator<Map.Entry> iit = aCommand.getVariables().entrySet().iterator();
                    while(iit.hasNext() && matched && !stopMe)
                    {
                        Map.Entry entry = iit.next();
                        // A job without the variable (getVar returning null) does not match, since
                        // equals(null) is false.
                        matched = entry.getValue().equals(job.getVar(entry.getKey().toString()));
                    }
                    
                    if(matched)
                    {
                        result = next;
                        
                    }
                }   
            }
            
            // Checked after the loop, so a stop that arrives just after a match still discards
            // that match.
            if(stopMe)
            {
                throw new InterruptedException("search interrupted");
            }
            
            return result;
        }
        
        private JobLocator doSearchByJobID(Long aJobID) throws Exception 
        {
            JobLocator result = null;
            
            AbstractJobHandler jh = getConnection().getSpooler().getJobHandler();
            List locators = new ArrayList(getConnection().getScopeLocators());
            // Sorts a copy of the connection's scope list; binarySearch needs natural JobLocator
            // order.
            Collections.sort(locators);
            
            JobLocator ijLocator = new JobLocator(aJobID, aJobID);
            result = Collections.binarySearch(locators, ijLocator) >= 0 ? ijLocator : null;
            
            if(result == null)
            {
                List<JobLocator> ijLocators = new ArrayList<JobLocator>();
                Iterator it = locators.iterator();
                while(it.hasNext() && !stopMe) 
                {
                    JobLocator next = (JobLocator) it.next();
                    // Only info jobs with a lower ID are candidates; e.g. for ID 105 and scope
                    // info IDs 100, 103 and 110, the candidates are 103 and 100, tried in that
                    // order after the descending sort.
                    if(next.getInfoJobID() < aJobID) 
                    {
                        ijLocators.add(next);
                    }
                }
                Collections.sort(ijLocators, SEARCH_COMPORATOR);
                
                Iterator it1 = ijLocators.iterator();
                while(it1.hasNext() && result == null && !stopMe) 
                {
                    JobLocator next = (JobLocator) it1.next();
                    SpoolJob job = jh.getJob(next);
                    if(job != null)
                    {
                        JobLocator sjLocator = new JobLocator(job.getJobID(), aJobID);
                        // Asks each candidate job whether it holds the wanted ID; the first one
                        // that does ends the loop, and the returned locator pairs that job's ID
                        // with the wanted ID.
                        if(job.find(sjLocator) != null) 
                        {
                            result = sjLocator;
                        }
                    }
                }
            }
            
            if(stopMe)
            {
                throw new InterruptedException("search interrupted");
            }
            
            return result;
        }
        
        public void run()
        {
            try 
            {
                // setUp sits inside the try, so the finally block deregisters the search even if
                // doMain throws.
                setUp();
                
                doMain();
                
            }
            catch(Throwable t)
            {
                log.error(t.getMessage(), t);
                return;
            }
            finally 
            {
                tearDown();
                
            }
        }
    }
}
