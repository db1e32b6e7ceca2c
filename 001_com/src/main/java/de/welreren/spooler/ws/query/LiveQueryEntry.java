package de.welreren.spooler.ws.query;

import java.io.Serializable;
import java.util.Collection;

/**
 * A Live Query-Entry contains all references to a Live-Request, unique-id and a
 * set of next-matched data objects. The list of object-entries will be
 * automatically compared between a series of request-actions.
 */
public class LiveQueryEntry<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private LiveQueryID id;
	private LiveRequest<?> request;
	/**
	 * Starts as null and must be set with setEntries before any add, remove or contains call.
	 */
	private Collection<T> entries;

	public void addEntry( T aEntry ) {
		entries.add( aEntry );
	}

	public void addEntries( Collection<T> aEntries ) {
		entries.addAll( aEntries );
	}

	public void removeEntry( T aEntry ) {
		entries.remove( aEntry );
	}

	public void removeEntries( Collection<T> aEntries ) {
		entries.removeAll( aEntries );
	}

	public boolean containsEntry( T aEntry ) {
		return entries.contains( aEntry );
	}

	public Collection<T> getEntries() {
		// Returns the held collection itself, so changes made by the caller change this entry.
		return entries;
	}

	public void setEntries( Collection<T> aEntries ) {
		entries = aEntries;
	}

	public LiveRequest<?> getRequest() {
		return request;
	}

	public void setRequest( LiveRequest<?> aRequest ) {
		request = aRequest;
	}

	public LiveQueryID getID() {
		return id;
	}

	public void setID( LiveQueryID aID ) {
		id = aID;
	}
}
