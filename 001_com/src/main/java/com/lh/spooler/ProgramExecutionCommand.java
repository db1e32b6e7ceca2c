/*
 * Carries one program-run request: the job locator, the callback to call afterwards, optional next
 * tasks and whether job info should be updated. Fields filled in during the run, such as process
 * ID, working directory and return files, are set through setters. describeWorkDir records each
 * entry's name, time and size, so two WorkDirFile entries for the same name can be compared with
 * isContentModified.
 */
package com.lh.spooler;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ProgramExecutionCommand {
  private JobLocator                     jobLocator;
  
  private Vector                         returnFiles;

  private ProgramExecutorCallback        afterExecuteCallBack;
  
  private boolean                        updateJobInfo;
  
  private Vector                         nextTasks;
  
  private Object                         processID;
  
  private String                         workDir;
  
  /**
   * Keyed by file name, as built by describeWorkDir.
   */
  private Map<String, WorkDirFile>   beforeProcessingWorkDirContent;
  
  private Map<Object, Object>            properties;
  
  public ProgramExecutionCommand(JobLocator aJobLocator, Vector nextTasks, ProgramExecutorCallback afterExecuteCallBack, boolean aUpdateJobInfo) {
    super();
    
    this.afterExecuteCallBack = afterExecuteCallBack;
    jobLocator = aJobLocator;
    this.nextTasks = nextTasks;
    updateJobInfo = aUpdateJobInfo;
  }

  /**
   * Created lazily, so this getter never returns null unless setProperties stored null.
   */
  public Map<Object, Object> getProperties() {
    if (properties == null) {
      properties = new HashMap<Object, Object>();
    }
    
    return properties;
  }

  public void setProperties(Map<Object, Object> aProperties) {
    properties = aProperties;
  }

  public ProgramExecutorCallback getAfterExecuteCallBack() {
    return afterExecuteCallBack;
  }

  public JobLocator getJobLocator() {
    return jobLocator;
  }

  public Vector getNextTasks() {
    return nextTasks;
  }

  public Object getProcessID() {
    return processID;
  }

  public Vector getReturnFiles() {
    return returnFiles;
  }

  public boolean isUpdateJobInfo() {
    return updateJobInfo;
  }

  public String getWorkDir() {
    return workDir;
  }

  public void setProcessID(Object aProcessID) {
    processID = aProcessID;
  }

  public void setReturnFiles(Vector returnFiles) {
    this.returnFiles = returnFiles;
  }

  public void setWorkDir(String workDir) {
    this.workDir = workDir;
  }

  public Map<String, WorkDirFile> getBeforeProcessingWorkDirContent() {
    return beforeProcessingWorkDirContent;
  }

  public void setBeforeProcessingWorkDirContent(Map<String, WorkDirFile> aBeforeProcessingWorkDirContent) {
    this.beforeProcessingWorkDirContent = aBeforeProcessingWorkDirContent;
  }
  
  /**
   * listFiles returns null when the path is not a readable directory, which gives an empty map.
   * Subdirectories are stored with length 0, and entries that are neither files nor directories
   * are skipped.
   */
  public static Map<String, WorkDirFile> describeWorkDir(File aWorkDir) {
      Map<String, WorkDirFile>      map = new HashMap<String, WorkDirFile>();
      File[]                        files = aWorkDir.listFiles();
      WorkDirFile                   file;
      
      if (files != null) {
          for (File next : files) {
              if (next.isFile()) {
                  file = new WorkDirFile(next.getName(), next.lastModified(), next.length());
                  // Names are unique within one directory, so no entry overwrites another.
                  map.put(file.name, file);
              } else if (next.isDirectory()) {
                  file = new WorkDirFile(next.getName(), next.lastModified(), 0L);
                  map.put(file.name, file);
              }
          }
      }
      
      return map;
  }
  
  public static List<WorkDirFile> describeWorkDirAsList(File aWorkDir) {
      // The list follows HashMap iteration order, which is not sorted.
      return new ArrayList<WorkDirFile>(describeWorkDir(aWorkDir).values());
  }
  
  public static class WorkDirFile implements Serializable {
      private final static long serialVersionUID = 1L;
      
      public final String  name;
      public final long    lastModified;
      public final long    length;
      
      public WorkDirFile(String aName, long aLastModified, long aLength) {
          // The name is the map key in describeWorkDir, so a null name is rejected.
          if (aName == null) {
              throw new RuntimeException("file-name can not be null");
          }
        
          name         = aName;
          lastModified = aLastModified;
          length       = aLength;
      }
      
      /**
       * Compares only the time and size, and the caller must pair entries by name. For example,
       * the same time with lengths 100 and 120 gives true.
       */
      public boolean isContentModified(WorkDirFile aWorkDirFile) {
        return lastModified != aWorkDirFile.lastModified
                || length != aWorkDirFile.length;
      }
      
      @Override
      public String toString() {
          return "name[" + name + "] time[" + lastModified + "] length[" + length + "]";
      }
  }
}
