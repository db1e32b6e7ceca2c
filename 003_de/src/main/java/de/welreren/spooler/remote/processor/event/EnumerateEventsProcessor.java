/*
 * Sends the spooler's whole event list in an "enumerateEvents" reply, behind the same
 * unlocked-settings check as the create, update and delete event processors.
 */
package de.welreren.spooler.remote.processor.event;

import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class EnumerateEventsProcessor extends RemoteSessionMessageProcessor {
	@Override
	public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
		checkUnlockedClientSettings(aService);
		return new RemoteMessage()
				.withType("enumerateEvents")
				.with("events", Spooler.getSpoolerInstance().getEventHandler().getEvents());
	}
}
