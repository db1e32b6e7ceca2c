/*
 * Runs a configured external conversion program on a spool job and hands back the single file it
 * produced. convert starts the program with this object as its callback, then polls until
 * onProcessTerminated, reached through after_execute, marks the run finished. The callback checks
 * the run, moves every new output file into the job's .converter subdirectory and records the
 * selected result file. convert then rejects a null, missing or directory result. The two fields
 * shared between convert and the callback are reset at the start of each convert call.
 */
package com.lh.spooler;

import com.lh.spooler.workflow.JobHandlerUtil;
import com.lh.util.Files;

import java.io.File;

import org.apache.log4j.Logger;

public class PrintDataConverter implements ProgramExecutorCallback
{
	private static final Logger log = Logger.getLogger("spooler.print-data-converter");


	/**
	 * name der sub-directory innerhalb des spool-job verzeichnisses
	 * in welchem verarbeitete dateien verschoben werden
	 */
	public static final String COVERTER_DIR_NAME = ".converter";

	/**
	 * Resolved once in the constructor and reused for every conversion.
	 */
	private Program program;
	/**
	 * Set true only in the finally block of onProcessTerminated; convert waits on it.
	 */
	private boolean processTerminated;
	/**
	 * Null after a failed run; otherwise the moved result file inside the .converter directory.
	 */
	private File conversionResult;

	public PrintDataConverter(String aProgramName)
	{
		this.program = Spooler.getSpoolerInstance().getTaskHandler().getProgram(aProgramName);
		if (this.program == null)
			throw new RuntimeException("unknown print-data conversion program: "+aProgramName);
		// selectConversionResultFile reads only entry 0 of the return-file list, so programs
		// declaring more than one return entry are refused here.
		if (this.program.getReturnFiles().size() > 1)
			throw new RuntimeException("print-data conversion program has multiple output: "+aProgramName);
	}


	/**
	 *
	 * @param aLocator
	 * @return result-file
	 */
	public File convert(JobLocator aLocator) throws Exception
	{
		if (aLocator == null) throw new IllegalArgumentException("job-locator to convert print data is NULL");
		// Clearing both fields keeps a result from an earlier conversion from being returned for
		// this job.
		this.processTerminated = false;
		this.conversionResult = null;
		this.program.process(new ProgramExecutionCommand(aLocator, null, this, false));
		if (log.isDebugEnabled()) log.debug("print-data conversion process started: "+this.program.getProgramName()+" -> "+aLocator);
		// Polls every 100 ms; because the flag is set in a finally block, the wait ends after
		// failed runs as well, and the null checks below report the failure.
		while (! this.processTerminated)
			Thread.currentThread().sleep(100);
		if (log.isDebugEnabled()) log.debug("print-data conversion process terminated: "+this.program.getProgramName()+" -> "+aLocator);
		if (this.conversionResult == null)
			throw new RuntimeException("print-data conversion result NULL");
		if (this.conversionResult.isDirectory())
			throw new RuntimeException("print-data conversion result is directory: "+this.conversionResult.getAbsolutePath());
		if (! this.conversionResult.exists())
			throw new RuntimeException("print-data conversion result does not exist: "+this.conversionResult.getAbsolutePath());
		return this.conversionResult;
	}


	/**
	 * wenn process beendet, muss es entweder bei korrektem prozess-ablauf das
	 * entstandene konvertierungsergebnis unter zuweisung von this.conversionResult
	 * ins converter-verzeichnis verschieben oder, bei fehlerhaftem prozess-ablauf,
	 * this.conversionResult explizit auf NULL setzen
	 *
	 * @param aProgramExecutionCommand
	 */
	private void onProcessTerminated(ProgramExecutionCommand aProgramExecutionCommand)
	{
		try {
			SpoolerInt spooler = Spooler.getSpoolerInstance();
            // The process ID is unboxed as an Integer and narrowed to short for the executor
            // queries.
            int pid = (Integer)aProgramExecutionCommand.getProcessID();

            // For non-plugin programs a nonzero task counter counts as failure: the executor
            // messages go into the job history, and the thrown exception is caught below, which
            // leaves the result null.
            if (!this.program.isPulgin() && spooler.getProgramExecutor().getTaskCounter((short)pid, true) != 0)
            {
                String errorMessage =  "converter error: "+ spooler.getProgramExecutor().getMessages(
                                                                                                      (short)pid,
                                                                                                      false);
                JobHandlerUtil.addJobHistoryMessage(aProgramExecutionCommand.getJobLocator(),errorMessage);
                throw new RuntimeException(errorMessage);
            }

            String[] programOutputFiles = this.program.getNewFiles(aProgramExecutionCommand);
            // When the output is invalid, nothing is moved and the result stays null from the
            // reset in convert.
            if (this.program.isOutputValid(this.program.getReturnFiles(),
            							   aProgramExecutionCommand.getWorkDir(),
            				  			   programOutputFiles,
            				  			   aProgramExecutionCommand.getJobLocator())) {

	    		// Only the name is kept because the file is moved next and then looked up again by
	    		// that name in the converter directory.
	    		String conversionResultFilename = new File(selectConversionResultFile(aProgramExecutionCommand, programOutputFiles)).getName();

	    		SpoolJob job = spooler.getJobHandler().getJob(aProgramExecutionCommand.getJobLocator());

	    		File jobHome = job.getJobHomeDir();
	    		File converterHome = new File(jobHome, COVERTER_DIR_NAME);
	    		if (! converterHome.exists())
	    			if (! converterHome.mkdirs())
	    				throw new RuntimeException("converter-dir does not exist and can not be created: "+converterHome.getAbsolutePath());
	    		// neue dateien von job-home ins converter-dir verschieben
	    		String filename = null;
	    		// All new files are moved, not just the selected one, so the job home no longer
	    		// holds any of this program's output.
	    		for (String s : programOutputFiles){
	    			filename = s;
	    			Files.move(new File(jobHome, filename), new File(converterHome, filename));
	    		}
	    		// versuche, die konvertierungsausgabedatei im converter-verzeichnis zu finden
	    		File conversionResult = new File(converterHome, conversionResultFilename);
	    		if (! conversionResult.exists())
	    			throw new RuntimeException("can not find conversion-result file: "+conversionResult.getAbsolutePath());
	    		// konvertierungsausgabedatei als konvertierungsergebnis vormerken
	    		this.conversionResult = conversionResult;
            }
		} catch (Exception e){
			this.conversionResult = null;
			log.error("error during print-data conversion: onProcessTerminated", e);
		} finally {
			// Runs after both success and error, so convert never waits forever once this method
			// has been reached.
			this.processTerminated = true;
		}
	}

	/**
	 * @param aProgramExecutionCommand
	 * @param aProgramOutputFiles
	 * @return filename
	 */
	private String selectConversionResultFile(ProgramExecutionCommand aProgramExecutionCommand, String[] aProgramOutputFiles) throws Exception
	{
		// der konstruktor laesst hoechstens einen eintrag zu
		Object[] program_arr = this.program.getReturnFiles().elementAt(0);
		// Entry index 1 of the return-file record is used as the filter that picks the result
		// among the new files.
		String returnFilter = program_arr[1].toString();
		// If the filter matches several files, only the first in the list returned by createlist
		// is used.
		String[] list = this.program.createlist(aProgramExecutionCommand.getWorkDir(), aProgramOutputFiles, returnFilter);
		// hier nur das erste der eingefilterten ergebnis-files nutzen
		return list[0];
	}


	/**
	 * @see com.lh.spooler.ProgramExecutorCallback#after_execute(int)
	 */
	@Override
	public void after_execute(int aPID)
	{
		ProgramExecutionCommand pc = null;
		try {
			// If this lookup throws, pc stays null; onProcessTerminated then fails inside its own
			// try block and leaves the result null.
			pc = this.program.popFromActiveJobs(aPID);
		} catch (Exception e){
			log.error("error during print-data conversion: after_execute", e);
		} finally {
			// In the finally block, so the conversion is always marked as finished and executeNext
			// is always called, even when the lookup fails.
			this.onProcessTerminated(pc);
			this.program.executeNext();
		}
	}
}
