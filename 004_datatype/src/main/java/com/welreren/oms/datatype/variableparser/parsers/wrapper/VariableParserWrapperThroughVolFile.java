/*
 * Derives variables for a URL by running an external program. A fresh, uniquely named subdirectory
 * of workingPath becomes the program's working directory, and the program receives the URL as its
 * argument. After the program exits, the single .vol XML file it left there is read into a
 * name-to-value map. Two reader threads drain the child's output while startProcess polls for exit
 * for up to timeout seconds, and the run directory is removed whatever the outcome. executionFile
 * and workingPath must be set before parse is called.
 */
package com.welreren.oms.datatype.variableparser.parsers.wrapper;

import com.welreren.oms.datatype.DataTypeParserException;
import com.welreren.oms.datatype.variableparser.DataTypeVariableParser;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class VariableParserWrapperThroughVolFile implements
		DataTypeVariableParser {

	/**
	 * Path of the program run for each URL; it must exist when parse is called.
	 */
	private String executionFile;
	
	/**
	 * Existing root directory under which each call creates its own run directory.
	 */
	private String workingPath;
	
	/**
	 * In seconds; startProcess multiplies it by 1000, so 20 allows 20000 ms.
	 */
	private int timeout = TIMEOUT_DEFAULT;
  
  	/**
  	 * Milliseconds slept between exit checks of the child process.
  	 */
  	private static final int PROCESS_SLEEP_INTERVAL = 5;
	
  	/**
  	 * Milliseconds between delete attempts; with 25 trials there are at most 24 pauses, 96 ms in
  	 * all.
  	 */
  	private static final int DELETE_SLEEP_INTERVAL = 4;
	
  	private static final int DELETE_TRIALS = 25;
	
	private static final int TIMEOUT_DEFAULT = 20;
	
	private static final Log log = LogFactory.getLog("eoms.data-type.variableparser.wrapper.variableparser-wrapper");
	
	/**
	 * Creates the run directory, runs the program and reads the .vol file; the exit code and
	 * captured output are only logged. Any exception raised in the try, including the missing-URL
	 * case, is wrapped in a new DataTypeParserException. The finally block removes the run
	 * directory whether or not parsing succeeded.
	 */
	public Map<String,String> parse(byte[] aHeader, URL aURL)	throws DataTypeParserException {
		File runDir = null;
		try{
			if (aURL==null)
				throw new DataTypeParserException("no URL");
			runDir = createRunDir();
			ProcessExecutionResult result = startProcess(aURL, runDir);
			log.debug("Process Execution properties : " + result.toString());
			return getVolVariables(runDir);
		} catch (Exception e){
			throw new DataTypeParserException(e);
		}finally{
			if(runDir != null){
				deleteRunDir(runDir);
			}
		}
	}
	
	private File createRunDir() throws Exception{
		if(workingPath == null || workingPath.equals("")){
			throw new Exception("no workingPath set");
		}
		File rootDir = new File(workingPath);
		if(!rootDir.exists()){
			throw new Exception("invalid workingPath : " + workingPath);
		}
		
    	// Milliseconds followed by a random number with a fraction, so 1000 and 12345.678 give
    	// "100012345.678". This makes two calls in the same millisecond unlikely to share a
    	// directory.
    	String runningID = String.valueOf(System.currentTimeMillis()) + String.valueOf(Math.random() * 100000d);

		File runDir = new File(workingPath, runningID);
    	runDir.mkdirs();
    	return runDir;
	}
	
	private void deleteRunDir(File aRunDir){
		boolean deleted = false;
    	int count = 0;
    	// Only attempts after the first sleep beforehand. Failures are logged, never thrown, so
    	// cleanup cannot replace parse's result or exception.
    	while(!deleted && count < DELETE_TRIALS) {
    		count++;
    		try{
        		if(count > 1) {
        			Thread.sleep(DELETE_SLEEP_INTERVAL);
        		}
        		deleted = deleteDirectory(aRunDir);    			
    		}catch(Throwable t){
    			deleted = false;
    			log.warn(aRunDir + " could not be deleted",t);
    		}
    		if(!deleted && count < DELETE_TRIALS) {
    			log.warn(aRunDir + " deletion trial failed - trying again");
    		}
    	}
    	if(deleted && count > 1) {
			log.debug(aRunDir + " deletion trial succeeded : #" + count);
		}
    	if(!deleted) {
    		log.warn(aRunDir + " deletion trial failed");
    	}
		
	}
	
    /**
     * Removes children depth-first, then the directory itself, and schedules any file that resists
     * deletion for removal at JVM exit. Only the outcome for path itself is returned, and it is
     * false if anything inside remained.
     */
    private boolean deleteDirectory(File path) {
	    if(path!= null){
		    if( path.exists() )
		      {
		      File[] files = path.listFiles();
		      for(int i=0; i<files.length; i++)
		         {
		         if(files[i].isDirectory())
		           {
		           deleteDirectory(files[i]);
		           }
		         else
		           {
		        	   if(! files[i].delete() ){
		        		   files[i].deleteOnExit();
		        	   }
		           }
		         }
		      }
		      boolean deleted = path.delete();
		      if(! deleted){
		    	  path.deleteOnExit();
		      }
		      return deleted;
		      
	    }else{
	    	return false;
	    }
	    
		   }
	
	private ProcessExecutionResult startProcess(URL aURL, File aRunDir) throws Exception{
		int exitValue = -1;
		boolean terminated = false;
		Process proc = null; 
		Thread stdOutReaderThread = null;
		Thread stdErrReaderThread = null;
		if(executionFile == null || executionFile.equals("")){
			throw new Exception("no executionFile set");
		}
		File execFile=new File(executionFile);
		if(! execFile.exists()){
			throw new Exception("invalid executionFile : " + executionFile);
		}
		if(aRunDir == null || aRunDir.equals("")){
			throw new Exception("no runDir");
		}
		if(! aRunDir.exists()){
			throw new Exception("runDir does not exist : " + aRunDir.getAbsolutePath());
		}
		// The replacement is stored in the field, so it persists for later calls on this instance.
		if(timeout <= 0) {
			log.warn("wrong timeout : " + timeout);
			log.warn("setting timeout to default : " + TIMEOUT_DEFAULT);
			timeout = TIMEOUT_DEFAULT;
		}
		try{
			ProcessExecutionResult prevFileRes = new ProcessExecutionResult();
			// The program path and the URL are passed as separate arguments, so paths or URLs
			// containing spaces stay whole.
			ProcessBuilder pb = new ProcessBuilder(execFile.getAbsolutePath(), aURL.toString());
			pb = pb.directory(aRunDir);
			proc = pb.start();
			
			ProcessStdOutReader procStdOutReader = new ProcessStdOutReader();
			procStdOutReader.setProc(proc);
			ProcessStdErrReader procStdErrReader = new ProcessStdErrReader();
			procStdErrReader.setProc(proc);
			
			// Both pipes are drained on their own threads so the child does not stall on a full
			// output buffer while this thread polls.
			stdOutReaderThread = new Thread(procStdOutReader);
			stdErrReaderThread = new Thread(procStdErrReader);
			
			stdOutReaderThread.start();
			stdErrReaderThread.start();

			long startTime = System.currentTimeMillis();
			// Checks every PROCESS_SLEEP_INTERVAL ms. exitValue throws IllegalThreadStateException
			// while the child still runs, which leaves terminated false.
			while(startTime+timeout*1000 >= System.currentTimeMillis()) { // data are not yet available
				Thread.sleep(PROCESS_SLEEP_INTERVAL);
				try {
					exitValue = proc.exitValue();
					terminated = true;
				} catch (IllegalThreadStateException ex) {
					// ignore - process not terminated yet
					terminated = false;
				}
				// On exit, the readers are told to stop, and the result records the elapsed
				// milliseconds, the exit code and the lines gathered so far.
				if(terminated) {
					procStdOutReader.setStop(true);
					procStdErrReader.setStop(true);
					//store process information in ProcessExecutionResult
					prevFileRes.setDuration((int)(System.currentTimeMillis()-startTime));
					prevFileRes.setExitCode(exitValue);
					prevFileRes.setTerminated(terminated);
					prevFileRes.setResultLines(procStdOutReader.getResultLines());
					prevFileRes.setErrorLines(procStdErrReader.getErrorLines());
					return prevFileRes;
				}
			}
			procStdOutReader.setStop(true);
			procStdErrReader.setStop(true);
			// The deadline passed without an exit; the finally block destroys the child.
			throw new Exception("Process timed out") ;
		} finally{
			// Each cleanup step is guarded on its own, because the thread variables are still null
			// if start fails and one failure must not skip the destroy below.
			try {
				stdOutReaderThread.interrupt();
			} catch(Throwable t){}
			try {
				stdErrReaderThread.interrupt();
			} catch(Throwable t){}
			try {
				if(proc != null){
					proc.destroy();
				}
			} catch(Throwable t){}
		}
	}
	
	private Map<String,String> getVolVariables(File aRunDir) throws Exception{
		if(aRunDir == null || aRunDir.equals("")){
			throw new Exception("no runDir");
		}
		if(! aRunDir.exists()){
			throw new Exception("runDir does not exist : " + aRunDir.getAbsolutePath());
		}
		//select File *.vol
		File[] volFileList = aRunDir.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String s) {
				// Accepts any regular file whose lower-cased name ends in vol, so both a.vol and
				// A.VOL count; directories are excluded.
				return (new File(dir, s).isFile() && s.toLowerCase().endsWith("vol"));
			}
		});
		// Zero matches and several matches are both rejected rather than choosing one.
		if(volFileList.length != 1){
			throw new Exception("exactly one volFile needed - found : " + volFileList.length);
		}
		return parseVariables(volFileList[0]);

	}

	/**
	 * Each variable element under vol/variables adds one entry, keyed by its name attribute, with
	 * the trimmed text of its first value child as the value. A later element with the same key
	 * overwrites an earlier one, and a variable lacking either part aborts the whole parse.
	 */
	private Map<String,String> parseVariables(File aFile) throws Exception{
		// configuration settings
		final String varXPath = "//vol/variables/variable";
		final String varKeyAttr = "name"; // matched case-insensitively
		final String varValueTag = "value";
		// initialize 
		Map<String,String> volVariables = new HashMap<String,String>();
		SAXReader reader = new SAXReader();
		// no resolving of external entities or DTDs
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = reader.read(aFile);
		List<Element> list = document.selectNodes( varXPath );
		Iterator<Element> i = list.iterator();
		while (i.hasNext()) {
			Element node = i.next();
			Iterator<Attribute> it = node.attributeIterator();
			Attribute attribute = null;
			boolean found = false;
			String varKey = "";
			String varValue = "";
			// Stops at the first matching attribute, so at most one key is taken per element.
			while(it.hasNext() && !found){
				attribute = it.next();
				if(attribute.getName().equalsIgnoreCase(varKeyAttr)){
					found = true;
					if(attribute.getValue() == null){
						throw new Exception("VolFile corrupted - no value found in attribute \"" + varKeyAttr + "\"");
					}
					varKey = attribute.getValue();
				}
			}
			if(! found){
				throw new Exception("VolFile corrupted - no attribute \"" + varKeyAttr + "\" found");
			}
			List<Element> valList = node.selectNodes(varValueTag);
			if(valList.size()> 0){
				varValue = valList.get(0).getTextTrim();
			}else{
				throw new Exception("VolFile corrupted - no tag \"" + varValueTag + "\" found");
			}
			
			volVariables.put(varKey, varValue);
		}
		return volVariables;
	}
	
	/**
	 * Getter for executionFile
	 * @return the executionFile
	 */
	public String getExecutionFile() {
		return executionFile;
	}

	/**
	 * Setter for executionFile
	 * @param aExecutionFile the executionFile to set
	 */
	public void setExecutionFile(String aExecutionFile) {
		this.executionFile = aExecutionFile;
	}

	/**
	 * Getter for workingPath
	 * @return the workingPath
	 */
	public String getWorkingPath() {
		return workingPath;
	}

	/**
	 * Setter for workingPath
	 * @param aWorkingPath the workingPath to set
	 */
	public void setWorkingPath(String aWorkingPath) {
		this.workingPath = aWorkingPath;
	}

	/**
	 * Getter for timeout
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Setter for timeout
	 * @param aTimeout the timeout to set
	 */
	public void setTimeout(int aTimeout) {
		this.timeout = aTimeout;
	}

	
}
