package de.welreren.spooler.printer;

/**
 * Both methods run on the pool thread executing the process. processTerminated is called even when
 * processStarted throws.
 */
public interface PrintJobProcessCallbackInt {

	/**
	 * Will be invoked at the beginning of the {@link PrintJobProcess} run method
	 * body.
	 * 
	 * @param aProcess
	 */
	public void processStarted(PrintJobProcess aProcess);

	/**
	 * Will be invoked when the {@link PrintJobProcess} run method terminates,
	 * whether it finished, was stopped or an error occurred.
	 * 
	 * @param aProcess
	 */
	public void processTerminated(PrintJobProcess aProcess);

}
