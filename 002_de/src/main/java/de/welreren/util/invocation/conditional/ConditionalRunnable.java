/*
 * A Runnable that reports through condition whether it is ready to run.
 */
package de.welreren.util.invocation.conditional;

public interface ConditionalRunnable extends Runnable {
	
	public boolean condition();

}
