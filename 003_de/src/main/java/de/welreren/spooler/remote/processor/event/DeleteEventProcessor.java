/*
 * Deletes the event at a client-given "index" after the unlocked-settings check. It replies
 * "deleteEvent"/"deleted" with the value that deleteEventAt returns.
 */
package de.welreren.spooler.remote.processor.event;

import com.lh.spooler.EventHandler;
import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class DeleteEventProcessor extends RemoteSessionMessageProcessor {
	@Override
	public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
		checkUnlockedClientSettings(aService);
		// The index is mandatory, and any range checking is left to deleteEventAt.
		int index = aMessage.getIntMandatory("index");
		EventHandler eventHandler = Spooler.getSpoolerInstance().getEventHandler();
		return new RemoteMessage()
				.withType("deleteEvent")
				.withAction("deleted")
				.with("event", eventHandler.deleteEventAt(index));
	}
}
