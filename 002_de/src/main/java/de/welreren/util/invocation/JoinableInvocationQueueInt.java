package de.welreren.util.invocation;

public interface JoinableInvocationQueueInt {

	/**
	 * Separate from the plain service interface because work here is keyed and can be joined by
	 * key prefix.
	 */
	public abstract void start() throws Exception;

	public abstract void stop();

	public abstract void invoke(String aKey, Runnable aRunnable);

	/**
	 * Warning: This method will stall the call thread till "cleaned" the queue from keys with related prefix
	 */
	public void join(String aKeyPrefix, Runnable aRunnable);

}
