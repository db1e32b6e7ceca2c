/*
 * Connects the spooler with SAP through the static XOMSCom facade. Transfer records from SAP
 * become spooler jobs. Delete and info requests find jobs by an SAPInterfaceJobID built from the
 * SAP job number. Other queries report a printer's status from the printer status daemon, or list
 * the non-SAP jobs queued on a printer. Job states go back to XOMSCom as four byte codes from
 * SPOOLER_TO_SAP_STATES with a UTC timestamp, and the remaining methods pass configuration,
 * connection and OMS start/stop calls straight on.
 */
package com.lh.spooler;

import com.lh.printerstatus.PrtStatus;
import com.lh.spooler.input.SAPInterfaceJobID;
import com.lh.spooler.util.SpoolerUtil;
import com.lh.spooler.workflow.JobHandlerUtil;
import com.lh.xom.SapStates;
import com.lh.xom.XOMSCom;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.ws.system.SystemServiceException;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class SAPCom implements SapStates {
  private final Logger log = Logger.getLogger("spooler.sapcom");

  private final SpoolerInt spooler;

  public SAPCom(SpoolerInt aSpooler)
  {
    // XOMSCom.init is handed this instance before the spooler field below is assigned.
    XOMSCom.init(this, Config.ConfigDir, aSpooler.getConfig().getSAPDirectory(), Config.LogDir);
    spooler = aSpooler;
  }
/**
 *  getNextID.
 *  
 * @return Id for a new job
 */
public long getNextID() throws SystemServiceException
  {
    return spooler.getSystemService().getNext();
  } 

  public String getprinterinfo(String printername)
  {
    String pstate="XX..4" + " 1 ";
    printername=Printer.parseHostPrinterVar(printername)[1];
    // Only the second part from parseHostPrinterVar is used, and the status daemon is asked only
    // if a colon sits after the first character; the text before the colon is the host, and
    // without it the default reply above is returned.
    int index = printername.indexOf(':');
    if (index > 0)
    {
      String host = printername.substring(0, index);
      PrtStatus prtstate = spooler.getPrinterStatusDaemon().getPrinterStatusSNMP(host);
      String display = prtstate.getConsolenDisplayText();
      String sp_printerState = prtstate.getPrinterStatus();
      
      if (sp_printerState.equals("4"))    pstate = "XX.X" + "4" + " 1 "; // printer state
      // Checked after the printer status, so an admin status of "2" wins when both match.
      if (prtstate.getInterfaceAdminStatus().equals("2")) pstate = "XX.." + "2" + " 1 "; // printer state
      if (display != null)
      {
        // Console text is flattened to one line: carriage returns become commas and line feeds
        // spaces, so Ready CR LF Tray 1 ends up as "Ready, Tray 1" after the status prefix.
        display = display.replace('\r', ',');
        pstate += display.replace('\n', ' ');
      }
    }
    if (log.isDebugEnabled()) log.debug("pstate="+pstate);
    return(pstate );
	}

  /** setjobtransfer. Creates a new job from the transfer data sent by SAP.
   */
  public boolean setjobtransfer(final String[] newjob)  
  {
    // While XOMSCom thread flag 5 is set, the transfer is refused with false before any parsing.
    if (XOMSCom.getThreadFlags(5)) return(false); //is stoped

    // Any failure, such as a record with fewer than ten fields or a non-numeric job number in
    // field 0, is caught below, logged with the whole record and reported as false.
    try
    {
      final int lfn = Integer.parseInt(newjob[0]);
      final File file = new File(newjob[6]);
      
      final SAPInterfaceJobID interfaceJobID = new SAPInterfaceJobID(lfn);
      
      // parse the additional properties
      final Map varMap = new HashMap(50);
      String filename = newjob[6];
      // Strips the directory, trying '/' before '\': "/spool/a.txt" gives "a.txt", while a
      // separator at index 0 or at the very end leaves the path unchanged, so "/a.txt" stays as
      // is.
      int slpos=filename.lastIndexOf("/");
      if (slpos<0) slpos=filename.lastIndexOf("\\");
      if (slpos>0 && slpos<filename.length()-1)
      {
        filename=filename.substring(slpos+1, filename.length());
      }
      // Fixed field positions: 2 spool id, 3 RMG, 4 host printer, 5 SAP printer (also used as sort
      // variable), 7 system id, 8 file host, 9 time; field 6 is the file path.
      varMap.put("SAPSPOOLID", newjob[2].toString());
      varMap.put("FILE_NAME", filename);
      varMap.put("BASENAME", SpoolerUtil.parseBaseName(filename));
      varMap.put("FILEHOST", newjob[8].toString());
      varMap.put("SAPPRINTER", newjob[5].toString());
      varMap.put("JOBPRINTER", Printer.parseHostPrinterVar(newjob[4])[0]);
      varMap.put("SORTVAR", newjob[5].toString());
      varMap.put("HOSTPRINTER", newjob[4].toString());
      varMap.put("RMG", newjob[3].toString());
      varMap.put("TIME", newjob[9].toString());
      varMap.put("SAPSYSID", newjob[7].toString());
      if (newjob.length > 10) 
      {
        // Extra fields are numbered from zero, so a 13-field record adds SAPPARAMETER0 to
        // SAPPARAMETER2 for fields 10 to 12.
        for(int parnr = 10; parnr < newjob.length; parnr++) 
        { 
          varMap.put("SAPPARAMETER" + (parnr-10), newjob[parnr].toString()); 
        }
      }
      
      final JobLocator jobLocator = JobHandlerUtil.createNewJob(interfaceJobID, file, varMap);
      if (jobLocator == null)
      {
        return false;
      }
    }
    catch (Exception e)
    {
      log.error("can't create new job ["+createMessageFromArray(newjob)+"]", e);
      return false;
    }
    
    return true;
  }

  /**
   * Joins the record one element per line for the error log; a null array gives an empty string.
   */
  private String createMessageFromArray(String[] aStrings)
  {
    final StringBuffer result = new StringBuffer();
    if (aStrings != null)
    {
      for (String next : aStrings)
      {
        result.append(next+"\n");
      }
    }
    return result.toString();
  }

  /**
   * setjobdelete.
   * 
   * @param lfn SAP job number
   *
   */
  public boolean setjobdelete(int lfn)
  {
    // True only when a locator exists for lfn and removeJob returns without throwing; every other
    // outcome is logged and yields false.
    boolean res = false;
    try
    {
      final JobLocator jobLocator = getJobLocator(lfn);
      
      if (jobLocator != null)
      {
        spooler.getJobHandler().removeJob(jobLocator);
        res = true;
      }
      else
      {
        log.error("can't execute sapcom.setjobdelete("+lfn+") - no job-locator found for this lfn.");
      }
    }
    catch (Exception e)
    {
      log.error("can't execute sapcom.setjobdelete("+lfn+")", e);
    }
    return res;
  }

  /** getjobinfo.
   * 
   * @param lfn SAP job number
   * @return the job's SAP comment or its state name
   */
  public String getjobinfo(int lfn)
  {
    String comment = "UNKNOWN";
    
    try
    {
      final JobLocator jobLocator = getJobLocator(lfn);
      
      if (jobLocator != null)
      {
        final SpoolJob job = spooler.getJobHandler().getJob(jobLocator);
        
        if (job != null)
        {
          comment = job.getVar("SAP_COMMENT");
          // A missing or blank SAP_COMMENT falls back to the name of the job's current state;
          // without a locator, job or on an exception "UNKNOWN" is returned.
          if (comment == null || comment.trim().length() == 0)
          {
            comment = SpoolJob.getStateName(job.getState());
          }
        }
        else
        {
          log.error("can't execute sapcom.getjobinfo("+lfn+") - no job found for this job-locator: "+jobLocator);
        }
      }
      else
      {
        log.error("can't execute sapcom.getjobinfo("+lfn+") - no job-locator found for this lfn.");
      }
    }
    catch (Exception e)
    {
      log.error("can't execute sapcom.getjobinfo().", e);
    }
    
    return comment;
  }

  private JobLocator getJobLocator(int lfn) throws Exception
  {
    return spooler.getJobHandler().getJobLocator(new SAPInterfaceJobID(lfn));
  }

  public String get_externaljobs(String aPrinterName)
  {
    int count = 0;
    StringBuffer buf = new StringBuffer("");
    
    // Unlike getprinterinfo, the first part of the parsed name is used here to find the printer
    // descriptor; an unknown printer yields an empty string.
    aPrinterName = Printer.parseHostPrinterVar(aPrinterName)[0];
    
    try
    {
      final PrinterDescriptor descriptor = spooler.getPrinterManager().findPrinterDescriptorByName(aPrinterName);
      
      if (descriptor != null)
      {
        final Collection locators = spooler.getPrinterManager().enumerateQueue(descriptor.getPrinterLocator());
        
        for (Iterator it = locators.iterator(); it.hasNext();)
        {
          final JobLocator locator = (JobLocator) it.next();
          try
          {
            final SpoolJob job = spooler.getJobHandler().getJob(locator);
            
            // SAP's own jobs are skipped; count numbers only the non-SAP jobs and becomes each
            // record's sequence field.
            if (!job.isSAPJob())
            {
              count++;
              
              String name = job.getInterfaceJobID().getName();
              
              if (name == null)
              {
                name = "<>";  
              }
              else
              {
                // A named job becomes the name, an escaped space and the info job id in
                // parentheses; a null name becomes "<>".
                name = name +"\\ (" + job.getInfoJobID() + ")";
              }
              
              String msg = SpoolJob.getStateName(job.getState()) + " ";
              
              // Record fields, space-separated: job id, the fixed values 2 4 1 2, sequence number,
              // '-', job id again, incoming size, 5, name, '<>' and the escaped state name, which
              // toState ends with a line feed.
              buf.append(job.getJobID() + " ");
              buf.append("2" + " ");
              buf.append("4" + " ");
              buf.append("1" + " ");
              buf.append("2" + " ");
              buf.append(count + " ");
              buf.append("-" + " ");
              buf.append(job.getJobID() + " ");
              buf.append(job.getIncomingSize() + " ");
              buf.append("5" + " ");
              buf.append(name + " ");
              buf.append("<" + "> ");
              buf.append(toState(msg));
            }
          }
          catch (Exception aEx)
          {
            // A failure on one job stops the listing; records already built are still returned.
            log.error(aEx);
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      log.error("can't process sapcom.get_externaljobs command", e);
    }
    
    // The total count is appended after the last record only when at least one job was listed.
    if (count > 0)
    {
      buf.append(count);
    }
    
    return buf.toString();
  }

  public void setjobstate(boolean ismported, int lfn, String comment, int spoolerJobState)
  {
    // The spooler state indexes the SapStates table; the four ints, logged as JC, AC, RC and CC,
    // are narrowed to bytes for XOMSCom.
    final int[] sapStates = SPOOLER_TO_SAP_STATES[spoolerJobState];
    
    String timeStamp = generateTimeStamp();
    
    if (log.isDebugEnabled())
    {
      log.debug("lfn:"+lfn+" "+comment+"timeStamp:"+timeStamp+" JC"+sapStates[0]+" AC"+sapStates[1]+" RC"+sapStates[2]+" CC"+sapStates[3]);
    }
    
    XOMSCom.setjobstate(ismported, lfn, comment, timeStamp, (byte)sapStates[0], (byte)sapStates[1],(byte)sapStates[2],(byte)sapStates[3]);
  }

  /**
   * Reports to OMS.SAP that the job was removed on user request.
   */
  public void sendRemoveJob(int aJobId)
  {
    String timeStamp = generateTimeStamp();
    
    int[] states = new int[] { 6, 1, 2, 4 }; 
    
    XOMSCom.setjobstate(false, aJobId, "wurde auf Benutzerwunsch gelöscht", timeStamp, (byte)states[0],(byte)states[1],(byte)states[2],(byte)states[3]);
  }
  

  /**
   * From here to getMaxSAPJobsPoolSize each method forwards to XOMSCom; startOMS supplies
   * "default" for both of its arguments.
   */
  public String[] getConfigData()
  {
    return XOMSCom.getconfigdata();
  }

  public void setConfigData(String[] p_config)
  {
    XOMSCom.setconfigdata(p_config);
  }

  public String[] getSAPData()
  {
    return XOMSCom.getsapdata();
  }

  public void setSAPData(String[] p_configdata)
  {
    XOMSCom.setsapdata(p_configdata);
  }

  public void setAddress(InetAddress p_addr)
  {
    XOMSCom.setAddress(p_addr);
  }
  
  public int getOMSServerState()
  {
    return XOMSCom.get_omsserverstate();
  }

  public String[] getConnections()
  {
    return XOMSCom.get_connections();
  }

  public void killConnection(String p_command)
  {
    XOMSCom.kill_connection(p_command);
  }

  public void startOMS()
  {
    XOMSCom.startOMS("default", "default");
  }

  public void stopOMS()
  {
    XOMSCom.stopOMS();
 }

  public void stopStartOMS()
  {
    XOMSCom.stopstartOMS();
  }
  
  public int getCurrentSAPJobsPoolSize()
  {
    return XOMSCom.getJobDAO().getJPoolCount();
  }
 
  public int getPendingPrintJobs()
  {
    return XOMSCom.getInputJobDAO().size();
  }
  
  public int getMaxSAPJobsPoolSize()
  {
    return XOMSCom.getJobDAO().getJPoolLimit();
  }
  
  private SimpleDateFormat getSimpleDateFormat()
  {
    // A new formatter per call, so no SimpleDateFormat instance is shared between threads; UTC
    // yields a 14-digit stamp independent of the host time zone.
    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return simpleDateFormat;
  }

  private String generateTimeStamp()
  {
    return getSimpleDateFormat().format(new Date(System.currentTimeMillis()));
  }

  /**
   * Prepares text for the space-separated SAP reply. Only the part after the last line feed is
   * kept, each space gets a backslash before it, and a line feed is added, so "PRINTED OK "
   * becomes PRINTED\ OK\ followed by a line feed. Twice the length plus one fits the case where
   * every char is a space.
   */
  public static String toState(String state)
  {
    byte vv[] = new byte[state.length() * 2 + 1];
    char c;
    int pos, counter = 0, i;
    
    if ((pos = state.lastIndexOf('\n')) > 0)
    {
      pos ++;
    }
    else
    {
      pos = 0;
    }
    
    for (i = pos; i < state.length(); i ++)
    {
      if ((c = state.charAt(i)) == ' ')
      {
        vv[counter ++] = '\\';
      }

      vv[counter++] = (byte) c;
    }

    vv[counter ++] = '\n';
    return new String(vv, 0, counter);
  }  
  
}
