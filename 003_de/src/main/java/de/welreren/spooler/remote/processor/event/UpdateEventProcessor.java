/*
 * Replaces the event at a given index through the event handler, after the unlocked-settings
 * check. The reply is typed "updateEvent", with action "updated".
 */
package de.welreren.spooler.remote.processor.event;

import com.lh.spooler.EventHandler;
import com.lh.spooler.PFEvent;
import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class UpdateEventProcessor extends RemoteSessionMessageProcessor {
	@Override
	public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
		checkUnlockedClientSettings(aService);
		PFEvent event = aMessage.getMandatory("event", PFEvent.class);
		// Both "event" and "index" are mandatory. The reply echoes the index next to the value
		// that updateEventAt returns.
		int index = aMessage.getIntMandatory("index");
		EventHandler eventHandler = Spooler.getSpoolerInstance().getEventHandler();
		return new RemoteMessage()
				.withType("updateEvent")
				.withAction("updated")
				.with("index", index)
				.with("event", eventHandler.updateEventAt(index, event));
	}
}
