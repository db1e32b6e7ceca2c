/*
 * Models one print job as a node in a job tree whose root is reached through getInfoJob, carrying
 * a state, a data type, a job home directory and a set of named string variables. getVar and
 * setVar rewrite aliases and pick a resolver from a static table, so some names read or write
 * fields, some are computed, some are read-only, and every other name lands in the per-job varMap.
 * setState filters changes through canChangeState, turns them into reprint states when needed and
 * reports them to the info job. Static red, gray, yellow and green state groups drive the finished
 * checks, the running-child checks and worst-job selection across the tree.
 */
package com.lh.spooler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lh.spooler.input.BCXOMInterfaceJobID;
import com.lh.spooler.input.InputInterfaceJobID;
import com.lh.spooler.input.LPDInterfaceJobID;
import com.lh.spooler.input.OMS2OMSInterfaceJobID;
import com.lh.spooler.util.SpoolerUtil;
import com.lh.spooler.util.VariableProviderInt;
import com.lh.spooler.util.VariableStringParser;
import com.lh.util.Files;
import com.welreren.oms.datatype.DataTypeEntry;
import com.welreren.oms.datatype.DataTypeParser;

import de.welreren.spooler.datatype.DataTypeParserFactory;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.file.FilePrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.LPRPrinterDriverDescriptor;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Equality and ordering use different keys: equals and hashCode compare job locators (info-job ID
 * plus job ID), while compareTo looks only at the job ID. Two jobs under different info jobs that
 * share a job ID therefore compare as 0 but are not equal.
 */
public class SpoolJob implements Serializable, Comparable, FilterableInt
{
  private static final long serialVersionUID = 0L;

  protected static Logger log = Logger.getLogger("spooler.spool-job");
  
  public static final String JOB_HOME_KEY = "JOB_HOME";
  public static final String JOB_STATE_KEY = "STATE"; /*1*/ //readonly

  public static final String INCOMING_NAME_KEY = "INCOMINGNAME"; /*2*/ //Name of the jobfile after reading from interface

  public static final String INCOMING_FILE_NAME_KEY = "INCOMINGFILENAME"; /*3*/
  public static final String INCOMING_PATH_NAME_KEY = "INCOMINGPATHNAME"; /*3a*/
  public static final String BASE_NAME_KEY = "BASENAME"; /*4*/
  public static final String DATA_TYPE_KEY = "DATATYPE"; /*5*/
  public static final String LOCAL_QUEUE_KEY = "LOCALQUEUE"; /*6*/

  public static final String PRINTED_PAGES_KEY = "PRINTEDPAGES"; /*7a*/

  public static final String PRINTED_SHEETS_KEY = "PRINTEDSHEETS"; /*7b*/

  public static final String NUMBER_OF_PAGES_KEY = "NUMBERPAGES"; /*7c*/
  public static final String SAP_COMMENT_KEY = "SAP_COMMENT"; /*7d*/

  public static final String OMS_START_KEY = "OMS_START"; /*7e*/
  public static final String OMS_FSTART_KEY = "OMS_FSTART"; /*7f*/
  public static final String OMS_STOP_KEY = "OMS_STOP"; /*7g*/
  public static final String OMS_FSTOP_KEY = "OMS_FSTOP"; /*7h*/
  
  //oms2oms transfer keys
  public static final String O2O_TRANSFERED_KEY = "O2O_TRANSFERED";          //if empty or none(no set) - job not transfered
  public static final String O2O_DESTINATION_PROTOCOL_KEY =
          "O2O_DESTINATION_PROTOCOL";
  public static final String O2O_DESTINATION_HOST_KEY =
          "O2O_DESTINATION_HOST";
  public static final String O2O_DESTINATION_PORT_KEY =
          "O2O_DESTINATION_PORT";
  public static final String O2O_DESTINATION_JOB_DELETED_KEY = "O2O_DESTINATION_DELETED";
  public static final String O2O_SOURCE_JOB_DELETED_KEY = "O2O_SOURCE_DELETED";
  /**
   * Read by canChangeState through getStringAsSet, so it must hold a JSON list of state numbers,
   * for example [5,8]; once a transferred job is finished, only states in this set may still be
   * applied.
   */
  public static final String O2O_REMOTE_STATUS_UPDATES_KEY =
          "O2O_REMOTE_STATUS_UPDATES"; //set of states as a JSON list

  public static final String UPS_PORT_KEY = "UPSPORT"; /*7c*/
  public static final String UPS_PRINTER_KEY = "UPSPRINTER"; /*7c*/
  public static final String END_PAGE_KEY = "ENDPAGE"; /*7c*/
  public static final String START_PAGE_KEY = "STARTPAGE"; /*7c*/
  public static final String OMS_DOCUMENT_IDS_KEY = "OMS_DOCUMENT_IDS"; /*7c*/

  public static final String PRIORITY_KEY = "PRIORITY";
  public static final String NO_PREVIEW_KEY = "NOVIEW";
  public static final String SHOW_NAME_KEY = "SHOWNAME"; /*8*/
  public static final String INTERFACE_KEY = "INTERFACE"; /*9*/ //readonly

  public static final String CLONED_BY_KEY = "CLONED_BY"; /*10*/

  public static final String STATUS_KEY = "STATUS" ; // states for oms
  /**OMS-MESSAE**/
  public static final String MESSAGE_KEY = "MESSAGE"; // messages for oms
  public static final String  READY_DELTE = "READYDELETE";
  public static final String JOB_PRINTER_KEY = "JOBPRINTER";         //name of the printer given from interface
  public static final String JOB_PRINTER_FIXED_KEY = "JOBPRINTERFIXED"; //a boolean flag, if set the job printer can not be changed
  public static final String JOB_PRINTER_TYPE_KEY =
          "JOBPRINTERTYPE"; //printer-type
  public static final String JOB_PRINTER_DEVICE_KEY =
          "JOBPRINTERDEVICE"; //printer-device (host:queue, host::port or file)

  public static final String PLUGIN_RETURN_STATE_KEY = "PLUGIN_RETURN_STATE";
  public static final String PLUGIN_RETURN_MESSAGE_KEY = "PLUGIN_RETURN_MESSAGE";
  public static final String PRINTER_LOCATOR_KEY = "PRINTER_LOCATOR";
  public static final String JOB_ID_KEY = "JOBID";
  public static final String SPOOL_PID_KEY = "SPOOLPID";
  public static final String SPOOL_PID_LAST_KEY = "SPOOLPID_LAST";
  
  public static final String HOST_PRINTER_KEY = "HOSTPRINTER";
  public static final String SAP_PRINTER_KEY = "SAPPRINTER"; /*11*/
  public static final String PLUGIN_PARAMETER_KEY = "PLUGINPARAMETER";
  public static final String SOURCE_NAME_KEY = "SOURCENAME"; /*12*/
  public static final String SOURCE_PATH_KEY = "SOURCEPATH"; /*12*/
  public static final String LAST_ERROR_KEY = "LASTERROR";
  /**
   * Holds the same string as LAST_ERROR_KEY, so both constants name one variable and the alias
   * entry for LAST_ERROR_KEY maps the name onto itself.
   */
  public static final String LAST_ERROR_MESSAGE_KEY = "LASTERROR";
  public static final String LAST_ERROR_TIME_KEY = "LASTERRORTIME";

  public static final String INCOMING_SIZE_KEY = "INCOMINGSIZE"; /*13*/
  public static final String SIZE_KEY = "SIZE"; /*13*/
  public static final String FSIZE_KEY = "FSIZE"; /*13*/
  public static final String CREATE_TIME_KEY = "CREATETIME";
  public static final String TIME_KEY = "TIME";
  public static final String FTIME_KEY = "FTIME"; /*13*/

  public static final String JOB_FSTATE_KEY = "FSTATE"; /*1*/ //readonly

  public static final String SENDED_KEY = "SENDED"; /*16*/ //readonly
  public static final String SENT_KEY = "SENT"; /*16*/ //readonly
  public static final String FSENT_KEY = "FSENT"; /*16*/ //readonly
  
  public static final String INFO_JOB_ID_KEY = "INFOJOBID"; /*17*/

  public static final String QUEUE_NAME_KEY = "QUEUENAME"; /*18*/
  public static final String TASK_ITEM_NAME_KEY = "TASKITEMNAME"; /*18*/
  public static final String TASK_ITEM_KEY = "TASKITEM"; /*18*/
  public static final String TASK_NAME_KEY = "TASKNAME"; /*18*/
  public static final String SORT_VAR_KEY = "SORTVAR"; /*19*/
  
  public static final String IS_OMS2OMS_JOB_KEY = "OMS2OMSJOB";
  public static final String IS_SAP_JOB_KEY = "SAPJOB";
  public static final String STANDART_TASK_NAME_KEY = "STANDARTTASK"; 
  public static final String INPUT_TASK_NAME_KEY = "INPUTTASK"; 
  
  public static final String SAP_SPOOL_PID_KEY = "SAPSPOOLID";
  
  public static final String FILE_NAME_KEY = "FILE_NAME";
  public static final String SAP_INTERFACE_KEY = "SAP";
  
  public static final String FILE_HOST_KEY =  "FILEHOST";
  public static final String RMG_KEY =  "RMG";
  public static final String SAP_SYS_ID = "SAPSYSID" ;
  
  public static final String SAP_PARAMETER_KEY_PREFIX = "SAPPARAMETER";
  
  public static final String RECIVED_O2O_REMOVE_COMMAND = "RECIVED_O2O_REMOVE_COMMAND";
  public static final String ABORT_JOB_MESSAGE = "ABORT_JOB_MESSAGE";
  
  public static final String BCXOM_PIN_KEY = "BCXOM_PIN";
  public static final String BCXOM_API_VERSION = "BCXOM_API_VERSION";
  public static final String CALLBACK_KEY = "CALLBACK"; //url for callback-function
  public static final String IS_JOB_EXECUTING_KEY = "ISJOBEXECUTING";
  
  public static final String LPR_JOB_ID_KEY = "LPRJOBID"; /*17*/
  
  public static final String PRINT_SHOW_KEY = "PrintShow"; /*17*/
  public static final String XEROX_DOCUMENT_NAME_KEY = "XeroxDocumentName"; /*17*/
  
  public static final String HOST_KEY = "HOST";
  public static final String USER_KEY = "USER";

  public static final String JOB_NAME_KEY = "JOBNAME";
  public static final String JOB_NAME_DIRECT_KEY = "JOBNAME-DIRECT";
  
  
  //### EOMS
  public final static String EOMS_PREFIX = "EOMS:";
  /**
   * Every EOMS key is the prefix plus a suffix, for example EOMS_INVOKER_SESSION is
   * "EOMS:SESSION"; isEOMSJob tests the session and program-PID keys.
   */
  public final static String EOMS_PROCESS_PREFIX = EOMS_PREFIX + "PROCESS:";    
  public final static String EOMS_INVOKER_SYSTEM_ID = EOMS_PREFIX + "SYSTEM-ID";
  public final static String EOMS_INVOKER_PROGRAM_PROCESS_ID = EOMS_PREFIX + "PROGRAM-PID";  
  public final static String EOMS_INVOKER_PRINTER_PROCESS_ID = EOMS_PREFIX + "PRINTER-PID";  
  public final static String EOMS_INVOKER_PROCESS_MESSAGE = EOMS_PREFIX + "MESSAGE";  
  public final static String EOMS_INVOKER_SESSION = EOMS_PREFIX + "SESSION";
  public final static String EOMS_INVOKER_PROCESS_TERMINATED = EOMS_PREFIX + "TERMINATED";
  public final static String EOMS_INVOKER_PROCESS_TERMINATED_ORIGIN = EOMS_PREFIX + "TERMINATED-ORIGIN";

  /*EOMS as A CALLBACK*/
  public final static String EOMS_INVOKER_PROTOCOL = EOMS_PREFIX + "PROTOCOL";
  public final static String EOMS_INVOKER_PROTOCOL_DEFAULT = "http";
  public final static String EOMS_INVOKER_HOST = EOMS_PREFIX + "HOST";
  public final static String EOMS_INVOKER_PORT = EOMS_PREFIX + "PORT";

  public final static String OMS_EXTERNAL_SYSTEM_ID = "OMS:EXTERNAL-SYSTEM-ID";
  

  public final static String OMS_FILE_NAME = "OMS:FILE-NAME"; //OMS-internal file-name

  public final static String OMS_REPEAT = "OMS:REPEAT";

  public final static String OMS_MARKER = "OMS:MARKER";


  /** the input interface **/
  public final static String OMS_INPUT = "OMS:INPUT";
  /** the process's client string **/
  public final static String OMS_INPUT_CLIENT = "OMS:INPUT-CLIENT";
  /** the input-driver for for this job **/
  public final static String OMS_INPUT_DRIVER = "OMS:INPUT-DRIVER";


  public static final String LPD_PARAMS_PREFIX = "LPDPARAMETER_";

  //### AKI
  public final static String EOMS_PROCESS_AKI_SUBMIT_NT_SPOOL_ID = EOMS_PROCESS_PREFIX
      + "AKI:SUBMIT:NT-SPOOL-ID";

  /**
   * Shared formatter used by the OMS_FSTART, OMS_FSTOP and FTIME resolvers. The static block takes
   * its pattern from the spooler.job.date-time-format property and falls back to the built-in
   * pattern when reading the property or building the formatter throws.
   */
  public static SimpleDateFormat DATE_FORMAT;
  static {
    String format = "HH:mm:ss.SSS dd.MM.yy";
    try {
      format = Config.getProperty("spooler.job.date-time-format", format);
      DATE_FORMAT = new SimpleDateFormat(format, Locale.getDefault());
    } catch (Throwable t) {
      DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS dd.MM.yy", Locale.getDefault());
      log.error("can not change DATE-FORMAT, default will be used", t);
    }
  }

  /**
   * Alias table applied by getVar and setVar before resolver lookup. For example
   * getVar("incomingsize") is upper-cased to INCOMINGSIZE, rewritten to SIZE, and the SIZE
   * resolver returns the size field as a string; SENDED and SENT both read CREATETIME, FSENT reads
   * FTIME.
   */
  private final static Map variableAlliacesMap;
  /**
   * Name-to-resolver table shared by all jobs. It is a TreeMap, so getAllVariables visits the
   * names in sorted order; any name not found here is handled by defaultVarialbeResolver, which
   * reads and writes varMap.
   */
  private final static Map variableResolvers;
  /**
   * Resolver-backed names that copyVariables transfers first, in this list order, before it copies
   * the raw varMap entries.
   */
  private final static List resoverNamesToCopy;
  /**
   * Fallback resolver for every name without its own entry in variableResolvers; it is the only
   * resolver that touches varMap directly.
   */
  private final static VariableResolverInt defaultVarialbeResolver;
  private boolean taskItemReprint;
  /**
   * When true, the PRIORITY resolver drops every write, including the one copyVariables makes.
   */
  private boolean nosetPrio = false;

  static {
    variableAlliacesMap = new HashMap(50);
    variableAlliacesMap.put(SpoolJob.INCOMING_SIZE_KEY, SpoolJob.SIZE_KEY);
    variableAlliacesMap.put(SpoolJob.TASK_ITEM_KEY, SpoolJob.TASK_ITEM_NAME_KEY);
    variableAlliacesMap.put(SpoolJob.LAST_ERROR_KEY, SpoolJob.LAST_ERROR_MESSAGE_KEY);
    variableAlliacesMap.put(SpoolJob.SENDED_KEY, SpoolJob.CREATE_TIME_KEY);
    variableAlliacesMap.put(SpoolJob.SENT_KEY, SpoolJob.CREATE_TIME_KEY);
    variableAlliacesMap.put(SpoolJob.FSENT_KEY, SpoolJob.FTIME_KEY);

    variableResolvers = new TreeMap();
    // Computed, read-only flag: TRUE when the job has any CLONED_BY value, otherwise FALSE.
    variableResolvers.put(SpoolJob.OMS_REPEAT,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getVar(SpoolJob.CLONED_BY_KEY) != null ? "TRUE" : "FALSE";
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        // An empty setter makes the name read-only through setVar; the written value is dropped
        // and does not reach varMap either.
        ;
      }

    });
    // Computed from getJobHome, so reading JOB_HOME needs a parent chain that getParentJobHome can
    // resolve; without a parent it throws UnknownParentJobException.
    variableResolvers.put(SpoolJob.JOB_HOME_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getJobHome();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        ;
      }

    });
    // BASENAME is kept in the baseName field, not in varMap, so it shows up in getAllVariables but
    // not in getVars.
    variableResolvers.put(SpoolJob.BASE_NAME_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getBaseName();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        aJob.setBaseName( (String)aValue);
      }

    });
    // Read-only; getJobName yields a value only for jobs whose interface job ID is an
    // LPDInterfaceJobID.
    variableResolvers.put(SpoolJob.JOB_NAME_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getJobName();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        ;
      }

    });
    // Yields null when no interface job ID has been set yet.
    variableResolvers.put(SpoolJob.INTERFACE_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return (aJob.getInterfaceJobID() != null) ? aJob.getInterfaceJobID().getName() : null;
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        ;
      }

    });
    // The task-item, task, standard-task, source, queue, sort and show-name resolvers from here on
    // all map straight onto fields, so those values never appear in varMap or getVars.
    variableResolvers.put(SpoolJob.TASK_ITEM_NAME_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getTaskItemName();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        aJob.setTaskItemName( (String)aValue);
      }

    });
    variableResolvers.put(SpoolJob.TASK_NAME_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getTaskName();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        aJob.setTaskName( (String)aValue);
      }

    });
    variableResolvers.put(SpoolJob.STANDART_TASK_NAME_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getStandartTaskName();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        aJob.setStandartTaskName( (String)aValue);
      }

    });
    variableResolvers.put(SpoolJob.SOURCE_NAME_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getSourceName();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        aJob.setSourceName( (String)aValue);
      }

    });
    variableResolvers.put(SpoolJob.QUEUE_NAME_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getQueueName();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        aJob.setQueueName( (String)aValue);
      }

    });

    // setSortVar ignores null, so writing null through this resolver keeps the previous sort
    // value.
    variableResolvers.put(SpoolJob.SORT_VAR_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getSortVar();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        aJob.setSortVar( (String)aValue);
      }

    });
    variableResolvers.put(SpoolJob.SHOW_NAME_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getShowName();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        aJob.setShowName( (String)aValue);
      }

    });
    // Exposed as a decimal string. A write that does not parse as a long, for example "12k" or
    // null, is logged and resets the size to 0.
    variableResolvers.put(SpoolJob.SIZE_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return String.valueOf(aJob.getIncomingSize());
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        try {
          aJob.setIncomingSize(Long.parseLong( (String)aValue));
        }
        catch (Exception e) {
          log.error(e.getMessage(), e);
          aJob.setIncomingSize(0L);
        }
      }

    });
    // Read-only through setVar; the ID changes only through setJobID.
    variableResolvers.put(SpoolJob.JOB_ID_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getJobID().toString();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        ;
      }

    });
    // Read-only through setVar; the message changes through setLastError or restoreLastError.
    variableResolvers.put(SpoolJob.LAST_ERROR_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getLastError();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        ;
      }

    });
    // Read-only; after setLastError(null) this reads "-1".
    variableResolvers.put(SpoolJob.LAST_ERROR_TIME_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return String.valueOf(aJob.getLastErrorTime());
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        ;
      }

    });
    // Gives the numeric state code as text, for example "5" for PRINTED; JOB_FSTATE_KEY below
    // gives the state name instead.
    variableResolvers.put(SpoolJob.JOB_STATE_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getState().toString();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        ;
      }

    });
    variableResolvers.put(SpoolJob.JOB_FSTATE_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return SpoolerUtil.getJobStateName(aJob.getState());
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        ;
      }

    });
    // Milliseconds as text; "-1" until setCreateTime has been called.
    variableResolvers.put(SpoolJob.CREATE_TIME_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return String.valueOf(aJob.getCreateTime());
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        ;
      }

    });
    // Takes the OMS_START variable as epoch milliseconds and formats it with DATE_FORMAT; a
    // missing or non-numeric value yields an empty string instead of an error.
    variableResolvers.put(SpoolJob.OMS_FSTART_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        String result = "";
        String value = aJob.getVar( OMS_START_KEY );
          if ( value != null ) {
            try {
              result = DATE_FORMAT.format(new Date( Long.valueOf( value ).longValue() ));
            }
            catch (Throwable e) {
              //ignore
            }
          }
          return result;
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
      }

    });
    variableResolvers.put(SpoolJob.OMS_FSTOP_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        String result = "";
        String value = aJob.getVar( OMS_STOP_KEY );
          if ( value != null ) {
            try {
              result = DATE_FORMAT.format(new Date( Long.valueOf( value ).longValue() ));
            }
            catch (Throwable e) {
              //ignore
            }
          }
          return result;
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
      }

    });
    // Formats createTime with DATE_FORMAT; before setCreateTime runs, the field still holds its
    // default of -1.
    variableResolvers.put(SpoolJob.FTIME_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return DATE_FORMAT.format(new Date(aJob.getCreateTime()));
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        ;
      }

    });
    // Needs a reachable info job: where getInfoJob returns null, this read throws a
    // NullPointerException.
    variableResolvers.put(SpoolJob.INFO_JOB_ID_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        return aJob.getInfoJob().getJobID().toString();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        ;
      }

    });
    // Human-readable size. The input comes from the SIZE resolver through the alias, so it is
    // always numeric. Example: 500 gives "500 Bytes", 1536 gives 1536/1024 = "1.5 Kb", 3145728
    // gives 3145728/1048576 = "3 MB".
    variableResolvers.put(SpoolJob.FSIZE_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aName)
      {
        String value = aJob.getVar(SpoolJob.INCOMING_SIZE_KEY);

        long size = value == null ? 0 :
                    Long.valueOf(value).longValue();
        long kb = 1024;
        long mb = kb * kb;

        String res;
        if ( size >= kb && size < mb ) {
          DecimalFormat f = new DecimalFormat("#.### Kb");
          res = f.format( (double) size / kb );
        }
        else if ( size >= mb ) {
          DecimalFormat f = new DecimalFormat("#.### MB");
          res =  f.format( (double) size / mb );
        }
        else {
          res = size + " Bytes";
        }
        return res;
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        ;
      }

    });
    // JOBPRINTER lives in varMap but is guarded: a write is dropped while jobPrinter_fix is set,
    // which also holds for the data-type parsers and copyVariables.
    variableResolvers.put(SpoolJob.JOB_PRINTER_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aKey)
      {
        return aJob.getDefaultVariableResolver().getVariable(aJob, aKey);
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        if ( ! aJob.jobPrinter_fix ) {
          aJob.getDefaultVariableResolver().setVariable(aJob, aKey, aValue);
        }
      }

    });
    // Only "true" in any letter case fixes the printer; null or any other text clears the flag.
    variableResolvers.put(SpoolJob.JOB_PRINTER_FIXED_KEY,
                          new VariableResolverInt()
    {

      public Object getVariable(SpoolJob aJob, Object aKey)
      {
        return aJob.isJobPrinter_fix() ?
               Boolean.TRUE.toString() :
               Boolean.FALSE.toString();
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        boolean value =
            aValue == null ? false : "true".equalsIgnoreCase(aValue.toString());
        aJob.setJobPrinter_fix(value);
      }

    });
    // Looks up the printer named by the JOBPRINTER variable and returns its configuration string,
    // or "" when there is no printer name or descriptor.
    variableResolvers.put(SpoolJob.JOB_PRINTER_TYPE_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aKey)
      {
        return aJob.getPrinterTyp(aJob.getVar(SpoolJob.JOB_PRINTER_KEY) );
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        ;
      }

    });
    // Describes the device behind the printer named by JOBPRINTER; see getPrinterDevice for the
    // formats.
    variableResolvers.put(SpoolJob.JOB_PRINTER_DEVICE_KEY,
                          new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aKey)
      {
        return aJob.getPrinterDevice(aJob.getVar(SpoolJob.JOB_PRINTER_KEY) );
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        ;
      }

    });
    // Writes must be decimal strings from 0 to 99 inclusive. "5" sets priority 5, "150" is dropped
    // without a log entry, "abc" is logged and dropped, and nothing changes while nosetPrio is
    // true.
    variableResolvers.put(SpoolJob.PRIORITY_KEY, 
            new VariableResolverInt() {

      public Object getVariable(SpoolJob aJob, Object aKey) {
        return String.valueOf(aJob.priority);
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue) {
        if (!aJob.nosetPrio) {
          try {
            int intValue = Integer.parseInt((String) aValue);
            if (intValue >= 0 && intValue <= 99) {
              aJob.priority = intValue;
            }
          } catch (Exception e) {
            log.error("can't change job priority", e);
          }
        }
      }
    });
    resoverNamesToCopy = new LinkedList();
    resoverNamesToCopy.add(SpoolJob.JOB_NAME_KEY);
    resoverNamesToCopy.add(SpoolJob.INTERFACE_KEY);
    resoverNamesToCopy.add(SpoolJob.TASK_ITEM_NAME_KEY);
    resoverNamesToCopy.add(SpoolJob.TASK_NAME_KEY);
    resoverNamesToCopy.add(SpoolJob.STANDART_TASK_NAME_KEY);
    resoverNamesToCopy.add(SpoolJob.SOURCE_NAME_KEY);
    resoverNamesToCopy.add(SpoolJob.QUEUE_NAME_KEY);
    resoverNamesToCopy.add(SpoolJob.SORT_VAR_KEY);
    resoverNamesToCopy.add(SpoolJob.SHOW_NAME_KEY);
    resoverNamesToCopy.add(SpoolJob.SIZE_KEY);
    resoverNamesToCopy.add(SpoolJob.JOB_PRINTER_KEY);
    resoverNamesToCopy.add(SpoolJob.PRIORITY_KEY);

    // Both methods lock the job's varMap, the same monitor getVars uses, so reads, writes and
    // snapshots do not overlap.
    defaultVarialbeResolver = new VariableResolverInt()
    {
      public Object getVariable(SpoolJob aJob, Object aKey)
      {
        synchronized (aJob.varMap) {
          return aJob.varMap.get(aKey);
        }
      }

      public void setVariable(SpoolJob aJob, Object aKey, Object aValue)
      {
        synchronized (aJob.varMap) {
          String oldValue = (String)aJob.varMap.get(aKey);
          // A FixedVars key that already holds a non-null value is not overwritten; the first
          // write, or a write over a null value, goes through. Via setVar, only FixedVars names
          // without their own resolver, such as LASTERRORMESSAGE and TASK, reach this check.
          for (int i = 0; i < FixedVars.length; i++) {
            if (oldValue != null && aKey.equals(FixedVars[i])) {
              return;
            }
          }
          aJob.varMap.put(aKey, aValue);
        }
      }

    };

  }
  
  /**
   * Depth-first search over this job and its descendants for the job whose locator equals
   * aLocator; returns the first match, or null when none matches.
   */
  public SpoolJob find(JobLocator aLocator)
  {
    if (aLocator == null) {
      throw new RuntimeException("can't search for NULL job-locator.");
    }
    
    if (aLocator.equals(getJobLocator())) {
      return this;
    }
    
    Iterator it = getChilds().iterator();
    while (it.hasNext()) {
      SpoolJob sj = ( (SpoolJob) it.next()).find(aLocator);
      if (sj != null) {
        return sj;
      }
    }
    return null;
  }
  
  
  /**
   * Recreates the job home: a directory that already exists is deleted first, with the outcome
   * only logged, then the directory is created. Resolving the path needs a parent chain, see
   * getJobHomeDir.
   */
  public File initJobHome()
  {
    File jobHomeDir = getJobHomeDir();
    if (jobHomeDir.exists()) {
      StringBuffer sb = new StringBuffer("old job structure found -> try to delete it: ")
              .append(jobHomeDir.getAbsolutePath());
      sb.append(" ... ");
      if (Files.delete(jobHomeDir)) {
        sb.append("deleted");
      }
      else {
        sb.append("failed");
      }
      log.warn(sb.toString());
    }
    jobHomeDir.mkdirs();
    return jobHomeDir;
  }

  /**
   * Reads the data file's metadata first, then applies aVars to this job and to its info job.
   * getInfoJob must not be null here, because every entry is also written to the info job.
   */
  public void parseInputDataFile(String aAbsoluteFilePath,
                                 long aFileSize, Map aVars)
  {
    //parse the data file
    parseDataFile(aAbsoluteFilePath, aFileSize);

    //set the variables
    InfoJob ij = getInfoJob();
      Iterator it = aVars.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        String value = (String) entry.getValue();
        String key = (String) entry.getKey();
        // An existing JOBPRINTER value is not overwritten from aVars. For example, with JOBPRINTER
        // already P1, an entry JOBPRINTER=P2 is skipped for both jobs; with JOBPRINTER unset it is
        // applied.
        if (!(key == null || getVar(key) == null) &&
            key.equals(SpoolJob.JOB_PRINTER_KEY)) {
          continue;
        }
        setVar(key, value);
        //set for info-job!!!
        ij.setVar(key, value);
      }

  }

  /**
   * A new job starts in CREATENEW, and stateUpdatedTime is stamped at construction.
   */
  public SpoolJob()
  {
    setStateValue(SpoolJob.CREATENEW);
  }

  /**
   * Pre-order search of the descendants only, not this job; returns the first child whose state
   * equals aState, or null.
   */
  public SpoolJob findChildWithState(Integer aState)
  {
    Iterator it = getChilds().iterator();
    while (it.hasNext()) {
      SpoolJob child = (SpoolJob) it.next();
      if (child.getState().equals(aState)) {
        return child;
      }
      SpoolJob res = child.findChildWithState(aState);
      if (res != null) {
        return res;
      }
    }
    return null;
  }

  /**
   * Both arrays null counts as a match; one null or unequal lengths does not. Example: names
   * {"QUEUENAME"} and values {"Q1"} match only when getVar("QUEUENAME") returns "Q1".
   */
  public boolean match(String[] varNames, String[] varValues)
  {
    if (varNames == null && varValues == null) {
      return true;
    }
    if (varNames == null || varValues == null || varNames.length != varValues.length) {
      return false;
    }
    for (int i = 0; i < varNames.length; i++) {
      String varName = varNames[i];
      String varValue = varValues[i];
      String realValue = getVar(varName);
      if (!varValue.equals(realValue)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Upper-cases the name, applies any alias, then asks the chosen resolver. Because setVar keeps
   * the caller's case, a value stored under a lower-case key is visible through getVars but not
   * through getVar.
   */
  public String getVar(String name)
  {
    name = name.toUpperCase();

    String alliaceKey = (String) variableAlliacesMap.get(name);
    name = alliaceKey != null ? alliaceKey : name;
    VariableResolverInt res = getVariableResolver(name);

    Object value = res.getVariable(this, name);
    return value != null ? value.toString() : null;

  }

  public String getVar(String aName, String aDefault)
  {
    String res = getVar(aName);
    return res != null ? res : aDefault;
  }

  /**
   * True only for the text "true" in any letter case; a missing variable yields false.
   */
  public boolean getBooleanVariable(String aName)
  {
    String value = getVar(aName);
    return value != null && value.equalsIgnoreCase("true");
  }

  private VariableResolverInt getDefaultVariableResolver()
  {
    return defaultVarialbeResolver;
  }

  /**
   * Unlike getVar, the name is not upper-cased here, so both the alias lookup and the resolver
   * lookup depend on the caller passing upper-case names.
   */
  public void setVar(String name, String value)
  {
    String alliaceKey = (String) variableAlliacesMap.get(name);
    name = alliaceKey != null ? alliaceKey : name;
    VariableResolverInt res = getVariableResolver(name);
    res.setVariable(this, name, value);
  }

  /**
   * Returns a copy taken under the varMap lock, so callers may change it freely; field-backed and
   * computed names are not in it.
   */
  public Map getVars()
  {
    synchronized (varMap) {
      return new HashMap(varMap);
    }
  }

  /**
   * Starts from the varMap copy, adds fixed entries such as the job ID, state and flags, then
   * overwrites them with the value of every registered resolver. Every resolver is evaluated, so
   * INFOJOBID and JOB_HOME need a reachable info job and parent chain.
   */
  public Map getAllVariables()
  {
    Map res = getVars();
    res.put(JOB_ID_KEY, String.valueOf(getJobID()));
    res.put(LAST_ERROR_KEY, getLastError());
    res.put(LAST_ERROR_TIME_KEY, String.valueOf(getLastErrorTime()));
    res.put(JOB_STATE_KEY, String.valueOf(getState()));
    res.put(INCOMING_SIZE_KEY, String.valueOf(getIncomingSize()));
    res.put(CREATE_TIME_KEY, String.valueOf(getCreateTime()));
    res.put(IS_OMS2OMS_JOB_KEY, String.valueOf(isOMS2OMSJob()));
    res.put(IS_SAP_JOB_KEY, String.valueOf(isSAPJob()));
    res.put(IS_JOB_EXECUTING_KEY, String.valueOf(isJobExecuting()));
  
    Iterator it = variableResolvers.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        String key = ( (String) entry.getKey()).toUpperCase();
        VariableResolverInt reslover = (VariableResolverInt) entry.getValue();
        res.put(key, (String)reslover.getVariable(this, key));
      }
    return res;
  }

  /**
   * With a null message the error time becomes -1. With a non-null message the time is left
   * unchanged, so callers set it through setLastErrorTime.
   */
  public void setLastError(String aErrorMessage, long aTime)
  {
    lastError = aErrorMessage;
    if (lastError == null) {
      lastErrorTime = -1;
    }
    //else the time param is ignored
  }

  /**
   * Replaces only the message and leaves lastErrorTime unchanged.
   */
  public void restoreLastError(String errorMsg)
  {
    lastError = errorMsg;
  }

  /**
   * Maps each state found among the descendants, not this job, to one job in that state; when
   * several descendants share a state, the one visited last wins.
   */
  protected Map getChildsStateMap()
  {
    Map stateMap = new HashMap();
    _fillChildsStateMap(stateMap);
    return stateMap;
  }

  private void _fillChildsStateMap(Map stateMap)
  {
    Iterator it = getChilds().iterator();
    while (it.hasNext()) {
      SpoolJob job = (SpoolJob) it.next();
      stateMap.put(job.getState(), job);
      job._fillChildsStateMap(stateMap);
    }
  }

  protected String getStateTrace()
  {
    StringBuffer sb = new StringBuffer();
    writeStateTrace(sb);
    return sb.toString();
  }

  /**
   * Appends " [id|state]" for this job and then for each descendant in pre-order, for example "
   * [7|5] [8|4]".
   */
  private void writeStateTrace(StringBuffer sb)
  {
    sb.append(" [").append(getJobID()).append("|").append(getState()).append("]");
    Iterator it = getChilds().iterator();
    while (it.hasNext()) {
      SpoolJob job = (SpoolJob) it.next();
      job.writeStateTrace(sb);
    }
  }

  /**
   * Starts at NON but is replaced by CREATENEW in the constructor.
   */
  protected Integer state = NON;
  private long stateUpdatedTime = -1;

  public Integer getState()
  {
    return state;
  }

  /**
   * Raw setter: skips canChangeState, the reprint mapping and the info-job notification that
   * setState performs, and only stamps the update time.
   */
  protected void setStateValue(Integer aState)
  {
    state = aState;
    stateUpdatedTime = new Date().getTime();
  }
  
  public long getStateUpdatedTime()
  {
    return stateUpdatedTime;
  }
  
  /**
   * Applies a state only when canChangeState allows it. The returned result is marked updated, and
   * the info job notified, only when the state really changes.
   */
  public ChangeJobStateOperationResult setState(Integer aState)
  {
    //oldState = actual StateObject
    //aState = new state to set
    //real setter for new state!
    ChangeJobStateOperationResult res = new ChangeJobStateOperationResult(this);
    if (canChangeState(aState)) {
      if (reprint) {
        // In reprint mode the normal states are swapped for their reprint forms: PROCESSING (4)
        // becomes REPROCESSING (6) and PRINTED (5) becomes REPRINTED (7); other states pass
        // through unchanged.
        aState = aState.equals(SpoolJob.PROCESSING) ? SpoolJob.REPROCESSING : aState;
        aState = aState.equals(SpoolJob.PRINTED) ? SpoolJob.REPRINTED : aState;
      }
      Integer prevState = state;
      // Setting the current state again leaves both the state and stateUpdatedTime alone and
      // returns a result that is not marked updated.
      if (!prevState.equals(aState)) {
        setStateValue(aState);
        res.setJobStateUpdated(true);
        res.setOldState(prevState);
        res.setNewState(aState);
        //update job in infojob
        res.setChangeInfoJobStateOperationResult(getInfoJob().jobStateUpdated(this, prevState, aState));
      }
    }
    return res;
  }

  /**
   * Relies on getInfoJob being non-null. With a spooler, a job that is not finished (not red or
   * green) may change freely. A finished job may change only when it is marked O2O-transferred and
   * the new state is in its remote-status set; any exception yields false. Without a spooler, only
   * unfinished jobs may change.
   */
  private boolean canChangeState(Integer aNewState)
  {
    boolean result = false;
    SpoolerInt spooler = getInfoJob().getSpooler();
    if (spooler != null) {
      try {
        
        if ( ! isFinished( false ) ) {
          result = true;
        }
        else if ( getBooleanVariable( SpoolJob.O2O_TRANSFERED_KEY ) ) {
          // Example: with O2O_REMOTE_STATUS_UPDATES set to [5,8], a finished transferred job
          // accepts PRINTED (5) or FAILED (8) and refuses every other state.
          result = getVariableAsSet(this, SpoolJob.O2O_REMOTE_STATUS_UPDATES_KEY).
               contains(aNewState);
         }

      }
      catch (Exception e) {
        log.error("error during canChangeState call", e);
      }
    }
    else {
      result = ! isFinished( false );
    }

    return result;
  }

  //type of datatyp
  private int type;

  public int getDataType() {return this.type;}
  public void setDataType( int Type ) {this.type = Type;}

  /**
   * Older data-type detection through DataTyp: sets the numeric type and the DATATYPE name, then
   * adds type-specific variables from the parameter arrays DataTyp extracts, and finally all
   * generic DataTyp variables.
   */
  private void doSetDataTypeLegacy()
  {
    DataTyp dt = new DataTyp(getSourceName());
    type = dt.getTyp();
    setVar(DATA_TYPE_KEY, DataTyp.getTypName(type));

    //add some JF properties if necessary
    if (type == 5) {
      String[] JFparms = dt.getjfparms();
      if (JFparms != null) {
        // When the first parameter does not start with "-", it is taken as the job name and the
        // remaining parameters are matched against the prefixes in parameterdetect.
        if (!JFparms[0].startsWith("-")) {
          setVar("JFJOBNAME", JFparms[0]);
          if (JFparms.length > 1) {
            for (int i = 1; i < JFparms.length; i++) {
              boolean nothingfounded = true;
              for (int j = 0; j < parameterdetect[0].length; j++) {
                // A parameter that starts with a known prefix stores the rest of the parameter
                // under the paired name. For example "-zPRN1" sets JFPRINTER to PRN1 and, because
                // -z is index 0, also JOBPRINTER to PRN1, unless the printer is fixed.
                if (JFparms[i].startsWith(parameterdetect[0][j].toLowerCase())) {
                  setVar(parameterdetect[1][j],
                         JFparms[i].substring(parameterdetect[0][j].length(),
                                              JFparms[i].length()));
                  if (j == 0) { //if found printer also set JOBPRINTER
                    setVar(JOB_PRINTER_KEY,
                           JFparms[i].substring(parameterdetect[0][j].length(),
                                                JFparms[i].length()));
                  }
                  nothingfounded = false;
                }
              }
              // Parameters that match no prefix are kept as JFJOBPARAMETER plus their array index,
              // for example JFJOBPARAMETER2.
              if (nothingfounded) {
                setVar("JFJOBPARAMETER" + i, JFparms[i]);
              }
            }
          }
        }
        else { //no Jobname simple go through array
          //JFJobname Variable not set
          setVar("JFJOBNAME", null);
          // When the first parameter starts with "-", all parameters, including index 0, are
          // matched against the prefixes; in this branch a -z match sets only JFPRINTER, not
          // JOBPRINTER.
          for (int i = 0; i < JFparms.length; i++) {
            boolean nothingfounded = true;
            for (int j = 0; j < parameterdetect[0].length; j++) {
              if (JFparms[i].startsWith(parameterdetect[0][j])) {
                setVar(parameterdetect[1][j],
                       JFparms[i].substring(parameterdetect[0][j].length(),
                                            JFparms[i].length()));
                nothingfounded = false;
              }
            }
            if (nothingfounded) {
              setVar("JFJOBPARAMETER" + i, JFparms[i]);
            }
          }
        }
      }
      else { //if there are no parameters at all add JFJOBNAME as empty
          // Storing null still puts the key into varMap, but getVar then returns null for
          // JFJOBNAME.
          setVar("JFJOBNAME", null);
      }
    }
    //add RDI parameter ifnecessary
    if (type == 4) {
      String[] RDIparms = dt.getRDIparms();
      if (RDIparms != null) {
        // Each non-blank parameter is stored trimmed under the name DataTyp.getRDIName gives for
        // its position; the parameter at index 10 is also copied to JOBPRINTER.
        for (int i = 0; i < RDIparms.length; i++) {
          if (!RDIparms[i].trim().equals("")) {
            setVar(DataTyp.getRDIName(i), RDIparms[i].trim());
            if (i == 10) { //if found printer also set JOBPRINTER
              setVar(JOB_PRINTER_KEY, RDIparms[i].trim());
            }
          }
        }
      }
    }

    //add PJL parameters if necessary
    setVar("PJL_USE", "0");
    if (type == 7) {
      setVar("PJL_USE", "1");
      String[] parms = dt.getPJLparms();
      if (parms != null) {
        if (!parms[0].trim().equals("")) {
          setVar("PJL_JOBNAME", parms[0]);
        }
        // When the second parameter names type 1 or type 3, both the DATATYPE variable and the
        // numeric type are switched to that type.
        if (parms[1].equalsIgnoreCase(DataTyp.getTypName(1))) {
          setVar("DATATYPE", DataTyp.getTypName(1));
          type = 1;
        }
        else if (parms[1].equalsIgnoreCase(DataTyp.getTypName(3))) {
          setVar("DATATYPE", DataTyp.getTypName(3));
          type = 3;
        }
      }
    }

    //XML
    if (getVar(SpoolJob.DATA_TYPE_KEY).equalsIgnoreCase(DataTyp.getTypName(8))) {
      String[] parms = dt.getXMLparms();
      if (parms != null) {
        for (int i = 0; i < parms.length; i += 2) {
          if (!parms[i].trim().equals("")) {
            setVar(parms[i].toUpperCase(), parms[i + 1].trim());
          }
        }
      }
    }
    
    // The generic DataTyp variables are applied last and can overwrite values set above; a failure
    // here is only logged.
    try {
      Iterator<Map.Entry<String, String>> it = dt.getVarialbles().entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, String> next = it.next();
        setVar(next.getKey(), next.getValue());
      }
    }
    catch (Throwable t) {
      log.error("can not read data-type variables", t);
    }    
  }
  
  /**
   * Rule-based detection: reads the start of the source file, lets the parser choose exactly one
   * data-type entry, and applies that entry's variables and type name. Any failure, including a
   * missing file, leaves type at -1 and DATATYPE untouched.
   */
  private void doSetDataTypeRuleBased()
  {
    try {
      DataTypeParser parser = DataTypeParserFactory.getParser(Config.getProperty("spooler.data-type.rdi.h046", "latin1", "utf8", "latin1"));
      File dataFile = new File(getSourceName());
      URL url = dataFile.toURI().toURL();
      
      // Only the first 2048 bytes are offered to the parser, and a single read call may fill fewer
      // of them; the rest of the array stays zero.
      byte[] header = new byte[2048];
      FileInputStream in = null;
      try {
        in = new FileInputStream(dataFile);
        in.read(header);
      } finally {
        if (in != null) {
          in.close();
        }
      }
      
      List<DataTypeEntry> result = parser.parse(header, url);
      // Zero or several matches both raise here; the exception is caught below and also ends in
      // type -1.
      if (result.size() != 1) {
        throw new RuntimeException("one and only one result expected, but parser returned: " + result.size());
      }
      
      DataTypeEntry entry = result.get(0);
      type = DataTyp.typeName2Typ(entry.getType());

      Iterator<Map.Entry<String, String>> it = entry.getVariables().entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, String> next = it.next();
        setVar(next.getKey(), next.getValue());
      }
      
      // DATATYPE is written after the entry's variables, so the entry's type name wins over any
      // DATATYPE value among those variables.
      setVar(DATA_TYPE_KEY, entry.getType());
    }
    catch (FileNotFoundException e) {
      log.warn("can not get the data-type [possible race-condition]: " + e.getMessage());
      type = -1;
    }
    catch (Throwable t) {
      log.error("can not get the data-type", t);
      type = -1;
    }
    
  }
  
  /**
   * Chooses detection by the spooler.data-type.parser property: "rules" in any letter case, also
   * the default, selects the rule-based parser; any other value selects the legacy path.
   */
  public void setDataType()
  {
    String parser = Config.getProperty("spooler.data-type.parser", "rules");
    if ("rules".equalsIgnoreCase(parser)) {
      doSetDataTypeRuleBased();
    }
    else {
      doSetDataTypeLegacy();
    }

  }

  private long createTime = -1;

  public void setCreateTime(long newCreateTime)
  {
    createTime = newCreateTime;
  }

  public long getCreateTime()
  {
    return createTime;
  }

  public void setPrinter(Printer newPrinter)
  {
    //method is not supported
    throw new RuntimeException("this method not supported") ;
  }
  /**
   * Checked by setState, which turns PROCESSING and PRINTED into their reprint states while this
   * is set.
   */
  private boolean reprint = false;
  public void setReprint(boolean newReprint)
  {
    reprint = newReprint;
  }
  private InputInterfaceJobID interfaceJobID;

  public InputInterfaceJobID getInterfaceJobID()
  {
    return interfaceJobID;
  }

  public void setInterfaceJobID(InputInterfaceJobID interfaceJobID)
  {
    this.interfaceJobID = interfaceJobID;
  }


  /**
   * Valid means non-null and not negative; the default of -1 is invalid.
   */
  public boolean hasValidJobID() {
    return jobID != null && jobID >= 0;
  }
  protected Long jobID = new Long(-1);

  public Long getJobID() {
    return jobID;
  }

  /**
   * Only the cached locator is reset here; a job home directory already cached in jobHomeDir keeps
   * the path built from the old ID.
   */
  public void setJobID(Long id) {
    this.jobID = id;
    this.jobLocator = null; //reset the locator
  }
  private boolean accounted = false;

  public boolean isAccounted() {
    return accounted;
  }

  public void setAccounted(boolean accounted) {
    this.accounted = accounted;
  }

  /**
   * Falls back to the varMap-based default resolver for any name without a registered resolver, so
   * a lookup never yields null.
   */
  private static VariableResolverInt getVariableResolver(String aName)
  {
    VariableResolverInt res = (VariableResolverInt) variableResolvers.get(aName);
    if (res == null) {
      res = defaultVarialbeResolver;
    }
    return res;
  }

  /**
   * get base file-name
   * @return String
   */
  public String getBaseName() {
    return baseName;
  }

  public void setBaseName(String aBaseName)
  {
    baseName = aBaseName;
  }

  /**
   * full name of the source file
   */
  public String getSourceName()
  {
    return sourceName;
  }

  public void setSourceName(String aSourceName)
  {
    sourceName = aSourceName;
  }

  public String getShowName()
  {
    return showName;
  }

  public void setShowName(String showName)
  {
    this.showName = showName;
  }

  public List getHistory()
  {
    return Collections.unmodifiableList(history);
  }

  /**
   * The trim loop runs before the add, so the list can reach 101 entries: with 101 items one is
   * removed, then the new one is appended.
   */
  public void addHistory(String msg, long time)
  {
    log.warn("legacy-call@addHistory");
    SpoolJobHistoryItem item = new SpoolJobHistoryItem(time, msg);
    // only remember the last 100 history-items
    while (history.size() > 100) {
      history.remove(0);
    }
    history.add(item);
  }

  /**
   * Guarded by its own monitor in the default resolver and in getVars; code that touches it
   * directly should lock it too.
   */
  private Map varMap = new HashMap(100);
  private List history = new LinkedList();
  /**
   * Row 0 holds the parameter prefixes, row 1 the variable name for the prefix at the same index;
   * index 0 (-z) is also the one that sets JOBPRINTER in doSetDataTypeLegacy.
   */
  private static String[][] parameterdetect =
      {{
       "-z", "-afp", "-all", "-aii"}
       ,
       {
       "JFPRINTER", "JFFORMSPATH", "JFLOGFILE", "JFINIPATH"}};
       /**
        * Starts as "noError", not null, so a fresh job reports that text as its last error.
        */
       private String lastError = "noError";

  public String getLastError()
  {
    return lastError;
  }
  private long lastErrorTime;

  public long getLastErrorTime()
  {
    return lastErrorTime;
  }

  public void setLastErrorTime(long errorTime)
  {
    lastErrorTime = errorTime;
  }

  /**
   * Keys that the default resolver refuses to overwrite once they hold a non-null value.
   */
  public static final String[] FixedVars = new String[] {
      SpoolJob.JOB_ID_KEY,
      SpoolJob.SOURCE_NAME_KEY,
      "LASTERRORMESSAGE",
      SpoolJob.LAST_ERROR_TIME_KEY,
      SpoolJob.JOB_STATE_KEY,
      SpoolJob.INCOMING_SIZE_KEY,
      SpoolJob.CREATE_TIME_KEY,
      SpoolJob.QUEUE_NAME_KEY,
      SpoolJob.SORT_VAR_KEY,
      SpoolJob.TASK_ITEM_KEY,
      "TASK",
      SpoolJob.INFO_JOB_ID_KEY,

  };

  //definition for job-states

  public static final Integer NON = new Integer(0);
  /**
   * These numbers are what the STATE variable and the O2O remote-status list carry; the color
   * groups below, not the numeric order, decide severity.
   */
  public static final Integer CREATENEW = new Integer(1);
  public static final Integer WAITINGFORPRINTER = new Integer(2);
  public static final Integer ABORTED = new Integer(3);
  public static final Integer PROCESSING = new Integer(4);
  public static final Integer PRINTED = new Integer(5);
  public static final Integer REPROCESSING = new Integer(6);
  public static final Integer REPRINTED = new Integer(7);
  public static final Integer FAILED = new Integer(8);
  public static final Integer DELETING = new Integer(9);
  public static final Integer UPDATED = new Integer(10);
  public static final Integer DELIVERYPROBLEM = new Integer(11);
  public static final Integer PRINTING = new Integer(12);
  public static final Integer POSSIBLEPRINTED = new Integer(13);
  public static final Integer PRINTERHOLDON = new Integer(14);
  public static final Integer POSSIBLEPRINTED_YELLOW = new Integer(15);
  public static final Integer LOADING = new Integer(16);
  public static final Integer CONVERTING = new Integer(17);
  public static final Integer SCHEDULED = new Integer(18);
  public static final Integer SCHEDULEDFORPRINTER = new Integer(19);

  /**
   * Used as sets (each value equals its key). UPDATED is in none of the four groups, so it counts
   * as neither finished nor running, and a set of UPDATED-only jobs has no worst job.
   */
  public static final Map RED_STATE = new HashMap();
  public static final Map GRAY_STATE = new HashMap();
  public static final Map YELLOW_STATE = new HashMap();
  /**
   * Ordered so that worst-job selection prefers REPRINTED, then PRINTED, then POSSIBLEPRINTED.
   */
  public static final LinkedHashMap<Integer,Integer> GREEN_STATE = new LinkedHashMap<Integer,Integer>();
  public static final Set<Integer> ALL_STATES;

  static {
      // Every state constant from NON to SCHEDULEDFORPRINTER, read-only.
      ALL_STATES = Collections.unmodifiableSet(new HashSet(Arrays.asList(new Integer[]{
            NON,
            CREATENEW,
            WAITINGFORPRINTER,
            ABORTED,
            PROCESSING,
            PRINTED,
            REPROCESSING,
            REPRINTED,
            FAILED,
            DELETING,
            UPDATED,
            DELIVERYPROBLEM,
            PRINTING,
            POSSIBLEPRINTED,
            PRINTERHOLDON,
            POSSIBLEPRINTED_YELLOW,
            LOADING,
            CONVERTING,
            SCHEDULED,
            SCHEDULEDFORPRINTER,
            })));
      RED_STATE.put(ABORTED,
                    ABORTED);
      RED_STATE.put(FAILED,
                    FAILED);
      GRAY_STATE.put(NON,
                     NON);
      GRAY_STATE.put(CREATENEW,
                     CREATENEW);
      GRAY_STATE.put(PROCESSING,
                     PROCESSING);
      GRAY_STATE.put(REPROCESSING,
                     REPROCESSING);
      GRAY_STATE.put(DELETING,
                     DELETING);
      GRAY_STATE.put(LOADING,
                     LOADING);
      GRAY_STATE.put(SCHEDULED,
                     SCHEDULED);
			YELLOW_STATE.put(WAITINGFORPRINTER, WAITINGFORPRINTER);
			YELLOW_STATE.put(SCHEDULEDFORPRINTER, SCHEDULEDFORPRINTER);
			YELLOW_STATE.put(DELIVERYPROBLEM, DELIVERYPROBLEM);
			YELLOW_STATE.put(PRINTING, PRINTING);
			YELLOW_STATE.put(CONVERTING, CONVERTING);
			YELLOW_STATE.put(PRINTERHOLDON, PRINTERHOLDON);
			YELLOW_STATE.put(POSSIBLEPRINTED_YELLOW, POSSIBLEPRINTED_YELLOW);
      GREEN_STATE.put(REPRINTED,
                      REPRINTED);
      GREEN_STATE.put(PRINTED,
                      PRINTED);
      GREEN_STATE.put(POSSIBLEPRINTED,
                      POSSIBLEPRINTED);
  }

  public static String getStateNameWithDecoration(final Integer aState)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(SpoolerUtil.getJobStateName(aState.intValue()));
    return sb.toString();
  }

  public static String getStateName(Integer aState)
  {
    return SpoolerUtil.getJobStateName(aState);
  }

  public long getIncomingSize()
  {
    return size;
  }

  public void setIncomingSize(long aSize)
  {
    size = aSize;
  }
  private String jobsPath = "Jobs";

  public String getJobPath()
  {
    return jobsPath;
  }
  /**
   * Changed only through the PRIORITY resolver, which accepts 0 to 99.
   */
  private int priority = 1;

  public int getPriority()
  {
    return priority;
  }

  public boolean isNoSetPrio()
  {
    return this.nosetPrio;
  }

  public void setNoSetPrio(boolean flag)
  {
    this.nosetPrio = flag;
  }
  /**
   * Package-private so the JOBPRINTER resolver can read it directly.
   */
  boolean jobPrinter_fix = false;

  public boolean isJobPrinter_fix()
  {
    return jobPrinter_fix;
  }

  public void setJobPrinter_fix(boolean fix)
  {
    jobPrinter_fix = fix;
  }

  /**
   * Walks up through parentJob; a job that has no parent gets null here.
   */
  public InfoJob getInfoJob()
  {
    if (parentJob != null) {
      return parentJob.getInfoJob();
    }
    return null;
  }

  /**
   * Yields -1 when no info job can be reached.
   */
  public Long getInfoJobID()
  {
    InfoJob ij = getInfoJob();
    return ij != null ? ij.getJobID() : new Long(-1);
  }
  /**
   * Synchronized list, but the tree walks iterate over getChilds snapshots, so children can be
   * added or removed while a walk runs.
   */
  protected List childs = Collections.synchronizedList(new ArrayList());

  /**
   * Needs a reachable info job to report the change. The child's parent is replaced, but the child
   * stays in any former parent's list.
   */
  public ChangeInfoJobStateOperationResult addChild(SpoolJob child)
  {
    childs.add(child);
    child.setParentJob(this);
    return getInfoJob().jobAddedToParent(this, child);
  }

  public ChangeInfoJobStateOperationResult removeChild(SpoolJob child)
  {
    childs.remove(child);
    child.setParentJob(null);
    return getInfoJob().jobRemovedFromParent(this, child);
  }

  /**
   * Example: info job 12 and job 34 print as "job[12:34]"; without an info job it prints
   * "job[-1:34]".
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer("job[").append(this.getInfoJobID()).
        append(":").append(this.getJobID()).append("]");
    return sb.toString();
  }

  public String getDebugTrace() {
    return fillDebugTrace(new StringBuffer(), "").toString();
  }

  /**
   * Each tree level adds four spaces of indent, for example "\n34[name]" followed by "\n
   * 35[name]" for a child.
   */
  private StringBuffer fillDebugTrace(StringBuffer aBuffer, String aIncrement)
  {
    aBuffer.append("\n").
        append(aIncrement).
            append(this.getJobID()).append("[").
                append(getStateName(this.getState())).append("]");
    aIncrement = aIncrement + "    ";
    Iterator it = getChilds().iterator();
    while (it.hasNext()) {
      ((SpoolJob)it.next()).fillDebugTrace(aBuffer, aIncrement);
    }
    return aBuffer;
  }

  /**
   * Returns a fresh copy, so callers can iterate or change it without affecting the tree.
   */
  public List<SpoolJob> getChilds()
  {
    return new LinkedList<SpoolJob>(childs);
  }

  /**
   * An empty child list yields null through the caught index exception.
   */
  public SpoolJob getFirstChild()
  {
    try {
      return (SpoolJob) childs.get(0);
    }
    catch (Exception e) {
      return null;
    }
  }

  public String[] getNoVariableStringArray(String variablenString) {
    return getNoVariableStringArray(variablenString, " ");
  }

  /**
   * The delimiter is a regular expression for String.split, and trailing empty items are dropped.
   */
  public String[] getNoVariableStringArray(String variablenString, String delim) {
    String values = getNoVariableString(variablenString);
    return values.split(delim);
  }

  public String getNoVariableString(String aPatternString)
  {
    return getNoVariableString(aPatternString, "");
  }

  /**
   * Expands the variables in a pattern through VariableStringParser; on any exception the pattern
   * is returned unchanged. aDefaultValue stands in for a variable that resolves to null.
   */
  public String    getNoVariableString( String aPatternString
                                      , String aDefaultValue)
  {
    String result;
    try{
      //resolves the variables of the pattern:
      //GLOBAL.<name>  -> global variable
      //UNIQUE...      -> a new unique number
      //DATE.<format>  -> current date in the given format
      //otherwise      -> the job's own variable

      VariableProviderInt provider = new VariableProviderInt(){
        public String getVariable(String aKey, String aDefaultValue) {
          String result = null;
          String keyUP = aKey.toUpperCase();

          // Prefixes are matched case-insensitively and without a dot, so a job variable whose
          // name starts with GLOBAL, UNIQUE or DATE can never be read through a pattern.
          if (      keyUP.startsWith("GLOBAL"))
          {
            result = SpoolJob.this.getGlobalVariables().getVar(removePrefix(aKey));
          }
          else if ( keyUP.startsWith("UNIQUE"))
          {
            // The whole key, prefix included, selects the counter, so UNIQUE.A and UNIQUE.B draw
            // from separate number sequences.
            long uniqueNumber = SpoolJob.this.getGlobalVariables().getNewUniqueNumber(aKey);
            result = String.valueOf(uniqueNumber);
          }
          else if ( keyUP.startsWith("DATE"))
          {
            SimpleDateFormat formatter = new SimpleDateFormat(removePrefix(aKey));
            result = String.valueOf(formatter.format(new java.util.Date()));
          }
          else
          {
            result = SpoolJob.this.getVar(aKey);
          }

          return (result == null) ? aDefaultValue : result;
        }
        // Keeps everything after the first dot, for example "DATE.yyyyMMdd" gives "yyyyMMdd";
        // without a dot the whole key is returned.
        private String removePrefix(String aVarPattern)
        {
          return aVarPattern.substring( aVarPattern.indexOf(".") + 1 );
        }
      };
      VariableStringParser parser = new VariableStringParser(provider, aDefaultValue);
      result = parser.parse( aPatternString );
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
      result = aPatternString;
    }

    return result;
  }

  public Variables getGlobalVariables()
  {
    return Spooler.getSpoolerInstance().getVariables();
  }
  /**
   * current name of the job
   * in the form of base name (file-name)
   */
  private String baseName;
  /**
   * full name of the job-file
   */
  private String sourceName;
  /**
   * current name of the queue
   * will be copied to infojob
   */
  private String queueName;
  /**
   * the task-item's name
   * will be copied to infojob
   */
  private String taskName;
  private String taskItemName;
  private String standartTaskName;

  private String showName;
  protected String sortVariable;
  private long size;

  /**
   * Reported by getAllVariables under ISJOBEXECUTING.
   */
  private boolean jobExecuting = false;

  public boolean isSAPJob()
  {
    return this.interfaceJobID instanceof BCXOMInterfaceJobID;
  }

  /**
   * Only LPD jobs get a name; the value "unknown" is replaced by the JOBNAME-DIRECT variable, and
   * all other interface types yield null.
   */
  public String getJobName()
  {
    String jobName = this.interfaceJobID instanceof LPDInterfaceJobID ? ((LPDInterfaceJobID) this.interfaceJobID).getJobName() : null;
    if ((this.interfaceJobID instanceof LPDInterfaceJobID) && (jobName != null) && jobName.equals("unknown") ) {
      jobName = getVar(SpoolJob.JOB_NAME_DIRECT_KEY);
    }
      
    return jobName;
  }

  /**
   * Returns the descriptor's configuration string; a missing name, a missing descriptor or a
   * lookup error all give "".
   */
  private String getPrinterTyp(String aPrinterName) {
    String res = null;
    try {
      if (aPrinterName != null) {
        PrinterDescriptor descriptor = Spooler.getSpoolerInstance().getPrinterManager().findPrinterDescriptorByName(aPrinterName);
        if (descriptor != null) {
          res = descriptor.getConfiguration();
        }
      }
    }
    catch (Exception e) {
      log.warn("can not find printer to read printer-type property", e);
    }
    return res == null ? "" : res;
  }

  /**
   * LPR printers give "host:queue", raw printers "host::port", file printers the output file name;
   * other drivers or lookup errors give "".
   */
  private String getPrinterDevice(String aPrinterName) {
    String res = "";
    try {
      PrinterDescriptor descriptor = Spooler.getSpoolerInstance().getPrinterManager().findPrinterDescriptorByName(aPrinterName);
      if (descriptor != null) {
        if (descriptor.getDriverDescriptor() instanceof LPRPrinterDriverDescriptor) {
          LPRPrinterDriverDescriptor d = (LPRPrinterDriverDescriptor)descriptor.getDriverDescriptor();
          res = d.getHostName() + ":" + d.getQueue();
        }
        else if (descriptor.getDriverDescriptor() instanceof RAWPrinterDriverDescriptor) {
          RAWPrinterDriverDescriptor d = (RAWPrinterDriverDescriptor)descriptor.getDriverDescriptor();
          res = d.getHostName() + "::" + d.getPort();
        }
        else if (descriptor.getDriverDescriptor() instanceof FilePrinterDriverDescriptor) {
          FilePrinterDriverDescriptor d = (FilePrinterDriverDescriptor)descriptor.getDriverDescriptor();
          res = d.getOutputFileName();
        }
      }
    }
    catch (Exception e) {
      res = "";
    }
    return res;
  }
  
  public boolean isReprint()
  {
    return reprint;
  }

  private SpoolJob parentJob = null;
  private List allowedTaskNames = new ArrayList();
  /**
   * Transient, so after deserialization getTaskItem looks the task item up again by its names.
   */
  private transient TaskItem taskItem;
  /**
   * Transient cache, rebuilt by getJobLocator and cleared by setJobID and setParentJob.
   */
  private transient JobLocator jobLocator;

  public String getQueueName()
  {
    return queueName;
  }

  public void setQueueName(String aQueueName)
  {
    queueName = aQueueName;
  }

  public synchronized String getSortVar()
  {
    return sortVariable;
  }

  /**
   * Null is ignored, so a sort value once set cannot be cleared through this setter.
   */
  public synchronized void setSortVar(String aSortVar)
  {
    if (aSortVar != null) {
      sortVariable = aSortVar;
    }
  }

  /**
   * Also accepts a bare Long, so a job can be compared with an ID directly; for example job 5
   * against Long 7 gives -1. Any other argument type throws ClassCastException.
   */
  public int compareTo(Object anotherSpj)
  {
    if (anotherSpj instanceof Long) {
      Long spjID = (Long) anotherSpj;
      if (this.jobID > spjID) {
        return 1;
      }
      else if (this.jobID < spjID) {
        return -1;
      }
      return 0;
    }

    SpoolJob spj = (SpoolJob) anotherSpj;
    if (this.jobID > spj.getJobID()) {
      return 1;
    }
    else if (this.jobID < spj.getJobID()) {
      return -1;
    }
    return 0;
  }

  /**
   * getVar upper-cases the name, so this checks the OLDJOBID variable.
   */
  public boolean isImported()
  {
    return getVar("oldJobID") != null;
  }

  public void setTaskItemReprint(boolean newTaskItemReprint)
  {
    taskItemReprint = newTaskItemReprint;
  }

  public boolean isTaskItemReprint()
  {
    return taskItemReprint;
  }

  /**
   * Formats the current time with the given pattern; if formatting throws, the pattern text itself
   * is returned.
   */
  private String formattedDate(String format)
  {
    SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
    String formattedDate = format;
    try {
      formattedDate = dateFormat.format(new Date());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return formattedDate;
  }

  public void setTaskItem(TaskItem taskItem) {
    this.taskItem = taskItem;
    if (taskItem != null) {
      setTaskItemName(taskItem.getTaskItemName());
    }
  }

  /**
   * Resolved lazily through the task handler when both the task name and the task-item name are
   * known, and cached afterwards.
   */
  public TaskItem getTaskItem() {
    if ((this.taskItem == null) && (this.taskName != null) &&
            (this.taskItemName != null)) {
      this.taskItem = (TaskItem) Spooler.getSpoolerInstance().getTaskHandler().
              getTaskItem(this.taskName, this.taskItemName);
    }
    return taskItem;
  }

  /**
   * The source name must be set before normalizeVariables, because data-type detection reads the
   * file at that path. An interface job ID and a reachable info job are required.
   */
  private void parseDataFile(String aAbsoluteFilePath, long aFileSize)
  {
    setSourceName(aAbsoluteFilePath);
    setVar(INCOMING_NAME_KEY, aAbsoluteFilePath);
    setVar(BASE_NAME_KEY, SpoolerUtil.parseBaseName(aAbsoluteFilePath));

    setIncomingSize(aFileSize);
    
    //set infojob's values
    normalizeVariables();
    InfoJob ij = getInfoJob();
    ij.setIncomingSize(getIncomingSize());
    ij.setInterfaceJobID(getInterfaceJobID());
    ij.setQueueName(getQueueName());
    ij.setSortVar(getSortVar());
    SpoolJob.copyVariables(this, ij);

    // The show name is set after copyVariables, so this call passes the earlier show name, not
    // this one, to the info job.
    setShowName(this.getInterfaceJobID().getName());
  }

  public void setTaskItemName(String aTaskItemName)
  {
    taskItemName = aTaskItemName;
  }

  public String getTaskItemName()
  {
    return taskItemName;
  }

  public String getTaskName()
  {
    return taskName;
  }

  public void setTaskName(String aTaskName)
  {
    taskName = aTaskName;
  }

  public List getNotFinishedChilds()
  {
    return fillNotFinishedChildsList(new ArrayList());
  }
  
  /**
   * Collects every unfinished descendant in pre-order and still descends into finished children.
   * POSSIBLEPRINTED_YELLOW counts as finished here.
   */
  private List fillNotFinishedChildsList(List aList)
  {
    Iterator it = getChilds().iterator();
    while (it.hasNext()) {
      SpoolJob child = (SpoolJob) it.next();
      if (!child.isFinished(true)) {
        aList.add(child);
      }
      child.fillNotFinishedChildsList(aList);
    }
    return aList;
  }

  /**
   * Finished means red or green; POSSIBLEPRINTED_YELLOW counts only when the flag is true.
   */
  public boolean isFinished(boolean aWITH_POSSIBLEPRINTED_YELLOW)
  {
    boolean res = _isFinished();
    res = aWITH_POSSIBLEPRINTED_YELLOW ? res || getState().equals(POSSIBLEPRINTED_YELLOW) : res;
    return res;
  }

  private boolean _isFinished()
  {
    Integer state = getState();
    return isRed(state) || isGreen(state);
  }

  protected boolean _hasChildsWithState(int[] stateList)
  {
    return _hasChildsWithState(getChildsStateMap(), stateList);
  }

  /**
   * True when any of the given state numbers is a key of the map, for example {3, 8} matches a map
   * holding FAILED.
   */
  protected boolean _hasChildsWithState(Map stateMap, int[] stateList)
  {
    for (int i = 0; i < stateList.length; i++) {
      if (stateMap.containsKey(new Integer(stateList[i]))) {
        return true;
      }
    }
    return false;
  }

  public boolean hasRunningEOMSChilds()
  {
    return hasRunningEOMSChilds(this);
  }

  public boolean hasRunningChilds()
  {
    return hasRunningChilds(this);
  }

  /**
   * Pre-order search that stops at the first descendant in a yellow or gray state that is also an
   * EOMS job; a matching state without EOMS variables still has its children searched.
   */
  private boolean hasRunningEOMSChilds(SpoolJob aJob)
  {
    boolean result = false;
    Iterator it = aJob.getChilds().iterator();
    while (it.hasNext() && !result) {
      SpoolJob job = (SpoolJob) it.next();
      Integer state = job.getState();
      if ( ( isYellow( state ) || isGray( state ) ) && job.isEOMSJob() ) {
        result = true;
      }
      else {
        result = hasRunningEOMSChilds(job);
      }
    }
    return result;
  }

  /**
   * True as soon as any descendant is in a yellow or gray state; red, green and UPDATED
   * descendants are searched further down.
   */
  private boolean hasRunningChilds(SpoolJob aJob)
  {
    boolean result = false;
    Iterator it = aJob.getChilds().iterator();
    while (it.hasNext() && !result) {
      SpoolJob job = (SpoolJob) it.next();
      Integer state = job.getState();
      if ( isYellow( state ) || isGray( state ) ) {
        result = true;
      }
      else {
        result = hasRunningChilds(job);
      }
    }
    return result;
  }
  
  /**
   * Both the session and the program-PID variable must be present.
   */
  public boolean isEOMSJob()
  {
    return getVar(EOMS_INVOKER_SESSION) != null && getVar(EOMS_INVOKER_PROGRAM_PROCESS_ID) != null;
  }
  
  public boolean isOMS2OMSJob()
  {
    return this.interfaceJobID instanceof OMS2OMSInterfaceJobID;
  }
  
  public String getAKINTSpoolID()
  {
    return getVar(EOMS_PROCESS_AKI_SUBMIT_NT_SPOOL_ID);
  }

  /**
   * A missing ID or the placeholder "-" in any letter case both count as not delivered.
   */
  public boolean isDeliveredToAKI()
  {
    String id = getAKINTSpoolID();
    return id != null && !id.equalsIgnoreCase("-");
  }

  public SpoolJob getParentJob()
  {
    return parentJob;
  }

  public void setParentJob(SpoolJob parentJob)
  {
    this.parentJob = parentJob;
    this.jobLocator = null; //reset the locator
  }

  public String getStandartTaskName() {
    return standartTaskName;
  }

  public void setStandartTaskName(String standartTaskName) {
    this.standartTaskName = standartTaskName;
  }

  public boolean isJobExecuting() {
    return jobExecuting;
  }

  public void setJobExecuting(boolean jobExecuting) {
    this.jobExecuting = jobExecuting;
  }

  public void normalizeVariables() {
    setDataType();
  }

  /**
   * Assumes the job home starts with the spool input directory and strips that many characters
   * from the front; the job home is absolute, so the directory is taken in its absolute form too
   * (config.xml may name it relative to the working directory, e.g. "../SpoolIn/").
   */
  public String getJobHomeRelative()
  {
    // Example: with input directory /spool/in and job home /spool/in/12/34, the absolute input
    // path plus one separator character is cut off, leaving "12/34".
    String fullJobHome = getJobHome();
    return fullJobHome.substring(new File(Spooler.getSpoolerInstance().getConfig().
                                 getSpoolInputDirectory()).getAbsolutePath().length() + 1);
  }
  
  public String getJobHome() {
    return getJobHomeDir().getAbsolutePath();
  }
  
  private transient File jobHomeDir;
  
  /**
   * The path is the parent's home plus this job's ID, for example /spool/in/12 and ID 34 give
   * /spool/in/12/34; it is computed once and cached.
   */
  public File getJobHomeDir() {
    if (jobHomeDir == null) {
      jobHomeDir = new File(getParentJobHome(), String.valueOf(getJobID()));  
    }
    
    return jobHomeDir;
  }
  
  /**
   * A job without a parent throws UnknownParentJobException instead of falling back to a default
   * path.
   */
  protected String getParentJobHome() {
    SpoolJob job = getParentJob();
    if (job == null) {
      throw new UnknownParentJobException("spool-job's parent is uknown -> job-id = " + getJobID());
    }
    
    return job.getJobHome();
  }
  
  public String getSAPComment() {
    return getVar(SAP_COMMENT_KEY);
  }

  public void addAllowedTaskName(String aTaskName)
  {
    allowedTaskNames.add(aTaskName);
  }

  /**
   * Null clears the current list. Any other list object is kept as given, so later changes by the
   * caller show through.
   */
  public void setAllowedTaskNames(List aTaskNames)
  {
    if (aTaskNames == null) {
      allowedTaskNames.clear();
    }
    else {
      allowedTaskNames = aTaskNames;
    }
  }

  public List getAllowedTaskNames()
  {
    return Collections.unmodifiableList(allowedTaskNames);
  }
  
  /**
   * Built once from the info-job ID, or -1 without an info job, and this job's ID.
   */
  public JobLocator getJobLocator()
  {
    if (jobLocator == null) {
      InfoJob ij = getInfoJob();
      jobLocator = new JobLocator(ij != null ? ij.getJobID().longValue() : -1L,
                                  this.jobID);
    }
    return jobLocator;
  }

  public boolean equals(Object obj)
  {
    if (obj != null && obj instanceof SpoolJob) {
      SpoolJob sj = (SpoolJob) obj;
      return sj.getJobLocator().equals(getJobLocator());
    }
    return false;
  }

  public int hashCode() {
    return getJobLocator().hashCode();
  }

  /**
   * Two nulls count as equal; a null first argument against a non-null second does not.
   */
  private static boolean compareObjects(Object obj1, Object obj2)
  {
    if (obj1 == null && obj2 == null) {
      return true;
    }
    else if (obj1 == null) {
      return false;
    }
    else if (obj1.equals(obj2)) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns the first red job met at once; otherwise reduces the jobs to one job per state and
   * picks by group priority.
   */
  protected SpoolJob getWorstJob(Map aJobMap)
  {
    Map stateMap = new HashMap(20);
    Iterator it = aJobMap.values().iterator();
    while (it.hasNext()) {
      SpoolJob job = (SpoolJob) it.next();
      if (isRed(job.getState())) {
        return job;
      }
      stateMap.put(job.getState(), job);
    }
    return selectWorstFromStateMap(stateMap);
  }

  /**
   * Searches the groups in the order red, gray, yellow, then green, and throws when none matches,
   * for example for an empty map or one holding only UPDATED jobs.
   */
  private SpoolJob selectWorstFromStateMap(Map aStateMap) {

    SpoolJob job = getMatchedJob(aStateMap, RED_STATE);
    if (job == null) {
      job = getMatchedJob(aStateMap, GRAY_STATE);
      if (job == null) {
        job = getMatchedJob(aStateMap, YELLOW_STATE);
        if (job == null) {
          job = getMatchedJobOrdered(aStateMap, GREEN_STATE);
          if (job == null) {
            throw new RuntimeException("the are no RED, GRAY, YELLOW and GREEN jobs in requested list");
          }
        }
      }
    }
    return job;
  }

  /**
   * Example: the list [A PRINTED with child B PROCESSING] gives the map {5:A, 4:B}; there is no
   * red state, gray PROCESSING matches, so B is returned.
   */
  protected SpoolJob getWorstJob(List aJobList)
  {
    Map stateMap = new HashMap();
    Iterator it = aJobList.iterator();
    while (it.hasNext()) {
      SpoolJob job = (SpoolJob) it.next();
      if (fillWorstStateMap(job, stateMap)) {
        break;
      }
    }
    return selectWorstFromStateMap(stateMap);
  }

  /**
   * Returns the job for whichever matching state the HashMap iteration yields first, so the choice
   * within one group is not ordered.
   */
  private SpoolJob getMatchedJob(Map aState2JobMap, Map aStatesMap)
  {
    SpoolJob job = null;
    Iterator it = aState2JobMap.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      Integer state = (Integer) entry.getKey();
      if ( aStatesMap.containsKey(state) ) {
        job =  (SpoolJob) entry.getValue();
        break;
      }
    }
    return job;
  }
  
  /**
   * Walks the group in its insertion order, so for green REPRINTED wins over PRINTED, and PRINTED
   * over POSSIBLEPRINTED.
   */
  private SpoolJob getMatchedJobOrdered(Map aState2JobMap, LinkedHashMap<Integer,Integer> aStatesMap)
  {
    Object job;
    for (Map.Entry<Integer,Integer> entry : aStatesMap.entrySet()) {
      job = aState2JobMap.get(entry.getKey());
      if ( job != null ) {
        return (SpoolJob)job;
      }
    }
    
    return null;
  }

  /**
   * Records the job and its descendants by state and returns true on the first red state, which
   * stops both this walk and the loop in getWorstJob.
   */
  private boolean fillWorstStateMap(SpoolJob aJob, Map aMap)
  {
    Integer state = aJob.getState();
    aMap.put(state,
             aJob);
    if (!isRed(state)) {
      Iterator it = aJob.getChilds().iterator();
      while (it.hasNext()) {
        if (fillWorstStateMap( (SpoolJob) it.next(),
                              aMap)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  /**
   * States in no group, such as UPDATED, share a group with nothing, not even with themselves.
   */
  public static boolean hasCommonGroup(Integer state1, Integer state2)
  {
    return    isRed(    state1 ) && isRed(    state2 )
           || isGreen(  state1 ) && isGreen(  state2 )
           || isYellow( state1 ) && isYellow( state2 )
           || isGray(   state1 ) && isGray(   state2 );
  }

  public static boolean isRed(Integer aState) {
    return RED_STATE.containsKey(aState);
  }

  public static boolean isGreen(Integer aState) {
    return GREEN_STATE.containsKey(aState);
  }

  public static boolean isYellow(Integer aState) {
    return YELLOW_STATE.containsKey(aState);
  }

  public static boolean isGray(Integer aState) {
    return GRAY_STATE.containsKey(aState);
  }

  /**
   * Copies the resolver-based and the plain variables
   * from the source to the destination job.
   *
   * @param aSource SpoolJob
   * @param aDestination SpoolJob
   */
  public static void copyVariables(SpoolJob aSource, SpoolJob aDestination)
  {
    String name;

    // sets default locations of all system variables such as
    //    queue, sortVar, taskItem etc.
    Iterator it = resoverNamesToCopy.iterator();
    while (it.hasNext()) {
      name = (String) it.next();
      VariableResolverInt resolver = getVariableResolver(name);
      // Goes through the destination's own resolvers, so its rules apply: a fixed printer,
      // nosetPrio or read-only names such as JOBNAME and INTERFACE leave the destination
      // unchanged.
      resolver.setVariable(aDestination, name, resolver.getVariable(aSource, name));
    }

    //'low' level invocation, to exclude all resolvers...
    Map srcMap = aSource.getVars();
    //never copy the OMS-marker to an info-job
    if ( aDestination.getJobLocator().isInfoJobLocator() ) {
      srcMap.remove( SpoolJob.OMS_MARKER );
    }

    Iterator it1 = srcMap.entrySet().iterator();
    while (it1.hasNext()) {
      Map.Entry entry = (Map.Entry) it1.next();
      String key = (String) entry.getKey();
      String value = (String) entry.getValue();
      // Raw entries go through setVar on the destination, so FixedVars keys that already hold a
      // value there are kept.
      aDestination.setVar(key, value);
    }
  }

  /**
   * Pre-order: this job's locator comes first, then each child's subtree.
   */
  protected List<JobLocator> collectChilds(List<JobLocator> aList) {
    aList.add(getJobLocator());
    for (SpoolJob next : getChilds()) {
      next.collectChilds(aList);
    }
    return aList;
  }

  public List<JobLocator> getAllChildsLocators() {
    return collectChilds(new ArrayList<JobLocator>());
  }
  
  public static java.util.Set<Integer> getVariableAsSet(SpoolJob aJob, String aVariable) {
    return getStringAsSet(aJob.getVar(aVariable));
  }

  public static java.util.List<Integer> getVariableAsList(SpoolJob aJob, String aVariable) {
    return getStringAsList(aJob.getVar(aVariable));
  }

  /**
   * Null or empty text becomes an empty list; "[5,7]" becomes [5, 7].
   */
  public static List<Integer> getStringAsList(String aString) {
    aString = (aString == null || aString.length() == 0) ? "[]" : aString;
    Type type = new TypeToken<List<Integer>>(){}.getType();
    return new Gson().fromJson(aString, type);
  }

  public static String getListAsString(List<Integer> aList) {
    Type type = new TypeToken<List<Integer>>(){}.getType();
    return new Gson().toJson(aList, type);
  }

  /**
   * Same JSON format as getStringAsList but collected into a set, so duplicates such as "[5,5]"
   * collapse to {5}.
   */
  public static java.util.Set<Integer> getStringAsSet(String aString) {
    aString = (aString == null || aString.length() == 0) ? "[]" : aString;
    Type type = new TypeToken<java.util.Set<Integer>>(){}.getType();
    return new Gson().fromJson(aString, type);
  }

  public static String getSetAsString(java.util.Set<Integer> aSet) {
    Type type = new TypeToken<java.util.Set<Integer>>(){}.getType();
    return new Gson().toJson(aSet, type);
  }

}
