/*
 * Models an unsolicited device status message and pulls the display text out of it. init stores
 * the raw string and parses it at once, so getDisplayMessage is null before init. It also stays
 * null when no DISPLAY line is found or parsing fails.
 */
package com.lh.spooler.printer.command;

import com.lh.spooler.JobLocator;
import com.lh.util.StringUtil;

import org.apache.regexp.RE;

/**
 * A PJL USTATUS DEVICE-Command.
 * 
 */
public class PJLUStatusDeviceCommand implements PJLCommandInt {
  public static final String COMMAND = PJLUtil.getUStatusDeviceCommand();
  private String commandString;
  private String displayMessage;
  private JobLocator jobLocator;
  
  public void init(String commandString) {
    this.commandString = commandString;
    this.displayMessage = parseDisplayMessage();
  }

  public String getCommand() {
    return COMMAND;
  }

  public String getCommandString() {
    return commandString;
  }
  public JobLocator getJobLocator() {
    return jobLocator;
  }

  public void setJobLocator(JobLocator aJobLocator) {
    this.jobLocator = aJobLocator;
    
  }
  
  public String getDisplayMessage() {
    return displayMessage;
  }
  
  /**
   * Example: DISPLAY="READY" followed by CR LF matches; the first 8 characters and the trailing 2
   * are cut, leaving "READY" with its quotes, and removing the quotes gives READY.
   */
  private String parseDisplayMessage() {
    String DEFAULT_VALUE = null;
    String res = DEFAULT_VALUE;
    try{
      RE re = getRE("DISPLAY=[:print:]+\r\n");
      if (re.match(commandString)) {
        res = re.getParen(0);
      
        // strip the leading "DISPLAY=" and the trailing CR_LF
        int startIndex = (PJLUtil.OPTION_DISPLAY.length()+PJLUtil.EQUALS.length());
        int endIndex = res.length()-PJLUtil.CR_LF.length();
        res = res.substring(startIndex, endIndex);
        if (res.indexOf(PJLUtil.QUOTE)>-1) {
          res = StringUtil.replace(res,PJLUtil.QUOTE,"");
        }
      }//if
    }catch(Exception e) {
      res = DEFAULT_VALUE;
    }//try
    return res;
  }//parseDisplayMessage
  
  /**
   * A new case-independent RE is compiled on every call; nothing is pooled here.
   */
  private RE getRE(String matchPattern) {
    RE re = new RE(matchPattern);
    re.setMatchFlags(RE.MATCH_CASEINDEPENDENT);
    return re;
  }
}
