/*
 * Serializable response for a live query, holding its id, the matching entries and a free-form
 * metadata map. All fields have plain getters and setters with no defaults, so any value not set
 * stays null.
 */
package de.welreren.spooler.ws.query;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Live-Response.
 */
public abstract class LiveResponse<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private LiveQueryID id;
	private List<T> entries;
	private Map<String, Object> meta;

	public Map<String, Object> getMeta() {
		return meta;
	}

	public void setMeta( Map<String, Object> aMeta ) {
		meta = aMeta;
	}

	public void setEntries( List<T> aEntries ) {
		entries = aEntries;
	}

	public List<T> getEntries() {
		return entries;
	}

	public LiveQueryID getID() {
		return id;
	}

	public void setID( LiveQueryID aID ) {
		id = aID;
	}
}
