/*
 * Condition turns true once the system clock reaches the given millisecond timestamp; run itself
 * does nothing.
 */
package de.welreren.util.invocation.conditional;

public class TimestampRunnable implements ConditionalRunnable {
	
	private final long timestamp;
	
	public TimestampRunnable(long aTimestamp) {
		timestamp = aTimestamp;
	}
	
	public void run() {
		// do nothing
	}

	public boolean condition() {
		return (System.currentTimeMillis() >= timestamp);
	}

}
