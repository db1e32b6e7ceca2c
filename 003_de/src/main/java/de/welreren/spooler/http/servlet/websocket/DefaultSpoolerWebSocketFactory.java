/*
 * Creates SpoolerWebSocket instances that share one set of services and one random spooler session
 * id, both fixed when the factory is constructed. Each createWebSocket call pairs these shared
 * values with the caller's processor registry and Gson instance. Sockets from one factory
 * therefore carry the same session id, while a new factory draws a new one.
 */
package de.welreren.spooler.http.servlet.websocket;

import com.google.gson.Gson;

import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.remote.RemoteMessageProcessorRegistry;
import de.welreren.spooler.service.jobscheduler.JobSchedulingService;
import de.welreren.spooler.ws.security.OMSSpoolerAuthenticationService;
import de.welreren.spooler.ws.security.OMSSpoolerSessionTokenService;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DefaultSpoolerWebSocketFactory implements SpoolerWebSocketFactory {
	private final String spoolerSessionId;
	private final PrinterManager printerManager;
	private final OMSSpoolerSessionTokenService tokenService;
	private final OMSSpoolerAuthenticationService authService;
	private final JobSchedulingService jobSchedulingService;
	/**
	 * May be null; it is handed to each socket unchanged.
	 */
	private final String serverName;

	public DefaultSpoolerWebSocketFactory(@Nonnull final PrinterManager aPrinterManager,
			@Nonnull final OMSSpoolerSessionTokenService aTokenService, @Nonnull final OMSSpoolerAuthenticationService aAuthService,
			@Nonnull final JobSchedulingService aJobSchedulingService, @Nullable final String aServerName) {
		// Drawn once per factory rather than once per socket.
		spoolerSessionId = UUID.randomUUID().toString();
		printerManager = aPrinterManager;
		tokenService = aTokenService;
		authService = aAuthService;
		jobSchedulingService = aJobSchedulingService;
		serverName = aServerName;
	}

	@Override
	@Nonnull
	public SpoolerWebSocket createWebSocket(@Nonnull final RemoteMessageProcessorRegistry aProcessorRegistry, @Nonnull final Gson aGson) {
		// Returns a new socket on each call.
		return new SpoolerWebSocket(tokenService, authService, printerManager, jobSchedulingService, aProcessorRegistry, aGson, spoolerSessionId,
				serverName);
	}

}
