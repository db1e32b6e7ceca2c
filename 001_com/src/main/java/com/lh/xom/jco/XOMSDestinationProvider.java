package com.lh.xom.jco;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;

public class XOMSDestinationProvider
{
  private XOMSDestinationDataProvider dataProvider = new XOMSDestinationDataProvider();
  
  public XOMSDestinationProvider()
  {
    // JCo allows only one registered data provider; if another is already registered, this
    // instance's provider is never consulted and its destinations will not resolve.
    if (!Environment.isDestinationDataProviderRegistered())
    {
      Environment.registerDestinationDataProvider(dataProvider);
    }
  }
  
  /**
   * Get connection
   * @param aAsHost
   * @param aSysNr
   * @param aClient
   * @param aUser
   * @param aPassword
   * @param aLanguage
   * @return
   * @throws JCoException
   */
  public JCoDestination getDestination(String aAsHost, String aSysNr, String aClient, String aUser, 
    String aPassword, String aLanguage) throws JCoException
  {
    // Registers the connection data first so JCo can look the destination up by the returned key.
    return JCoDestinationManager.getDestination(dataProvider.registerTarget(aAsHost, aSysNr, aClient, aUser, aPassword, aLanguage));
  }

  /**
   * Get connection
   * @param aMsHost
   * @param aR3Name
   * @param aGroup
   * @param aClient
   * @param aUser
   * @param aPassword
   * @param aLanguage
   * @return
   * @throws JCoException
   */
  public JCoDestination getDestination(String aMsHost, String aR3Name, String aGroup, String aClient, 
    String aUser, String aPassword, String aLanguage) throws JCoException
  {
    return JCoDestinationManager.getDestination(dataProvider.registerTarget(aMsHost, aR3Name, aGroup, aClient, aUser, aPassword, aLanguage));
  }
}
