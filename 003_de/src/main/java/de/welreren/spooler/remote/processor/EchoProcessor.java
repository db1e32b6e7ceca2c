/*
 * Replies to any message with an echo message that copies the request's message field when
 * present; no session is needed.
 */
package de.welreren.spooler.remote.processor;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessor;
import de.welreren.spooler.remote.RemoteMessageService;

public class EchoProcessor implements RemoteMessageProcessor {

	@Override
	public RemoteMessage processMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
		RemoteMessage response = new RemoteMessage().withType("echo");
		// A missing field yields null, so the reply then carries only the type.
		String message = aMessage.getString("message", null);

		if(message != null) {
			response.put("message", message);
		}

		return response;
	}
}
