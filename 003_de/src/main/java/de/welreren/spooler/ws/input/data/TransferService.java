package de.welreren.spooler.ws.input.data;

import de.welreren.spooler.ws.input.EntityEvent;
import de.welreren.spooler.ws.input.EntityEventHandler;
import de.welreren.spooler.ws.input.InputSession;

/**
 * Die in dieser Software implementierte Variante dient als Container für
 * {@link TransferSessionDataWorker}
 * 
 * 
 */
public interface TransferService extends EntityEventHandler<EntityEvent<InputSession>>
{

    /**
     * Gibt ergänzende Systeminformationen zurück.
     * Z.B. im Fall des TransferSessionDataService einen fest-verdrahteten String-Wert des
     * zugrundeliegenden {@link TransferJobDataDriverFactory}.
     */
    String getTransferDriver();

}
