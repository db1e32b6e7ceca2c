/*
 * Adds a client-sent event to the spooler's event handler. It first checks that client settings
 * are unlocked, then reads the mandatory "event". The reply is typed "createEvent", with action
 * "created", and carries what addNewEvent returns.
 */
package de.welreren.spooler.remote.processor.event;

import com.lh.spooler.EventHandler;
import com.lh.spooler.PFEvent;
import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class CreateEventProcessor extends RemoteSessionMessageProcessor {
	@Override
	public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
		// The settings check comes first, so if it throws, nothing is read or added.
		checkUnlockedClientSettings(aService);
		PFEvent event = aMessage.getMandatory("event", PFEvent.class);
		EventHandler eventHandler = Spooler.getSpoolerInstance().getEventHandler();
		return new RemoteMessage()
				.withType("createEvent")
				.withAction("created")
				.with("event", eventHandler.addNewEvent(event));
	}
}
