/*
 * Operations on one EOMS connection. The process service compares getSessionID with stored
 * entries, uses joinProcess to move processes, and builds process keys from protocol, host and
 * port; the hub routes by JMS host and port, and the shared factory calls protract and closes the
 * session when it throws.
 */
package de.welreren.spooler.eoms;

import java.util.Map;

public interface EOMSSession {

  public String getSessionID();

  public void joinSession( String sessionID )
    throws Exception;

  public void getUpdate( long pid )
    throws Exception;

  public void joinProcess( long pid, String sessionID )
    throws Exception;

  public long scheduleProcess( Map properties )
    throws Exception;

  public void terminateProcess( long pid )
    throws Exception;

  public void terminateProcess( long pid, String sessionID )
    throws Exception;

  public com.welreren.oms.invoker.service.process.Process getProcess( long aPID ) 
    throws Exception;

  public void addListener( EOMSSessionListener aListener );

  public String getProtocol();

  public String getHost();

  public String getPort();

  public String getUser();

  public String getPassword();

  public String getJmsHost();

  public String getJmsPort();

  public void protract()
    throws Exception;

}
