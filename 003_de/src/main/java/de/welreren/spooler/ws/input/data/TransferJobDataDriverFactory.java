/*
 * Creates a driver for one data item of a session; getDriver returns the string that
 * TransferSessionDataService reports as its transfer driver.
 */
package de.welreren.spooler.ws.input.data;

import de.welreren.spooler.ws.input.InputSession;
import de.welreren.spooler.ws.input.JobData;

public interface TransferJobDataDriverFactory
{
    TransferJobDataDriver create(InputSession aSession, JobData aData);

    String getDriver();
}
