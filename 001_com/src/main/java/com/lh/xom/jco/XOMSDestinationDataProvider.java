package com.lh.xom.jco;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class XOMSDestinationDataProvider implements DestinationDataProvider
{
  /**
   * A plain HashMap with no locking, shared by all threads that register targets.
   */
  private Map<String,Properties> destinationProperties = new HashMap<String,Properties>();

  /**
   * Maps the in-memory key of the connection fields to the destination name handed to JCo.
   */
  private Map<String,String> targetNames = new HashMap<String,String>();

  private String targetName(String aKey)
  {
    String name = targetNames.get(aKey);
    if (name == null)
    {
      name = "XOMS_TARGET_" + targetNames.size();
      targetNames.put(aKey, name);
    }
    return name;
  }
  
  public Properties getDestinationProperties(String aDestinationName)
  {
    // JCo asks for properties by name; an unknown name is reported as an exception rather than
    // null.
    Properties result = destinationProperties.get(aDestinationName);
    
    if (result != null)
      return result;
    else
      throw new RuntimeException("no such destination[" + aDestinationName + "]");
  }

  /**
   * Events are not supported, so the listener is ignored and supportsEvents returns false.
   */
  public void setDestinationDataEventListener(DestinationDataEventListener eventListener) { }
  
  public boolean supportsEvents() { return false; }

  /**
   * Create connection-properties for a connection to application server  
   * @param aTarget
   * @param aAsHost
   * @param aSysNr
   * @param aClient
   * @param aUser
   * @param aPassword
   * @param aLanguage
   */
  private void createDestinationProperties(String aTarget, String aAsHost, String aSysNr, String aClient, String aUser,
    String aPassword, String aLanguage)
  {
    Properties properties = new Properties();
    
    properties.setProperty("jco.client.ashost", aAsHost);
    properties.setProperty("jco.client.sysnr", aSysNr);
    properties.setProperty("jco.client.client", aClient);
    properties.setProperty("jco.client.user", aUser);
    properties.setProperty("jco.client.passwd", aPassword);
    properties.setProperty("jco.client.lang", aLanguage);
    
    destinationProperties.put(aTarget, properties);
  }

  /**
   * Create connection-properties for a connection to message-server 
   * @param aTarget
   * @param aMsHost
   * @param aR3Name
   * @param aGroup
   * @param aClient
   * @param aUser
   * @param aPassword
   * @param aLanguage
   */
  private void createDestinationProperties(String aTarget, String aMsHost, String aR3Name, String aGroup, String aClient,
    String aUser, String aPassword, String aLanguage)
  {
    Properties properties = new Properties();
    
    properties.setProperty("jco.client.mshost", aMsHost);
    properties.setProperty("jco.client.r3name", aR3Name);
    properties.setProperty("jco.client.group", aGroup);
    properties.setProperty("jco.client.client", aClient);
    properties.setProperty("jco.client.user", aUser);
    properties.setProperty("jco.client.passwd", aPassword);
    properties.setProperty("jco.client.lang", aLanguage);
    
    destinationProperties.put(aTarget, properties);
  }
  
  /**
   * Register connection-information
   * @param aAsHost
   * @param aSysNr
   * @param aClient
   * @param aUser
   * @param aPassword
   * @param aLanguage
   * @return
   */
  public String registerTarget(String aAsHost, String aSysNr, String aClient, String aUser, String aPassword, String aLanguage)
  {
    // The lookup key is the plain concatenation of all fields, so equal inputs always map to the
    // same destination, while different splits of the same text can collide.
    String target = targetName(aAsHost + aSysNr + aClient + aUser + aPassword + aLanguage);
    // Properties are created only once per key, so JCo keeps getting the same Properties object
    // for that destination.
    if (destinationProperties.get(target) == null)
    {
      createDestinationProperties(target, aAsHost, aSysNr, aClient, aUser, aPassword, aLanguage);
    }
    
    return target;
  }
  
  /**
   * Register connection-information
   * @param aMsHost
   * @param aR3Name
   * @param aGroup
   * @param aClient
   * @param aUser
   * @param aPassword
   * @param aLanguage
   * @return
   */
  public String registerTarget(String aMsHost, String aR3Name, String aGroup, String aClient, String aUser, String aPassword, String aLanguage)
  {
    // Message-server keys are built the same way, and can share a key space with
    // application-server keys.
    String target = targetName(aMsHost + aR3Name + aGroup + aClient + aUser + aPassword + aLanguage);
    if (destinationProperties.get(target) == null)
    {
      createDestinationProperties(target, aMsHost, aR3Name, aGroup, aClient, aUser, aPassword, aLanguage);
    }
    
    return target;
  }
}
