package com.welreren.oms.datatype.variableparser.parsers.wrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ProcessStdErrReader implements Runnable{

	private static final Log log = LogFactory.getLog("eoms.data-type.variableparser.wrapper.variableparser-wrapper-stderrreader");
	
	// setting for sleeping between buffer fill states
	private static final int SLEEP_TIME = 5;
	
	// setting of max output lines for storing otherwise further values are ignored --> 1024 * MAX_LINES number of characters max
	private static final int MAX_LINES = 100;
	
	// setting of buffer size for single line
	private static final int BUFFER_SIZE = 1024;
	
	// input parameters
	private Process proc;
	
	// output parameter
	private List<String> errorLines = new ArrayList<String>();

	private boolean stop = false;
	
	/**
	 * Polls stderr every 5 ms until stopped or interrupted. This keeps the child from blocking on
	 * a full pipe. Only the first 100 chunks are stored; later chunks are read and dropped.
	 */
	public void run() {
		BufferedReader procErrorOut = null;
		char[] buffer = new char[BUFFER_SIZE];
		int count = 0;
		if(proc == null){
			return;
		}
		try{
			procErrorOut = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				while((!Thread.currentThread().isInterrupted()) && (!stop)){
					if(procErrorOut.ready()){
						// ready() is checked first so that read() does not block, and a stop
						// request is seen promptly.
						int len = procErrorOut.read(buffer);
						if(count < MAX_LINES){
							errorLines.add(new String(buffer, 0, len));
							count++;
						}
					}
					Thread.sleep(SLEEP_TIME);
				}
		} catch (InterruptedException e) {
			// ignore
		} catch (Throwable t) {
			log.warn("error-out-reader problem",t);
		} finally {
			// procErrorOut is null when getErrorStream failed, so the close error is swallowed.
			try{procErrorOut.close();}catch(Throwable t){};				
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
	 * Getter for errorLines
	 * @return the errorLines
	 */
	public List<String> getErrorLines() {
		return errorLines;
	}
	
	public void setStop(boolean aStop){
		this.stop = aStop;
	}
}
