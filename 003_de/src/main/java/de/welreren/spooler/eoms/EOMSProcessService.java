/*
 * Shared registry of tracked EOMS processes and source of sessions for invoker endpoints. add and
 * remove work with keys of the EOMSProcess.getKey form. The printer service gets its sessions from
 * here and registers itself as a listener.
 */
package de.welreren.spooler.eoms;

import com.lh.spooler.JobLocator;
import com.welreren.oms.invoker.service.process.Process;

public interface EOMSProcessService {
	
	public EOMSSession getSession(String aProtocol, String aHost, String aPort, String aUser, String aPassword) throws Exception;
	
	public EOMSSession getSession(String aProtocol, String aHost, String aPort, String aUser, String aPassword, String aJmsHost, String aJmsPort) throws Exception;
	
	public void add(EOMSProcess aProcess);
	
	/**
	 * abort treats a null result as a process unknown to the service.
	 */
	public EOMSProcess remove(String aKey);
	
	public void terminateProcess(JobLocator aJobLocator, Process aProcess) throws Exception;
	
	public void addListener(EOMSProcessListener aListener);
	
	public void removeListener(EOMSProcessListener aListener);
	
}
