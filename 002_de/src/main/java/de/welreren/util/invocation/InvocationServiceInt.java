/*
 * Contract for a startable, stoppable service that runs submitted Runnables.
 */
package de.welreren.util.invocation;

public interface InvocationServiceInt {
	
	public void start() throws Exception;
	public void stop();
	
	public void invoke(Runnable aRunnable);
	
	public int size();

}
