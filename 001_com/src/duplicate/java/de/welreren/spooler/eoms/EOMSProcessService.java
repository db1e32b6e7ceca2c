package de.welreren.spooler.eoms;

import com.lh.spooler.JobLocator;
import com.welreren.oms.invoker.service.process.Process;

/**
 * Service for initiating and monitoring EOMS.Program Processes.
 * <p>
 * Provides eoms-sessions, keeps track of the added EOMS-Processes and
 * transmits process events to the registered listeners.
 */
public interface EOMSProcessService {

	/**
	 * Gets eoms-session for the given destination and credentials
	 * @param protocol eoms-protocol
	 * @param host eoms-host
	 * @param port eoms-http-port
	 * @param user eoms-user
	 * @param password eoms-password
	 * @param jmsHost eoms-jms-host
	 * @param jmsPort eoms-jms-port
	 * @return session
	 * @throws Exception
	 */
	public EOMSSession getSession(String protocol, String host, String port, String user, String password, String jmsHost, String jmsPort) throws Exception;

	/**
	 * Adds new EOMSProcess to the service
	 * @param aProcess eoms-process
	 */
	public void add(EOMSProcess aProcess);

	/**
	 * Removes and returns EOMSProcess for the given key
	 * @param key
	 * @return eoms-process (if exists for the given key)
	 */
	public EOMSProcess remove(String key);

	/**
	 * Terminates given process
	 * @param loc JobLocator
	 * @param p Process's descriptor
	 * @throws Exception
	 */
	public void terminateProcess(JobLocator loc, Process p) throws Exception;

	/**
	 * Add listener to the process service
	 * @param aListener eoms-process event listener
	 */
	public void addListener(EOMSProcessListener aListener);

	/**
	 * Removes listener from the process service
	 * @param aListener eoms-process event listener
	 */
	public void removeListener(EOMSProcessListener aListener);

}
