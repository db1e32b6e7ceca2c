/*
 * Receives process updates and terminations from a session, which is passed along as the source.
 */
package de.welreren.spooler.eoms;

import com.welreren.oms.invoker.service.process.Process;

public interface EOMSSessionListener {
    void onUpdated(EOMSSession aSession, Process aProcess);

    void onTerminated(EOMSSession aSession, Process aProcess);
}
