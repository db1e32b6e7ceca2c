package com.welreren.oms.datatype.variableparser.parsers.wrapper;

import java.io.Serializable;
import java.util.List;

/**
 * Holds the state of a finished helper process. Duration is in milliseconds. Each output entry is
 * one read chunk of up to 1024 chars, not one text line.
 */
public class ProcessExecutionResult implements Serializable{

	public static final long serialVersionUID = 1L;
	
	private int exitCode;
	private boolean terminated;
	private int duration;
	private List<String> resultLines;
	private List<String> errorLines;
	/**
	 * Getter for exitCode
	 * @return the exitCode
	 */
	public int getExitCode() {
		return exitCode;
	}
	/**
	 * Setter for exitCode
	 * @param aExitCode the exitCode to set
	 */
	public void setExitCode(int aExitCode) {
		this.exitCode = aExitCode;
	}
	/**
	 * Getter for terminated
	 * @return the terminated
	 */
	public boolean isTerminated() {
		return terminated;
	}
	/**
	 * Setter for terminated
	 * @param aTerminated the terminated to set
	 */
	public void setTerminated(boolean aTerminated) {
		this.terminated = aTerminated;
	}
	/**
	 * Getter for duration
	 * @return the duration
	 */
	public int getDuration() {
		return duration;
	}
	/**
	 * Setter for duration
	 * @param aDuration the duration to set
	 */
	public void setDuration(int aDuration) {
		this.duration = aDuration;
	}
	/**
	 * Getter for resultLines
	 * @return the resultLines
	 */
	public List<String> getResultLines() {
		return resultLines;
	}
	/**
	 * Setter for resultLines
	 * @param aResultLines the resultLines to set
	 */
	public void setResultLines(List<String> aResultLines) {
		this.resultLines = aResultLines;
	}
	/**
	 * Getter for errorLines
	 * @return the errorLines
	 */
	public List<String> getErrorLines() {
		return errorLines;
	}
	/**
	 * Setter for errorLines
	 * @param aErrorLines the errorLines to set
	 */
	public void setErrorLines(List<String> aErrorLines) {
		this.errorLines = aErrorLines;
	}
	
	@Override
	public String toString(){
		return "ExitCode:" + exitCode + " terminated:" + terminated + " duration:" + duration + "\nResultLines:" + resultLines + "\nErrorLines:" + errorLines;
	}
}
