package de.welreren.spooler.ws.system;

/**
 * A counter that can be reset, advanced with next, and asked for its interval.
 */
public interface SystemDAO {

	public void reset(long aValue) throws Exception;
	public long interval() throws Exception;
	public long next() throws Exception;

}
