/*
 * Prevayler transaction that finds a SpoolJob by its JobLocator in the InfoJob prevalent system.
 * It has that job parse an input data file, given by absolute path and size, with a variable map.
 * It returns the job's locator.
 */
package com.lh.spooler.prevayler;

import com.lh.spooler.InfoJob;
import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.prevayler.TransactionWithQuery;

public class ParseInputDataFile_TX implements TransactionWithQuery{

	private static final long serialVersionUID = 0L;
	
	final private JobLocator jobLocator;
	final private String fileAbsolutePath;
	private long fileSize;
	/**
	 * Variables handed on to parseInputDataFile; the three-argument constructor fills this with
	 * Collections.EMPTY_MAP.
	 */
	final private Map varMap;

	public ParseInputDataFile_TX (JobLocator aJobLocator, String aFileAbsolutePath, long aFileSize, Map aVars) {
				
		this.jobLocator = aJobLocator;
		this.fileAbsolutePath = aFileAbsolutePath;
		this.fileSize = aFileSize;
		this.varMap = aVars;
	}

	public ParseInputDataFile_TX (JobLocator aJobLocator, String aFileAbsolutePath, long aFileSize) {
		this (aJobLocator, aFileAbsolutePath, aFileSize, Collections.EMPTY_MAP);
	}

	@Override
	public Object executeAndQuery(Object prevalentSystem, Date theTime) throws Exception {
		InfoJob system = (InfoJob) prevalentSystem;
		
		SpoolJob job = system.find(jobLocator);
		// An unknown locator aborts the transaction with a RuntimeException that names the
		// locator.
		if (job == null) throw new RuntimeException("can't find job via job-locator: " + this.jobLocator);
		
		job.parseInputDataFile(this.fileAbsolutePath, fileSize, this.varMap);
		return job.getJobLocator();
	}
	
}
