/*
 * Models an unsolicited job status message and extracts the job name, the page count and the END
 * and CANCELED flags from it. init stores the raw string before the parsers run, since each parser
 * reads it through getCommandString. Each parser swallows its own errors and falls back to null,
 * Integer.MIN_VALUE or false.
 */
package com.lh.spooler.printer.command;

import com.lh.spooler.JobLocator;

import org.apache.regexp.RE;

/**
 * A PJL USTATUS JOB-Command.
 */
public class PJLUStatusJobCommand implements PJLCommandInt {
  public static final String COMMAND = PJLUtil.getUStatusJobCommand();
  private String commandString;
  private String name;
  private int pages;
  private boolean isEnd;
  private boolean isCanceled;
  private JobLocator jobLocator;

  public void init(String commandString) {
    this.commandString = commandString;
    this.name = parseName();
    this.pages = parsePages();
    this.isEnd = parseIsEnd();
    this.isCanceled = parseIsCanceled();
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
  
  
  
  public String getName(){
    return name;
  }
  
  public int getPages(){
    return pages;
  }
  
  public boolean isEnd(){
    return isEnd;
  }
  
  public boolean isCanceled(){
    return isCanceled;
  }
  
  private boolean parseIsCanceled() {
    boolean res = false;
    String commandString = getCommandString();
    try {
      // Unlike END, CANCELED counts wherever it appears in the string, matched in any case.
      final RE re = getRE(PJLUtil.OPTION_CANCELED);
      if (re.match(commandString)) {
        res = re.getParen(0).length()>0;
      }
    }catch (Exception e) {
      res = false;
    }
    
    
    return res;
  }
  
  
  private boolean parseIsEnd() {
    boolean res = false;
    String commandString = getCommandString();
    try {
      // The option must stand alone on its own line, so a job name containing it does not count.
      final RE re = getRE("^ *"+PJLUtil.OPTION_END+" *$");
      // MULTILINE lets ^ and $ match at each line break, so END is found on any line and not only
      // at the ends of the whole string. Setting the flags replaces the case-independent flag that
      // getRE set, so that flag is repeated here.
      re.setMatchFlags(RE.MATCH_CASEINDEPENDENT | RE.MATCH_MULTILINE);
      if (re.match(commandString)) {
        res = re.getParen(0).length()>0;
      }
    }catch (Exception e) {
      res = false;
    }
    
    
    return res;
  }
  
  private int parsePages(){
    int res = Integer.MIN_VALUE;
    String commandString = getCommandString();
    String match = null;
    String found = null;
    try {
      RE re = getRE(PJLUtil.VALUE_PAGES+" *"+PJLUtil.EQUALS+" *\\d+");
      
      // the last PAGES entry wins
      int index = 0;
      while (re.match(commandString,index))
      {
        match = re.getParen(0);
        index = re.getParenEnd(0);
      }//while
      
      if (match!=null) {
        // Example: for PAGES = 12, this second pass keeps the last digit run, 12, and parseInt
        // gives 12.
        re = getRE("\\d+");
        
        index = 0;
        while (re.match(match,index))
        {
          found = re.getParen(0);
          index = re.getParenEnd(0);
        }//while
      }//if
      
      if (found!=null) {
        res = Integer.parseInt(found);
      }//if
      
    }catch (NumberFormatException e) {
      
      // A digit run too large for an int, such as 99999999999, makes parseInt throw. The result
      // then falls back to Integer.MIN_VALUE, the same value as when there is no PAGES entry.
      res = Integer.MIN_VALUE;
    }
    
    return res;
  }//parsePages
  
  private String parseName() {
    String DEFAULT_VALUE = null;
    String res = DEFAULT_VALUE;
    String match = null;
    String commandString = getCommandString();
    try{
      // Only a name of letters and digits between double quotes matches. NAME = "Job42" yields
      // Job42 once the quotes are cut, while a name with spaces or punctuation gives no match and
      // the result stays null.
      RE re = getRE(PJLUtil.VALUE_NAME+" *"+PJLUtil.EQUALS+" *"+"\""+"[:alnum:]+"+"\"");
      if (re.match(commandString)) {
        match = re.getParen(0);
        
        re = getRE("\""+"[:alnum:]+"+"\"");
        if (re.match(match)) {
          res = re.getParen(0);
          res = res.substring(1,res.length()-1);
        }
      }
    }catch(Exception e) {
      res = DEFAULT_VALUE;
    }//try
    return res;
  }//parseName
  
  /**
   * Each call compiles a fresh case-independent RE, which lets parseIsEnd change the flags on its
   * own instance.
   */
  private RE getRE(String matchPattern) {
    RE re = new RE(matchPattern);
    re.setMatchFlags(RE.MATCH_CASEINDEPENDENT);
    return re;
  }
}
