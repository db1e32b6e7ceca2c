/*
 * Events through which the process service reports what happened to a tracked process, each
 * passing the entry it was registered with.
 */
package de.welreren.spooler.eoms;

import com.welreren.oms.invoker.service.process.Process;

public interface EOMSProcessListener {
	public void onExpired(EOMSProcess aEntry, String aReason);
	public void onCredentialsInvalidated(EOMSProcess aEntry, String aReason);
	public void onUpdated(EOMSProcess aEntry, Process aProcess);
	public void onTerminated(EOMSProcess aEntry, Process aProcess);
}
