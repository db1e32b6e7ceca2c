/*
 * Starts the spooler as a standalone service: the constructor prints the version, loads Config
 * from the working directory and creates the Spooler, and start runs init with no arguments
 * followed by start.
 */
package com.lh.spooler;

import org.apache.log4j.Logger;

/** Class to create a spooler instance as service.
 * 
 */
public class SpoolerService
{
  private static final Logger log = Logger.getLogger("spooler.spooler-service");
  private Spooler spooler;

  public static void main(String[] args)
  {
    try
    {
      final SpoolerService s=new SpoolerService();
      s.start();
    }
    catch(Exception e)
    {
      log.error("can't start spooler", e);
      System.exit(-1);
    }
  }
    
  public SpoolerService()
  {
    System.out.println("OMS-Spooler Version " + OMSSpoolerVersion.getVersion());
    try
    {
     Config.init("."); 
     Config.traceOut();
    }
    catch (Exception e)
    {
     e.printStackTrace();
    }
    
    spooler=new Spooler();
  }
    
  public void start() throws Exception
  {
    spooler.init(new String[0]);
    spooler.start();
  }
    
  public void stop()
  {
    spooler.stop();
  }
}
