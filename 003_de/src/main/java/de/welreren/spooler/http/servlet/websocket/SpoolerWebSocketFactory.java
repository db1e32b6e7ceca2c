package de.welreren.spooler.http.servlet.websocket;

import com.google.gson.Gson;

import de.welreren.spooler.remote.RemoteMessageProcessorRegistry;

import javax.annotation.Nonnull;

/**
 * An interface for creating web socket instances.
 * 
 */
public interface SpoolerWebSocketFactory {
	
	/**
	 * Create a new SpoolerWebSocket instance.
	 * 
	 * @return A web socket, not null.
	 */
	@Nonnull
	SpoolerWebSocket createWebSocket(@Nonnull RemoteMessageProcessorRegistry processorRegistry, @Nonnull Gson gson);
}
