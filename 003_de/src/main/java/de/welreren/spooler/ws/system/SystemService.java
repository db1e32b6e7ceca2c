package de.welreren.spooler.ws.system;

/**
 * Source of long values, each getNext call returning the next one.
 */
public interface SystemService {

	public long getNext() throws SystemServiceException;

}
