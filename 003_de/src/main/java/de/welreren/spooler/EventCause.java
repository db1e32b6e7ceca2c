/*
 * Wraps one cause identifier, set at construction, and prints it as eventCause [id].
 */
package de.welreren.spooler;

public class EventCause {
	private final String causeId;
	
	public EventCause(String aCauseId) {
		causeId = aCauseId;
	}
	
	public final String getId() {
		return causeId;
	}
	
	@Override
	public String toString() {
		return "eventCause ["+causeId+"]";
	}
}
