/*
 * Describes a connection to a process core: scheduling, reading and terminating processes by
 * numeric ID, pushing updates and terminations to registered listeners, exposing the connection
 * data used to key and reopen sessions, and protract.
 */
package de.welreren.spooler.eoms;

import com.welreren.oms.invoker.service.process.Process;

import java.io.IOException;
import java.util.Map;

public interface EOMSSession {

    String getSessionID();

    void getUpdate(long aProcessID) throws IOException;

    void joinProcess(long aProcessID, String aOldSessionID) throws IOException;

    long scheduleProcess(Map<String, String> aProperties) throws IOException;

    void terminateProcess(long aProcessID) throws IOException;

    void terminateProcess(long aProcessID, String aReason) throws IOException;

    Process getProcess(long aProcessID) throws IOException;

    void addListener(EOMSSessionListener aListener);

    String getProtocol();

    String getHost();

    String getPort();

    String getUser();

    String getPassword();

    void protract();
}
