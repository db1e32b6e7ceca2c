package com.welreren.oms.datatype.variableparser.parsers.wrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ProcessStdOutReader implements Runnable{

	private static final Log log = LogFactory.getLog("eoms.data-type.variableparser.wrapper.variableparser-wrapper-stdoutreader");
	
	// setting for sleeping between buffer fill states
	private static final int SLEEP_TIME = 5;
	
	// setting of max output lines for storing otherwise further values are ignored --> 1024 * MAX_LINES number of characters max
	private static final int MAX_LINES = 100;
	
	// setting of buffer size for single line
	private static final int BUFFER_SIZE = 1024;
	
	// input parameters
	private Process proc;
	
	// output parameter
	private List<String> resultLines = new ArrayList<String>();

	private boolean stop = false;
	
	/**
	 * Polls stdout every 5 ms until stopped or interrupted. Only the first 100 chunks, each of at
	 * most 1024 chars, are kept; the rest are drained and discarded.
	 */
	public void run() {
		BufferedReader procStdOut = null;
		char[] buffer = new char[BUFFER_SIZE];
		int count = 0;
		if(proc == null){
			return;
		}
		try{
			procStdOut = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				while((!Thread.currentThread().isInterrupted()) && (!stop)){
					if(procStdOut.ready()){
						// ready() is checked first so that read() does not block, and a stop
						// request is seen promptly.
						int len = procStdOut.read(buffer);
						if(count < MAX_LINES){
							resultLines.add(new String(buffer, 0, len));
							count++;
						}
					}
					Thread.sleep(SLEEP_TIME);
				}
		} catch (InterruptedException e) {
			// ignore
		} catch (Throwable t) {
			log.warn("std-out-reader problem",t);
		} finally {
			// procStdOut is null when getInputStream failed, so the close error is swallowed.
			try{procStdOut.close();}catch(Throwable t){};				
		}
	}

	/**
	 * Setter for proc
	 * @param aProc the proc to set
	 */
	public void setProc(Process aProc) {
		this.proc = aProc;
	}

	/**
	 * Getter for resultLines
	 * @return the resultLines
	 */
	public List<String> getResultLines() {
		return resultLines;
	}

	public void setStop(boolean aStop) {
		this.stop = aStop;
	}
}
