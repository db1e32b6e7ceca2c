/*
 * Top-level job that keeps a flat map of every descendant job, keyed by locator, and takes its own
 * state from the "worst" child. As a SpoolJobListener it receives add, remove and state-change
 * notifications. Each one updates the map when needed and then re-derives the state through
 * validateState. For filterable serialization the child containers are swapped out and replaced
 * with empty ones. prepareBeforeFilterableSerizalization and restoreAfterFilterableSerialization
 * must be called as a pair with the same container.
 */
package com.lh.spooler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InfoJob extends SpoolJob implements SpoolJobListener {

    private static final long serialVersionUID = 0;

    /**
     * Transient and possibly null; when it is null, job-log messages are skipped.
     */
    private transient SpoolerInt spooler;
    /**
     * Holds all descendants, not only direct children. Access is guarded by locking the map object
     * itself, and the reference is replaced during prepare/restore.
     */
    private Map<JobLocator, SpoolJob> allChildsMap;
    /**
     * Used only while trimmedToFilterableView is true, and reset to null by restore.
     */
    private List<JobLocator> allChildsLocators;

    /** flag for filterable view - set to true during prepareBeforeFilterableSerizalization phase.
     * 	when it is set to true transient fields are not created automatically (eg getAllChilds..)
     * 
     */
    private boolean trimmedToFilterableView = false;

    public InfoJob() {
        this.allChildsMap = new HashMap<JobLocator, SpoolJob>(30);
    }

    public String getStateDump() {
        // The output is the own locator and state followed by each child as two spaces, its
        // locator and its state. The map is copied under its lock so formatting happens outside
        // it.
        StringBuffer sb = new StringBuffer(this.getJobLocator() + "[" + getStateName(this.getState()) + "]");
        Map clone = null;
        synchronized (this.allChildsMap) {
            clone = new HashMap(this.allChildsMap);
        }

        SpoolJob next;
        // The append happens in the update clause, after next has been assigned in the body.
        for (Iterator it = clone.values().iterator(); it.hasNext(); sb.append("  ").append(next.getJobLocator()).append("[" + getStateName(next.getState()) + "]")) {
            next = (SpoolJob) it.next();
        }
        return sb.toString();
    }

    /**
     * Returns this for its own locator and looks up descendants in the map. It returns null for an
     * unknown locator.
     */
    public SpoolJob find(JobLocator aLocator) {
        if (aLocator == null) {
            throw new RuntimeException("can't search for NULL job-locator.");
        } else if (aLocator.equals(this.getJobLocator())) {
            return this;
        } else {
            SpoolJob job;
            synchronized (this.allChildsMap) {
                job = this.allChildsMap.get(aLocator);
            }

            return job;
        }
    }
    
    /**
     * Outside the trimmed view this defers to SpoolJob. Inside it, the result is the key snapshot
     * taken in prepare, or an empty list if none exists.
     */
    public synchronized List<JobLocator> getAllChildsLocators() {
    	if(!trimmedToFilterableView){
    		return super.getAllChildsLocators();
    	}
    	if(allChildsLocators == null){
    		allChildsLocators = new ArrayList<JobLocator>();
    	}
		return allChildsLocators;
	}

	public class InfoJobChildsContainer {
		protected final Map childsMap;
		protected final List childsList;
		
		public InfoJobChildsContainer(Map aChildsMap, List aChildsList) {
			super();
			childsList = aChildsList;
			childsMap = aChildsMap;
		}
	}
	
    /**
     * prepare InfoJob to filterable serialization.
     * - removes open data containers (Map with all childs, List of all direct childs)
     * - sets flag for filterable view.   
     * 
     * @return InfoJobChildsContainer - container of the removed data, to be restored afterwards.
     */
    public synchronized InfoJobChildsContainer prepareBeforeFilterableSerizalization(){
    	// The original map and direct-children list go into the container so restore can put them
    	// back.
    	InfoJobChildsContainer container = new InfoJobChildsContainer(allChildsMap, childs);
    	
    	
    	// The key snapshot must be taken before allChildsMap is replaced below.
    	allChildsLocators = new ArrayList<JobLocator>(allChildsMap.keySet());
    	allChildsMap = new HashMap<JobLocator, SpoolJob>();
		childs = new ArrayList();

    	trimmedToFilterableView = true;
    	
    	return container;
    }
    

    /**
     * 
     * - restores open data containers (Map with all childs, List of all direct childs).
     * - resets flag for filterable view.
     * 
     * @param aContainer - container that was created and which data will be restored
     */
    public synchronized void restoreAfterFilterableSerialization(InfoJobChildsContainer aContainer){
    	
    	// Children recorded in the temporary containers while trimmed are merged into the
    	// originals before the originals are reinstalled, so no update is lost.
    	synchronized (aContainer.childsMap) {
    		synchronized (allChildsMap) {
    			aContainer.childsMap.putAll(allChildsMap);
    		}
    	}
    	aContainer.childsList.addAll(childs);
    	allChildsMap = aContainer.childsMap;
    	childs = aContainer.childsList;

    	allChildsLocators = null;
    	trimmedToFilterableView = false;
    }
    
    protected String getParentJobHome() {
        // Job IDs are grouped into buckets of 2000; for example, job ID 4500 gives "idx_2".
        return Spooler.getSpoolerInstance().getConfig().getSpoolInputDirectory() + File.separator + getInfoJobParentDirPrexif(this.getJobID());
    }

    public ChangeInfoJobStateOperationResult jobAddedToParent(SpoolJob aParentJob, SpoolJob aJob) {
        synchronized (this) {
            synchronized (this.allChildsMap) {
                // Adds the job and, recursively, its whole subtree.
                this.addToChildsMap(this.allChildsMap, aJob);
            }
        }

        return this.validateState(aJob);
    }

    public ChangeInfoJobStateOperationResult jobRemovedFromParent(SpoolJob aParentJob, SpoolJob aJob) {
        synchronized (this.allChildsMap) {
            this.removeFromChildsMap(this.allChildsMap, aJob);
        }

        // No triggering job is passed, so attributes are copied from the worst remaining child.
        return this.validateState((SpoolJob) null);
    }

    public ChangeInfoJobStateOperationResult jobStateUpdated(SpoolJob aJob, Integer aOldState, Integer aNewState) {
        return this.validateState(aJob);
    }

    private void addToChildsMap(Map aMap, SpoolJob aJob) {
        aMap.put(aJob.getJobLocator(), aJob);

        SpoolJob next;
        for (Iterator it = aJob.getChilds().iterator(); it.hasNext(); this.addToChildsMap(aMap, next)) {
            next = (SpoolJob) it.next();
        }

    }

    private void removeFromChildsMap(Map aMap, SpoolJob aJob) {
        // The key is built from this info job's ID and the child's job ID, not from the child's
        // own locator.
        aMap.remove(new JobLocator(this.getJobID(), aJob.getJobID()));

        SpoolJob next;
        for (Iterator it = aJob.getChilds().iterator(); it.hasNext(); this.removeFromChildsMap(aMap, next)) {
            next = (SpoolJob) it.next();
        }

    }

    /**
     * The new state is the worst child's state. Attributes come from the triggering job if its
     * state equals that state, otherwise from the worst job. With no children, the result reports
     * no change.
     */
    private ChangeInfoJobStateOperationResult validateState(SpoolJob aJob) {

        Map childsMap = null;
        synchronized (this.allChildsMap) {
            childsMap = new HashMap(this.allChildsMap);
        }

        ChangeInfoJobStateOperationResult result;
        if (childsMap.size() > 0) {
            SpoolJob worstJob = getWorstJob(childsMap);

            Integer newState = worstJob.getState();
            SpoolJob jobToCopyAttrs = aJob != null && aJob.getState().equals(newState) ? aJob : worstJob;

            result = this.setState(newState, jobToCopyAttrs);
        } else {
            result = new ChangeInfoJobStateOperationResult(this);
        }

        return result;
    }

    private ChangeInfoJobStateOperationResult setState(Integer aState, SpoolJob aChildJob) {
        ChangeInfoJobStateOperationResult result = new ChangeInfoJobStateOperationResult(this);
        result.setChildJob(aChildJob);

        Integer prevState = this.state;
        // Variables are copied on every call, even when the state stays the same.
        SpoolJob.copyVariables(aChildJob, this);

        // The log entry and the result's old and new state are set only when the state actually
        // changes.
        if (!prevState.equals(aState)) {

            this.setStateValue(aState);

            this.addJobLogMessage(getStateNameWithDecoration(prevState) + " -> " + getStateNameWithDecoration(aState) + " job: " +
                                  aChildJob.getJobID());



            result.setJobStateUpdated(true);
            result.setOldState(prevState);
            result.setNewState(aState);
        }

        return result;
    }

    private void addJobLogMessage(String aMessage) {
        // Any failure in logging is caught and logged, so the state update still completes.
        try {
            SpoolerInt spooler = this.getSpooler();
            if (spooler != null) {
                spooler.getJobLogService().log(this, aMessage);
            }
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
        }

    }

    /**
     * The state is only ever derived from children through validateState.
     */
    public ChangeJobStateOperationResult setState(Integer newState) {
        throw new RuntimeException("it's not possible to change info-job's state directly");
    }

    public String getShowName() {
        return this.getInterfaceJobID().getName();
    }

    public InfoJob getInfoJob() {
        return this;
    }

    public SpoolerInt getSpooler() {
        return this.spooler;
    }

    public void setSpooler(SpoolerInt aSpooler) {
        this.spooler = aSpooler;
    }

    public static String getInfoJobParentDirPrexif(Long aJobID) {
        return "idx_" + aJobID.longValue() / 2000l;
    }
    
}
