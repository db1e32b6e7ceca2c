package com.lh.spooler.printer.command;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;

/**
 * A Factory for creating PJLCommand instances.
 * Clients can pass a pjl-commandstring to the static method getCommand(String).
 */
public class PJLCommandFactory {
  private static final Logger log = Logger.getLogger("spooler.printer.pjl-command-factory");
  private static final String RE_COMMAND_PATTERN = "@PJL [:alnum:]+ [:alnum:]+";
  /**
   * Pattern string to a LinkedList of at most five reusable RE objects. It is only touched inside
   * the synchronized getRE/returnRE.
   */
  private static Map RE_POOL = new HashMap();
  private static Map COMMAND_MAP = new HashMap();
  static {
    COMMAND_MAP.put(PJLUStatusJobCommand.COMMAND,PJLUStatusJobCommand.class);
    COMMAND_MAP.put(PJLUStatusPageCommand.COMMAND,PJLUStatusPageCommand.class);
    COMMAND_MAP.put(PJLUStatusDeviceCommand.COMMAND,PJLUStatusDeviceCommand.class);
  }//static
  
  /**
   * A Factory-Method that creates and initializes a PJLCommandInt implementation. 
   * The commandString passed as parameter will be used to analyze which type of PJLCommandInt
   * needs to be created.
   * @param commandString the pjl command-string
   * @return a PJLCommandInt implementation
   */
  public static PJLCommandInt getCommand(String commandString){
    PJLCommandInt command = null;
    
    String commandName="";
    try{
      commandName = getCommandName(commandString);
      command = getCommandInstance(commandName);
    }catch(Exception e){
      log.warn("unable to create command instance. unkown command will be "
          +"created for command-string ["+commandString+"]",e);
      // Any failure in parsing or reflective creation falls back to UnknownPJLCommand, so this
      // method never returns null.
      command = new UnknownPJLCommand();
    }//try
    
    // init runs on every path, including the fallback, so getCommandString() always gives back the
    // raw input.
    command.init(commandString);
    return command;
  }//getCommand 
  /**
   * Returns a command instance, that corresponds to the aCommandName.
   * If no new appropriate PJLCommandInt can be created the UnkownPJLCommand will be returned.
   * @param aCommandName the commands name
   * @return a PJLCommandInt instance
   */ 
  private static PJLCommandInt getCommandInstance(String aCommandName)throws Exception{
    Class commandClass=(Class)COMMAND_MAP.get(aCommandName);
    // Needs a public no-arg constructor on each registered class; otherwise newInstance throws and
    // getCommand falls back.
    return (commandClass!=null)?(PJLCommandInt)commandClass.newInstance():new UnknownPJLCommand();
  }//getCommandInstance
  
  /**
   * Parses the PJLCommand Name from aCommandString.
   * @param aCommandString the command-string 
   * @return the commandname. if commandname can't be extracted from aCommandString UnkownPJLCommand is returned
   */ 
  protected static String getCommandName(String aCommandString){
    // Same text as UnknownPJLCommand.COMMAND. It matches no COMMAND_MAP key, so null or unmatched
    // input yields UnknownPJLCommand.
    String res = "UnknowPJLCommand";
    if (aCommandString!=null) {
      RE re = getRE(RE_COMMAND_PATTERN);
      // Case-insensitive match of "@PJL", then two alphanumeric words. For "@PJL USTATUS
      // JOB\r\n..." paren 0 is "@PJL USTATUS JOB".
      if (re.match(aCommandString)) res=re.getParen(0);
      // The RE goes back to the pool only after getParen has been read. Reading after return could
      // see another thread's match.
      returnRE(RE_COMMAND_PATTERN,re);
    }//if
    return res;
  }//getCommandName
  
  private static synchronized RE getRE(String aPattern){
    RE result;
    LinkedList list = (LinkedList)RE_POOL.get(aPattern);
    // Taking the RE out of the list gives the caller sole use of it until returnRE.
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
      
      // The pool is capped at five per pattern; extra instances are dropped for garbage
      // collection.
      if (list.size()<5) list.addLast(aRE);
    }//if
  }//returnRE
    
}//PJLCommandFactory
