/*
 * Builds the PJL text sent to a printer and holds the keywords used to read its replies. Each
 * command line is @PJL, a space, the command, then options and a CR LF. Job start, job end and
 * ping strings are prefixed by the Universal Exit Language sequence and a bare @PJL line. The
 * fixed USTATUS strings double as the command names under which the factory and the status command
 * classes register.
 */
package com.lh.spooler.printer.command;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.workflow.JobHandlerUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides Constants and Helper-Methods for PJL.
 * 
 */
public class PJLUtil {
  public static final String PREFIX = "@PJL";
  public static final String SEPERATOR = " ";
  public static final String QUOTE = "\"";
  public static final String PREFIX_WITH_SEPARATOR =
      PJLUtil.PREFIX + PJLUtil.SEPERATOR;
  public static final String EQUALS = "=";
  public static final String CR_LF="\r\n";
  public static final String FF="\f";
  public static final char FF_CHAR='\f';
  
  public static final String COMMAND_INFO="INFO";
  public static final String COMMAND_UNSOLICITED_STATUS_OFF = "USTATUSOFF";
  public static final String COMMAND_UNSOLICITED_STATUS = "USTATUS";
  public static final String COMMAND_ECHO = "ECHO";
  public static final String COMMAND_SET = "SET";
  public static final String COMMAND_READYMESSAGE = "RDYMSG";
  public static final String COMMAND_UEL = ((char)27)+"%-12345X"; // Universal Exit Language
  public static final String COMMAND_JOB = "JOB";
  public static final String COMMAND_EOJ = "EOJ";
  public static final String COMMAND_COMMENT = "COMMENT";
  public static final String OPTION_STATUS="STATUS";
  public static final String OPTION_PAGE="PAGE";
  public static final String OPTION_DEVICE="DEVICE";
  public static final String OPTION_JOB="JOB";
  public static final String OPTION_TIMED="TIMED";
  public static final String OPTION_DISPLAY="DISPLAY";
  public static final String OPTION_START="START";
  public static final String OPTION_END="END";
  public static final String OPTION_NAME="NAME";
  public static final String OPTION_ONLINE="ONLINE";
  public static final String OPTION_CANCELED="CANCELED";
  public static final String OPTION_JOBNAME="JOBNAME";
  public static final String VALUE_ON="ON";
  public static final String VALUE_OFF="OFF";
  public static final String VALUE_NAME="NAME";
  public static final String VALUE_PAGES="PAGES";
  public static final String VALUE_TRUE="TRUE";
  public static final String VALUE_FALSE="FALSE";
  
  private static final String UEL_START = COMMAND_UEL + PREFIX + CR_LF;
  private static final String UEL_END = COMMAND_UEL;
  private static final String USTATUS_OFF = PREFIX + SEPERATOR + COMMAND_UNSOLICITED_STATUS_OFF + CR_LF;
  /**
   * These have no CR LF because they are the COMMAND values of the USTATUS command classes and the
   * keys PJLCommandFactory looks up. A reply's first three words must therefore equal one of them
   * exactly, case included, to get its own class.
   */
  private static final String USTATUS_DEVICE = PREFIX + SEPERATOR + COMMAND_UNSOLICITED_STATUS + SEPERATOR + OPTION_DEVICE;
  private static final String USTATUS_PAGE = PREFIX + SEPERATOR + COMMAND_UNSOLICITED_STATUS + SEPERATOR + OPTION_PAGE;
  private static final String USTATUS_JOB = PREFIX + SEPERATOR + COMMAND_UNSOLICITED_STATUS + SEPERATOR + OPTION_JOB;
  
  private static final String DISABLE_STATUS_COMMAND = getDeviceStatusCommandString(false)
                                                        +getPageStatusCommandString(false)
                                                        +getJobStatusCommandString(false);
  private static final String ENABLE_STATUS_COMMAND = getDeviceStatusCommandString(true)
                                                       +getPageStatusCommandString(true)
                                                       +getJobStatusCommandString(true);

  private static String getCommandString(String command, String optionName) {
    return PREFIX + SEPERATOR + command + SEPERATOR + optionName + CR_LF;
  }//getCommandString

  private static String getCommandString(String command, String optionName, String value) {
    return PREFIX + SEPERATOR + command + SEPERATOR + optionName + EQUALS + value + CR_LF;
  }//getCommandString
  
  /**
   * Returns a PJLCommand built from aCommand and an undetermined number of
   * option/value pairs, terminated by CR_LF.
   * */
  private static String getCommandString(String aCommand, List aParams){
    // Each list element is a two-item String array of option then value; an empty list yields just
    // @PJL, the command and CR LF.
    StringBuffer sb = new StringBuffer(PREFIX + SEPERATOR + aCommand);
    String[] param = null;
    for(Iterator it=aParams.iterator();it.hasNext();){
      param = (String[])it.next();
      sb.append(SEPERATOR).append(param[0]).append(EQUALS).append(param[1]);
    }//for
    
    sb.append(CR_LF);
    return sb.toString();
  }
  
  public static String getPageStatusCommandString(boolean turnOn){
    return getCommandString(COMMAND_UNSOLICITED_STATUS, OPTION_PAGE, turnOn?VALUE_ON:VALUE_OFF);
  }//getPageStatusCommandString
  
  public static String getDeviceStatusCommandString(boolean turnOn){
    return getCommandString(COMMAND_UNSOLICITED_STATUS, OPTION_DEVICE, turnOn?VALUE_ON:VALUE_OFF);
  }//getDeviceStatusCommandString
  
  public static String getJobStatusCommandString(boolean turnOn){
    return getCommandString(COMMAND_UNSOLICITED_STATUS, OPTION_JOB, turnOn?VALUE_ON:VALUE_OFF);
  }//getJobStatusCommandString
  
  public static String getDisplayMessageCommandString(String message) {
    // The message is placed between double quotes unchanged.
    return getCommandString(COMMAND_READYMESSAGE, OPTION_DISPLAY, QUOTE+message+QUOTE);
  }//getDisplayMessageCommandString
  
  public static String getEchoCommandString(String message) {
    return getCommandString(COMMAND_ECHO, message);
  }//getEchoCommandString
  
  
  public static String getUELEndCommand(){
    return UEL_END;
  }//getUELEndCommand
  
  public static String getUStatusJobCommand(){
    return USTATUS_JOB;
  }//getUStatusJobCommand
  
  public static String getUStatusPageCommand(){
    return USTATUS_PAGE;
  }//getUStatusPageCommand
  
  public static String getUStatusDeviceCommand(){
    return USTATUS_DEVICE;
  }//getUStatusDeviceCommand
  
  /**
   * Returns the job's display name followed by its ID in parentheses, e.g. Report (42). PrintShow
   * is tried before SHOWNAME, and when the job is not found or has neither variable, only (42) is
   * returned. A null locator throws before the lookup.
   */
  public static String getJobName(JobLocator aLocator) throws Exception {
    String suffix = "("+aLocator.getJobID()+")";
    SpoolJob job = JobHandlerUtil.getJob(aLocator);
    if (job==null) return suffix;
    
    String name = job.getVar("PrintShow");
    if (name == null) name =  job.getVar("SHOWNAME");
    
    return (name==null)?suffix:name+" "+suffix;
  }//getJobName
  
  public static String getJobStartCommand(String aName, int aFromPage, int aToPage){
    StringBuffer command = new StringBuffer();
    command.append(UEL_START);//start uel
    
    List params = new ArrayList();
    params.add(new String[]{OPTION_NAME,QUOTE+aName+QUOTE});
    if (aFromPage>1){
      params.add(new String[]{OPTION_START,String.valueOf(aFromPage)});
    }//if
    
    if (aToPage>0){
      params.add(new String[]{OPTION_END,String.valueOf(aToPage)});
    }//if
    
    command.append(getCommandString(COMMAND_JOB,params));
    
    return command.toString();
  }
  
  public static String getJobEndCommand(String aName){
    StringBuffer command = new StringBuffer();
    command.append(UEL_START);//start uel
    
    // VALUE_NAME is NAME, so this produces @PJL EOJ NAME="A" with CR LF after the UEL start.
    command.append(getCommandString(COMMAND_EOJ,VALUE_NAME,QUOTE+aName+QUOTE));
    
    return command.toString();
  }//getJobEndCommand
  
  public static String getPingCommand(String aPingMessage){
    StringBuffer command = new StringBuffer();
    command.append(UEL_START);//start uel
    // The ping text becomes a bare COMMENT option, e.g. @PJL COMMENT hello with CR LF, after the
    // UEL start.
    command.append(getCommandString(PJLUtil.COMMAND_COMMENT,aPingMessage));
    return command.toString();
  }
  
  public static String getDisableStatusPJLCommand() {
    return DISABLE_STATUS_COMMAND;
  }
  
  public static String getEnableStatusPJLCommand() {
    return ENABLE_STATUS_COMMAND;
  }
  
  public static String getDisableAllStatusPJLCommand() {
    return USTATUS_OFF;
  }
}
