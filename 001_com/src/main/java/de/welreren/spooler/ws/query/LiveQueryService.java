package de.welreren.spooler.ws.query;

import java.util.List;

/**
 * Live-Query-Service.
 * 
 * This service allows to register or unregister Live-Query entries. These entries are so called notifier. A
 * request-interest will trigger update-messages.
 * 
 * The Live-Query Service can deliver all current query-entries and also discard dead query-entries.
 * 
 */
public interface LiveQueryService {

	/**
	 * Enumerates all query entries.
	 */
	public List<LiveQueryEntry> enumerate();

	/**
	 * Enumerates all query entries by domain.
	 */
	public List<LiveQueryEntry> enumerateByDomain( String aDomain );

	/**
	 * Register a query to allow automatic compare and update of object-entries.
	 * 
	 * @param aEntry Query object-entry.
	 */
	public void register( LiveQueryEntry aEntry );

	/**
	 * Unregister a query if they are useless or one's get into trouble to deliver all messages back to the client.
	 * 
	 * @param aLiveQueryID Query-entry-id.
	 */
	public void unregister( LiveQueryID aLiveQueryID );

}
