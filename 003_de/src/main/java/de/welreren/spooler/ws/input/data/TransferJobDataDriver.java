package de.welreren.spooler.ws.input.data;

/**
 * Dieser Treiber-Baustein dient dem Transfer der JobData-Daten in und aus
 * diesem Spooler.
 */
public interface TransferJobDataDriver
{
    void interrupt();

    void transfer() throws Exception;
}
