/*
 * Models an unsolicited page status message and reads the first run of digits in it as the page
 * number. The page number stays Integer.MIN_VALUE when there is no digit run or the run does not
 * fit an int. Compiled patterns are kept in a class-wide pool keyed by pattern text and shared by
 * all instances.
 */
package com.lh.spooler.printer.command;

import com.lh.spooler.JobLocator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.regexp.RE;

/**
 * A PJL USTATUS PAGE-Command.
 */
public class PJLUStatusPageCommand implements PJLCommandInt {
  public static final String COMMAND = PJLUtil.getUStatusPageCommand();
  private static final String RE_PATTERN = "[:digit:]+";
  
  /**
   * Touched only inside the synchronized static getRE and returnRE. An RE is removed from its list
   * while in use, so no two callers hold the same instance.
   */
  private static Map RE_POOL = new HashMap();

  private String commandString;
  private int pageNumber;
  private JobLocator jobLocator;
  
  public void init(String commandString) {
    this.commandString = commandString;
    this.pageNumber = parsePageNumber();
  }//init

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

  
  public int getPageNumber() {
    return pageNumber;
  }

  private int parsePageNumber(){
    int DEFAULT_VALUE = Integer.MIN_VALUE;
    int res = DEFAULT_VALUE;
    RE re = null;
    try{
      re = getRE(RE_PATTERN);
      // Example: for @PJL USTATUS PAGE, CR LF, 7, the header has no digits, so the first run is 7.
      if (re.match(commandString)) res=Integer.parseInt(re.getParen(0));
    }catch(Exception e){
      res = DEFAULT_VALUE;
    }finally{
     // Runs on success and on failure; a null re from a failed getRE is ignored by returnRE.
     returnRE(RE_PATTERN,re);
    }//try
    return res;
  }
  
  private static synchronized RE getRE(String aPattern){
    RE result;
    LinkedList list = (LinkedList)RE_POOL.get(aPattern);
    if (list!=null && !list.isEmpty()) result = (RE)list.removeFirst();
    else {
      result = new RE(aPattern);
      result.setMatchFlags(RE.MATCH_CASEINDEPENDENT);
    }//if
    return result;
  }//getRE
  
  private static synchronized void returnRE(String aPattern, RE aRE){
    if (aRE!=null && aPattern!=null) {
      LinkedList list = (LinkedList)RE_POOL.get(aPattern);
      if (list==null){
        list = new LinkedList();
        RE_POOL.put(aPattern,list);
      }//if
      
      // At most five idle instances are kept per pattern; any extra is simply dropped.
      if (list.size()<5) list.addLast(aRE);
    }//if
  }//returnRE
}
