/*
 * Stand-in for the EOMS invoker client API (an outside library of the EOMS server, not to be had):
 * written from the spooler's calls only, members its callers use.
 */
package com.welreren.oms.invoker.service.process;

import java.util.List;
import java.util.Map;

/**
 * The invoker's process service as a remote client sees it. The caller is identified by the
 * authentication in its security context. A session names the JMS queue the invoker sends the
 * session's process updates to.
 */
public interface ProcessServiceRemote {

  String registerSession() throws ProcessServiceException;

  void unregisterSession(String aSession) throws ProcessServiceException;

  void protractSession(String aSession) throws ProcessServiceException;

  /** updates of processes started in session aOldSession go to aSession too */
  void addDestination(String aOldSession, String aSession) throws ProcessServiceException;

  /** sends the current state of the process to the session's queue */
  void getUpdate(String aSession, long aProcessID) throws ProcessServiceException;

  long scheduleProcess(int aPriority, List<String> aResources, Map aProperties) throws ProcessServiceException;

  void terminateProcess(Long aProcessID) throws ProcessServiceException;

  void terminateProcess(Long aProcessID, Map aProperties) throws ProcessServiceException;

  Process getProcess(long aProcessID) throws ProcessServiceException;
}
