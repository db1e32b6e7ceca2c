/*
 * Runs one configured external program for spool jobs and evaluates what it leaves behind. The
 * settings are read from and written back to a program XML element. process and executeNext hand a
 * ProgramExecutionCommand to execute, which snapshots the work directory, builds the command line
 * and starts the process through the spooler's program executor. The command is then registered by
 * pid in activeJobs, or appended to waitingJobs when the executor answers -1. When a process
 * finishes, after_execute(pid) maps it back to its command and runs local_afterexecute. That
 * method reads the result (response file, RSP records or error counter), diffs the work directory,
 * checks required outputs and creates child jobs. It always ends by calling executeNext, so each
 * finished process releases the next queued command.
 */
package com.lh.spooler;

import com.lh.spooler.workflow.JobHandlerUtil;
import com.lh.util.XmlDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Besides holding configuration, instances act as the executor callback: execute passes the
 * command's after-execute callback to the executor, and after_execute receives only a pid, which
 * is why every started command must be put into activeJobs under that pid.
 */
public class Program implements ProgramExecutorCallback {
    private static final Logger log = Logger.getLogger("spooler.program");

    /**
     * The filter, the parser and the empty entry are static, so one instance of each is shared by
     * every Program; the three keys below name the per-command cache entries kept in
     * aCommand.getProperties().
     */
    private static final ReportWriterResponseFilenameFilter RW_REPONSE_FILE_NAME_FILER =
        new ReportWriterResponseFilenameFilter();

    private static final ReportWriterResponseParser RW_REPONSE_FILE_PARSER =
        new ReportWriterResponseParser();

    /**
     * Returned by getReportWriterResponse when the work directory holds no response file; its
     * return code -1 is non-zero, so any check of getReturnCode() against 0 treats it as a failed
     * run.
     */
    private static final ReportWriterResponseEntry RW_RESPONSE_EMPTY_ENTRY =
        new ReportWriterResponseEntry();

    private static final String RW_RESPONSE_FLAG_KEY = "rw-reponse.flag";

    private static final String RW_RESPONSE_FILES_KEY = "rw-reponse.files";

    private static final String RW_RESPONSE_ENTRY_KEY = "rw-reponse.entry";

    static {
        RW_RESPONSE_EMPTY_ENTRY.setFiles(new ArrayList());
        RW_RESPONSE_EMPTY_ENTRY.setLogFiles(new HashSet());
        RW_RESPONSE_EMPTY_ENTRY.setVariables(new HashMap());
        ReportWriterResponseResult result = new ReportWriterResponseResult();
        result.setReturnCode(-1);
        result.setLocale("en_US");
        result.setMessage("UNKNOWN");
        result.setPriority("UNKNOWN");
        RW_RESPONSE_EMPTY_ENTRY.setResult(result);
    }

    static ResourceBundleWrapper res = Config.res;

    private String programName = "Programm1";

    private String programFile = "executable";

    private String parameters = "@SourceName.";

    /**
     * Values for errorOut, sent to the executor as a byte. execute swaps errorString for
     * stdout_ErrorString only for ERROR_OUT_CONSOLE. ERROR_JETFORM_RSP also makes
     * local_afterexecute read a response file or the executor's RSP records instead of relying
     * only on the task counter.
     */
    public static final int ERROR_OUT_CONSOLE = 0;

    public static final int ERROR_OUT_ERRORVALUE = 1;

    public static final int ERROR_OUT_FILE = 2;

    public static final int ERROR_JETFORM_RSP = 3;

    /**
     * Defaults to 2, i.e. ERROR_OUT_FILE, until setErrorOut, setJetform_rsp(true) or an
     * errorOutState element changes it.
     */
    private int errorOut = 2;

    private String errorFile = "error.log";

    private String errorString = "Error";

    private int errorValue = 0;

    private String stdout_ErrorString = "Error";

    /**
     * Only setJetform_rsp couples this flag to errorOut; setProgramNode assigns the field
     * directly, so a createJetform_rsp element alone leaves errorOut as configured.
     */
    private boolean jetform_rsp = true;

    /**
     * Maps the Integer pid returned by the executor to its ProgramExecutionCommand; every access
     * synchronizes on the map itself.
     */
    private Map activeJobs = new HashMap();

    /**
     * Used as the work directory only when singular is true and the path is non-empty; otherwise
     * each job runs in its own job home.
     */
    protected String workingPath = null;

    private String logFile = "";

    /**
     * When true, pushToQueue may defer commands, and the flag is passed to the executor on each
     * start.
     */
    protected boolean singular;

    boolean ispulgin = false;

    /**
     * Each element is an Object[3] of {processing type, file-name filter, Boolean required};
     * createSubJobs pairs element i with element i of the command's next-task vector, so both must
     * stay in the same order.
     */
    protected Vector returnFiles = new Vector();

    /**
     * FIFO of commands waiting to start; every access synchronizes on the list, and execute runs
     * outside that lock.
     */
    private List waitingJobs = new LinkedList();

    /**
     * Both flags are derived only in setProgramFile and select the page-range and document-list
     * options in getProgramString.
     */
    private boolean jfMergeFlag;
    
    private boolean pdfDriverFlag;

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String newProgramName) {
        programName = newProgramName;
    }

    /**
     * The name must be non-null because it is trimmed. The test is a case-insensitive suffix
     * check: " C:\bin\JFMERGE.EXE " becomes "c:\bin\jfmerge.exe" and sets jfMergeFlag, while the
     * value stored in programFile keeps its original spelling.
     */
    public void setProgramFile(String newProgramFile) {
        programFile = newProgramFile;
        String testProgramFile = newProgramFile.trim().toLowerCase();
        jfMergeFlag = testProgramFile.endsWith("jfmerge")
        || testProgramFile.endsWith("jfmerge.exe");
        pdfDriverFlag = testProgramFile.endsWith("pdfdriver")
        || testProgramFile.endsWith("pdfdriver.exe")
        || testProgramFile.endsWith("pdfxout")
        || testProgramFile.endsWith("pdfxout.exe");
    }

    public String getProgramFile() {
        return programFile;
    }

    public void setParameters(String newParameters) {
        parameters = newParameters;
    }

    public String getParameters() {
        return parameters;
    }

    public void setErrorOut(int newErrorOut) {
        errorOut = newErrorOut;
    }

    public int getErrorOut() {
        return errorOut;
    }

    public void setErrorFile(String newErrorFile) {
        errorFile = newErrorFile;
    }

    public String getErrorFile() {
        return errorFile;
    }

    public void setErrorString(String newErrorString) {
        errorString = newErrorString;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorValue(int newErrorValue) {
        errorValue = newErrorValue;
    }

    public int getErrorValue() {
        return errorValue;
    }

    public void setStdout_ErrorString(String newStdout_ErrorString) {
        stdout_ErrorString = newStdout_ErrorString;
    }

    public String getStdout_ErrorString() {
        return stdout_ErrorString;
    }

    /**
     * The node must be an Element. Children are matched by exact name, and unmatched names are
     * skipped. programName, createJetform_rsp, errorOutState, errorFile, errorString, errorValue,
     * console_ErrorString and singular dereference their first child without a null check, so they
     * need text content.
     */
    public void setProgramNode(Node newProgramNode) {
        String isPluginStr = ((Element) newProgramNode).getAttribute("isplugin");
        // DOM getAttribute yields an empty string for a missing attribute, so an absent isplugin
        // means not a plugin.
        ispulgin = isPluginStr != null && isPluginStr.equalsIgnoreCase("true");
        Node runNode = newProgramNode.getFirstChild();
        while (runNode != null) {
            if (runNode.getNodeName().equals("programName")) {
                programName = runNode.getFirstChild().getNodeValue().toString().trim();
            }
            if (runNode.getNodeName().equals("programFile")) {
                if ((runNode.getFirstChild() != null)
                        && (runNode.getFirstChild().getNodeValue() != null)) {
                    setProgramFile(runNode.getFirstChild().getNodeValue().toString().trim());
                } else {
                    // An empty programFile element clears both the jfmerge and the pdfdriver flag.
                    setProgramFile("");
                }
            }
            if (runNode.getNodeName().equals("parameters")) {
                // The value is reset first, so an empty parameters element leaves an empty string
                // rather than the previous value.
                parameters = "";
                if ((runNode.getFirstChild() != null)
                        && (runNode.getFirstChild().getNodeValue() != null)) {
                    parameters = runNode.getFirstChild().getNodeValue().toString().trim();
                }
            }
            if (runNode.getNodeName().equals("createJetform_rsp")) {
                // The Boolean(String) constructor gives true only for "true" in any letter case;
                // any other text, including "yes", gives false.
                Boolean Booljetform_rsp = new Boolean(runNode.getFirstChild().getNodeValue().toString().trim());
                jetform_rsp = Booljetform_rsp.booleanValue();
            }
            // Each ReturnFiles element appends one entry; entries already in returnFiles stay, so
            // order in the XML becomes the index order used by createSubJobs.
            if (runNode.getNodeName().equals("ReturnFiles")) {
                Object[] outputFiles_arr = parseOutputFiles(runNode);
                returnFiles.add(outputFiles_arr);
            }
            // Integer.parseInt throws NumberFormatException for non-numeric text, which aborts the
            // rest of the parse.
            if (runNode.getNodeName().equals("errorOutState")) {
                errorOut = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
            }
            if (runNode.getNodeName().equals("errorFile")) {
                errorFile = runNode.getFirstChild().getNodeValue().toString().trim();
            }
            if (runNode.getNodeName().equals("errorString")) {
                errorString = runNode.getFirstChild().getNodeValue().toString().trim();
            }
            if (runNode.getNodeName().equals("errorValue")) {
                errorValue = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
            }
            if (runNode.getNodeName().equals("console_ErrorString")) {
                stdout_ErrorString = runNode.getFirstChild().getNodeValue().toString().trim();
            }
            if ((runNode.getNodeName().equals("WorkingPath")) && (runNode.getFirstChild() != null)) {
                workingPath = runNode.getFirstChild().getNodeValue().toString().trim();
            }
            if (runNode.getNodeName().equals("LogFile") && (runNode.getFirstChild() != null)) {
                logFile = runNode.getFirstChild().getNodeValue().toString().trim();
            }
            if (runNode.getNodeName().equals("singular")) {
                Boolean Boolsingular = new Boolean(runNode.getFirstChild().getNodeValue().toString().trim());
                singular = Boolsingular.booleanValue();
            }
            runNode = runNode.getNextSibling();
        }
    }

    /**
     * Writes the same element names that setProgramNode reads, so a written node can be read back.
     * The ReturnFiles children come first, before programName and the other settings. WorkingPath
     * is only written when it is non-null.
     */
    public Node getProgramNode(Document doc) {
        Element programNode = doc.createElement("program");
        programNode.setAttribute("isplugin", String.valueOf(ispulgin));
        Node programNameNode = XmlDocument.createNode(doc, "programName", getProgramName());
        Node programFileNode = XmlDocument.createNode(doc, "programFile", getProgramFile());
        Node parametersNode = XmlDocument.createNode(doc, "parameters", getParameters());
        Node jetform_rspNode = XmlDocument.createNode(doc, "createJetform_rsp", "" + isJetform_rsp());
        if (returnFiles != null) {
            Object[] returnFile;
            for (int i = 0; i < returnFiles.size(); i++) {
                returnFile = (Object[]) returnFiles.get(i);
                Node ReturnFilesNode = doc.createElement("ReturnFiles");
                // Slots 0 and 1 must be non-null here because toString is called on them;
                // parseOutputFiles leaves a slot null when its element is missing.
                Node ProcessingTypeNode = XmlDocument.createNode(doc, "ProcessingType", returnFile[0].toString());
                Node FilesNode = XmlDocument.createNode(doc, "Files", returnFile[1].toString());
                // Writes Boolean.TRUE into the stored array, not just the output, so a missing
                // requires flag becomes an explicit true in returnFiles from then on, matching how
                // isOutputValid treats null.
                if (returnFile[2] == null) {
                    returnFile[2] = new Boolean(true);
                }
                Node RequiredNode = XmlDocument.createNode(doc, "requires", returnFile[2].toString());
                ReturnFilesNode.appendChild(ProcessingTypeNode);
                ReturnFilesNode.appendChild(FilesNode);
                ReturnFilesNode.appendChild(RequiredNode);
                programNode.appendChild(ReturnFilesNode);
            }
        }
        Node ErrorOutStateNode = XmlDocument.createNode(doc, "errorOutState", "" + getErrorOut());
        Node ErrorFileNode = XmlDocument.createNode(doc, "errorFile", getErrorFile());
        Node ErrorStringNode = XmlDocument.createNode(doc, "errorString", getErrorString());
        Node ErrorValueNode = XmlDocument.createNode(doc, "errorValue", "" + getErrorValue());
        Node Stdout_ErrorNode = XmlDocument.createNode(doc, "console_ErrorString", getStdout_ErrorString());
        programNode.appendChild(programNameNode);
        programNode.appendChild(programFileNode);
        programNode.appendChild(parametersNode);
        programNode.appendChild(jetform_rspNode);
        programNode.appendChild(ErrorOutStateNode);
        programNode.appendChild(ErrorFileNode);
        programNode.appendChild(ErrorStringNode);
        programNode.appendChild(ErrorValueNode);
        programNode.appendChild(Stdout_ErrorNode);
        if (workingPath != null) {
            programNode.appendChild(XmlDocument.createNode(doc, "WorkingPath", getWorkingPath()));
        }
        programNode.appendChild(XmlDocument.createNode(doc, "LogFile", logFile));
        programNode.appendChild(XmlDocument.createNode(doc, "singular", "" + isSingular()));
        return programNode;
    }

    /**
     * true forces errorOut to ERROR_JETFORM_RSP (3); false leaves errorOut at whatever it was.
     */
    public void setJetform_rsp(boolean newJetform_rsp) {
        jetform_rsp = newJetform_rsp;
        if (jetform_rsp) {
            errorOut = 3;
        }
    }

    public boolean isJetform_rsp() {
        return jetform_rsp;
    }

    public Vector<Object[]> getReturnFiles() {
        return returnFiles;
    }

    /**
     * Builds one returnFiles entry. An element present without text gets a default
     * ("Outfilename1", ".prn" or TRUE), while an element that is absent leaves its slot null. Any
     * other child name, including whitespace text nodes, is logged and ignored.
     */
    private Object[] parseOutputFiles(Node aOutputFilesNode) {
        Object[] returnFile = new Object[3];
        for (Node node = aOutputFilesNode.getFirstChild(); node != null; node = node.getNextSibling()) {
            String nodeName = node.getNodeName();
            Node firstChild = node.getFirstChild();
            if (nodeName.equals("ProcessingType")) {
                returnFile[0] = firstChild != null ? firstChild.getNodeValue().toString().trim() : "Outfilename1";
                continue;
            }
            if (nodeName.equals("Files")) {
                returnFile[1] = firstChild != null ? firstChild.getNodeValue().toString().trim() : ".prn";
                continue;
            }
            if (nodeName.equals("requires")) {
                returnFile[2] = firstChild != null ? new Boolean(firstChild.getNodeValue().toString().trim()) : Boolean.TRUE;
                continue;
            }
            log.error("unknown field: " + nodeName);
        }

        return returnFile;
    }

    public String toString() {
        return programName;
    }

    public void setReturnFiles(Vector newReturnFiles) {
        returnFiles = newReturnFiles;
    }

    /**
     * Starts the command now unless pushToQueue parked it. If execute throws, the command is
     * removed from waitingJobs, and the next one is started only when the failed command was at
     * the head of the queue.
     */
    public void process(ProgramExecutionCommand aCmd) {
        boolean canExecute = pushToQueue(aCmd);
        if (canExecute) {
            try {
                execute(aCmd);
            } catch (Throwable t) {
                log.error("can't execute program-execution-command in program's queue -> "
                        + "remove this request from queue and try to execute next if any", t);
                if (removeFromQueue(aCmd)) {
                    executeNext();
                }
            }
        }
    }

    /**
     * Only when singular is set and something is already waiting is the command appended and false
     * returned. Otherwise it returns true without adding the command, so the list never holds the
     * command that is running. Besides this method, waitingJobs only grows through the -1 branch
     * of execute.
     */
    private boolean pushToQueue(ProgramExecutionCommand aCmd) {
        boolean canExecuteNow = false;
        synchronized (waitingJobs) {
            if (isSingular() && waitingJobs.size() > 0) {
                waitingJobs.add(aCmd);
            } else {
                canExecuteNow = true;
            }
        }
        return canExecuteNow;
    }

    /**
     * Returns true only if aCmd, compared with equals, was the head of the queue; the first equal
     * element is removed in either case.
     */
    private boolean removeFromQueue(ProgramExecutionCommand aCmd) {
        boolean next = false;
        synchronized (waitingJobs) {
            next = waitingJobs.size() > 0 && waitingJobs.get(0).equals(aCmd);
            waitingJobs.remove(aCmd);
        }
        return next;
    }

    /**
     * The head is removed under the lock, but execute runs after the lock is released. If execute
     * throws, the method recurses and keeps trying until one command starts or the queue is empty.
     * A command the executor refuses again with -1 is appended back at the tail.
     */
    protected void executeNext() {
        ProgramExecutionCommand next = null;
        synchronized (waitingJobs) {
            next = waitingJobs.size() > 0 ? (ProgramExecutionCommand) waitingJobs.remove(0) : null;
        }
        if (next != null) {
            try {
                execute(next);
            } catch (Throwable t) {
                log.error("can't execute next program-execution-command in program's queue -> "
                        + "try to execute next if any", t);
                executeNext();
            }
        }
    }

    /**
     * Builds "<programFile> <parameters>" after job variables in both parts are resolved by
     * getNoVariableString. For example, a jfmerge program with startPage "3" and no endPage gets "
     * -apg3/9999", and a pdfdriver program gets " -apg 3/9999". A non-blank OMS_DOCUMENT_IDS on a
     * pdfdriver program adds " -d <ids>" instead, and no page range is added.
     */
    public String getProgramString(final SpoolJob aJob, final boolean updateJobInfo) throws Exception {
        String result = aJob.getNoVariableString(programFile);
        StringBuffer programStringBuff = new StringBuffer(result);
        String param_arr = aJob.getNoVariableString(parameters);
        programStringBuff.append(" ");
        programStringBuff.append(param_arr);
        String startPage = aJob.getVar("startPage");
        String endPage = aJob.getVar("endPage");
        String documentsList = aJob.getVar("OMS_DOCUMENT_IDS");
        // A page value counts as set only when it is non-null, non-empty and not "-1"; an unset
        // bound falls back to 1 or 9999 below.
        boolean isStartPageOK = startPage != null && !startPage.equals("-1") && startPage.length() > 0;
        boolean isEndPageOK = endPage != null && !endPage.equals("-1") && endPage.length() > 0;
        boolean isDocumentsListOK = documentsList != null && documentsList.trim().length() > 0;
        if (isPDFDriver() && isDocumentsListOK) {
            programStringBuff.append(" -d ").append(documentsList.trim());
        }
        else if ((isJFMerge() || isPDFDriver()) && (isStartPageOK || isEndPageOK)) {
            String from = "1";
            String to = "9999";
            if (isStartPageOK) {
                from = startPage;
            }
            if (isEndPageOK) {
                to = endPage;
            }
            programStringBuff.append(" -apg");
            if (isPDFDriver()) {
                programStringBuff.append(" ");
            }
            programStringBuff.append(from).append("/").append(to);
            // Adding a page range also records a history message and sets STARTPAGE and ENDPAGE to
            // null, so building the string has side effects on the job.
            JobHandlerUtil.addJobHistoryMessage(aJob, "page-from and page-to variables reseted by the program: "
                    + getProgramName());
            Map varMap = new HashMap();
            varMap.put("STARTPAGE", null);
            varMap.put("ENDPAGE", null);
            JobHandlerUtil.setJobVariables(aJob, varMap);
        }
        return programStringBuff.toString();
    }

    public boolean isJFMerge() {
        return jfMergeFlag;
    }

    private boolean isPDFDriver() {
        return pdfDriverFlag;
    }

    /**
     * Every spooler service in this class (job handler, program executor, EOMS registry and
     * service) is reached through this method.
     */
    protected SpoolerInt getSpooler() {
        return Spooler.getSpoolerInstance();
    }

    /**
     * Picks the files the run produced. With a response file, the names come from the parsed
     * response entry. Otherwise the work directory is described again and compared with the
     * snapshot taken in execute. For example, with before = {a.txt} and after = {a.txt unchanged,
     * b.pdf}, the result is ["b.pdf"]; a.txt would also be listed if isContentModified reported a
     * change.
     */
    public String[] getNewFiles(ProgramExecutionCommand aCommand) throws Exception {
        // getProcessID must hold an Integer; commands sent to the EOMS service carry -1 here.
        Integer pid = (Integer) aCommand.getProcessID();
        String[] result = getSpooler().getProgramExecutor().getNewFiles((short) pid.intValue());
        if (isReportWriterResponse(aCommand)) {
            List files = getReportWriterResponse(aCommand).getFiles();
            List names = new ArrayList();
            for (Iterator i = files.iterator(); i.hasNext();) {
                ReportWriterResponseFile file = (ReportWriterResponseFile) i.next();
                names.add(file.getFileName());
            }
            result = (String[]) names.toArray(new String[names.size()]);
        } else {
            List list = new ArrayList();
            Map oldMap = aCommand.getBeforeProcessingWorkDirContent();
            // Compared by name against the snapshot taken before the run, so a file deleted during
            // the run does not appear in the result.
            Map actualMap = ProgramExecutionCommand.describeWorkDir(new File(aCommand.getWorkDir()));
            ProgramExecutionCommand.WorkDirFile oldFile;
            for (Iterator i = actualMap.values().iterator(); i.hasNext();) {
                ProgramExecutionCommand.WorkDirFile next = (ProgramExecutionCommand.WorkDirFile) i.next();
                oldFile = (ProgramExecutionCommand.WorkDirFile) oldMap.get(next.name);
                if (oldFile == null || next.isContentModified(oldFile)) {
                    list.add(next.name);
                }
            }

            result = (String[]) list.toArray(new String[list.size()]);
        }

        return result;
    }

    /**
     * Loads the job, and if it is gone, logs the failure and moves on to the next queued command.
     * A programFile starting with "eoms" in any letter case is handed to the EOMS program service
     * with pid -1, skipping the snapshot and the executor. Otherwise the executor returns a short:
     * above 0 it is the pid, -1 means try later, -3 means the system reported an error, and other
     * values mean no or an unexpected answer.
     */
    protected void execute(ProgramExecutionCommand aCommand) throws Throwable {
        JobLocator locator = aCommand.getJobLocator();
        SpoolJob job = getSpooler().getJobHandler().getJob(locator);
        if (job != null) {
            if (getProgramFile().toLowerCase().startsWith("eoms")) {
                aCommand.setProcessID(new Integer(-1));
                getSpooler().getEOMSProgramService().execute(this, aCommand, job);
                return;
            }
            if (log.isDebugEnabled()) {
                log.debug("try to execute programm[" + getProgramName() + "] -> " + job);
            }
            String workDir = job.getJobHome();
            // The shared working path replaces the job home only for singular programs, so a
            // non-singular program with a WorkingPath still runs in the job home.
            if (singular && workingPath != null && !workingPath.equals("")) {
                workDir = workingPath;
            }
            // The snapshot must be taken before the process starts; getNewFiles relies on it to
            // leave out files that were already there and unchanged.
            aCommand.setBeforeProcessingWorkDirContent(ProgramExecutionCommand.describeWorkDir(new File(workDir)));
            aCommand.setWorkDir(workDir);
            // The command is given the same Vector instance as this program, not a copy made here.
            aCommand.setReturnFiles(returnFiles);
            if (aCommand.isUpdateJobInfo()) {
                Map varMap = new HashMap();
                varMap.put("SHOWNAME", getProgramName());
                varMap.put("SOURCEPATH", workDir);
                JobHandlerUtil.setJobVariables(locator, varMap);
                JobHandlerUtil.setJobState(job, SpoolJob.PROCESSING);
            }
            String programString = getProgramString(job, aCommand.isUpdateJobInfo());
            if (log.isDebugEnabled()) {
                log.debug("programm[" + getProgramName() + "]->" + job + " -> programString["
                        + programString + "]");
            }
            // For console error output the executor gets stdout_ErrorString; for every other
            // errorOut value it gets errorString.
            String errStr = errorString;
            if (errorOut == ERROR_OUT_CONSOLE) {
                errStr = stdout_ErrorString;
            }
            short num = getSpooler().getProgramExecutor().execute(programString, (byte) errorOut, singular, errorFile, errStr, programName, workDir, "", "", aCommand.getAfterExecuteCallBack(), logFile);
            if (num > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("programm[" + getProgramName() + "]->" + job + " -> successfully started [pid:"
                            + num + "]");
                }
                aCommand.setProcessID(new Integer(num));
                // after_execute finds the command only by this pid, so registration has to happen
                // on every successful start.
                pushToActiveJobs(aCommand);
                Map varMap = new HashMap();
                // SPOOLPID_LAST is always set; SPOOLPID and the start history message only when
                // the command updates job info.
                varMap.put("SPOOLPID_LAST", String.valueOf(num));
                if (aCommand.isUpdateJobInfo()) {
                    varMap.put("SPOOLPID", String.valueOf(num));
                    JobHandlerUtil.addJobHistoryMessage(locator,
                            Config.res.getString("Program_program___started__",
                            new String[]{programName, programString}));
                }
                JobHandlerUtil.setJobVariables(locator, varMap);
            } else {
                switch (num) {
                    case -1:
                        if (log.isDebugEnabled()) {
                            log.debug("can not start programm[" + getProgramName() + "]->" + job
                                    + " -> add to the queue [pid:" + num + "]");
                        }
                        // The refused command goes to the tail of waitingJobs, and after_execute's
                        // executeNext starts it once another process of this program finishes.
                        synchronized (waitingJobs) {
                            waitingJobs.add(aCommand);
                        }
                        break;
                    case -3:
                        if (log.isDebugEnabled()) {
                            log.debug("can not start programm[" + getProgramName() + "]->" + job
                                    + " -> error resporne from the system [pid:" + num + "]");
                        }
                        // In this branch and the default one the command is dropped: it is neither
                        // queued nor registered, and the job state is not changed here.
                        if (aCommand.isUpdateJobInfo()) {
                            JobHandlerUtil.addJobErrorMessage(locator,
                                    Config.res.getString("Program_program___can_not_started",
                                    new String[]{programName, programString}));
                        }
                        break;

                    default:
                        if (log.isDebugEnabled()) {
                            log.debug("can not start programm[" + getProgramName() + "]->" + job
                                    + " ->  no response or unexpected response from the system [pid:"
                                    + num + "]");
                        }
                        if (aCommand.isUpdateJobInfo()) {
                            JobHandlerUtil.addJobErrorMessage(locator,
                                    Config.res.getString("Program_Error_while_starting_program___",
                                    new String[]{programName, programString}));
                        }
                        break;
                }
            }
        } else {
            log.error("can't execute programm-execution-command: can't load job: "
                    + aCommand.getJobLocator() + " -> will try to execute next in the queue(if any).");
            executeNext();
        }
    }

    /**
     * Removing the entry means a pid is handled at most once; an unknown pid yields null. The
     * boxed Integer key matches the Integer stored by execute through equals.
     */
    public ProgramExecutionCommand popFromActiveJobs(int processID) {
        ProgramExecutionCommand command = null;
        synchronized (activeJobs) {
            if (log.isDebugEnabled()) {
                log.debug("programm[" + getProgramName() + "]"
                        + " -> pop program-execution-command from active-jobs list. pid[" + processID + "]");
            }
            command = (ProgramExecutionCommand) activeJobs.remove(new Integer(processID));
        }
        return command;
    }

    public void pushToActiveJobs(ProgramExecutionCommand aCommand) {
        synchronized (activeJobs) {
            if (log.isDebugEnabled()) {
                log.debug("programm[" + getProgramName() + "]"
                        + " -> push program-execution-command to active-jobs list. pid["
                        + aCommand.getProcessID() + "]");
            }
            activeJobs.put(aCommand.getProcessID(), aCommand);
        }
    }

    /**
     * Runs local_afterexecute only for commands that update job info. A missing mapping is logged
     * unless the pid is -1, the value used for EOMS commands. Any Throwable is reported as a
     * system error on the command's job when the command is known. The finally block starts the
     * next queued command whatever happened.
     */
    public void after_execute(int pid) {
        ProgramExecutionCommand command = null;
        try {
            command = popFromActiveJobs(pid);
            if (command != null) {
                if (command.isUpdateJobInfo()) {
                    if (log.isDebugEnabled()) {
                        log.debug("programm[" + getProgramName() + "]->pid[" + command.getProcessID()
                                + "]  after-execute");
                    }
                    local_afterexecute(command);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("programm[" + getProgramName() + "]->pid[" + command.getProcessID()
                        + "]  after-execute" + " -> will ignore: update-job flag is FALSE");
                    }
                }
            } else {
                if (pid != -1) {
                    log.error("no job found with mapping on this process-id: pid[" + pid + "]");
                }
            }
        } catch (Throwable t) {
            if (command != null) {
                getSpooler().getJobHandler().reportSystemError(command.getJobLocator(),
                        "error during program-after-execute processing", t);
            } else {
                log.error("error during program-after-execute processing", t);
            }
        } finally {
            executeNext();
        }
    }

    /**
     * For each returnFiles entry i, the command's next-task element i supplies the allowed tasks
     * (slot 1, a Vector of Task) and the standard task name (slot 2, may be null). Each new file
     * matching entry i's filter becomes one child job. A file matching two filters yields two
     * children. The locators are returned unscheduled.
     */
    public Collection createSubJobs(final ProgramExecutionCommand aCommand, final String[] aAllNewFiles) throws Exception {
        List result = new ArrayList();
        Vector nextTasks = aCommand.getNextTasks();
        for (int i = 0; i < returnFiles.size(); i++) {
            Object[] program_arr = (Object[]) returnFiles.elementAt(i);
            Object[] nextTasks_arr = (Object[]) nextTasks.elementAt(i);
            String returnFilter = program_arr[1].toString();
            // nextTasks must have at least as many elements as returnFiles, otherwise elementAt
            // throws.
            Vector allowedTasks = (Vector) nextTasks_arr[1];
            String standardTaskName = nextTasks_arr[2] != null ? nextTasks_arr[2].toString() : null;
            String[] newFilesList = createlist(aCommand.getWorkDir(), aAllNewFiles, returnFilter);
            if (newFilesList != null) {
                for (int j = 0; j < newFilesList.length; j++) {
                    List allowedTaskNames = new LinkedList();
                    for (Iterator it = allowedTasks.iterator(); it.hasNext();) {
                        allowedTaskNames.add(((Task) it.next()).getTaskName());
                    }
                    JobLocator childLocator = getSpooler().getJobHandler().createJobChild(
                            aCommand.getJobLocator(), new File(newFilesList[j].toString()),
                            allowedTaskNames, standardTaskName);
                    result.add(childLocator);
                }
            }
        }
        return result;
    }

    /**
     * Computed once per command and cached under RW_RESPONSE_FLAG_KEY: true only when errorOut is
     * ERROR_JETFORM_RSP and the work directory holds at least one response file, so a file created
     * after the first call is not noticed.
     */
    public boolean isReportWriterResponse(ProgramExecutionCommand aCommand) {
        Boolean result = (Boolean) aCommand.getProperties().get(RW_RESPONSE_FLAG_KEY);
        if (result == null) {
            result = errorOut == Program.ERROR_JETFORM_RSP && getReportWriterResponseFiles(aCommand).length > 0;
            aCommand.getProperties().put(RW_RESPONSE_FLAG_KEY, result);
        }
        return result.booleanValue();
    }

    /**
     * File.list returns null when the path is not a readable directory; that case is stored as an
     * empty array so later calls neither list again nor see null.
     */
    protected String[] getReportWriterResponseFiles(ProgramExecutionCommand aCommand) {
        String[] result = (String[]) aCommand.getProperties().get(RW_RESPONSE_FILES_KEY);
        if (result == null) {
            File workDir = new File(aCommand.getWorkDir());
            result = workDir.list(RW_REPONSE_FILE_NAME_FILER);
            result = result == null ? new String[]{} : result;
            aCommand.getProperties().put(RW_RESPONSE_FILES_KEY, result);
        }
        return result;
    }

    /**
     * Only the first listed response file is parsed, and the parsed entry, or the shared empty
     * entry when there is none, is cached on the command.
     */
    public ReportWriterResponseEntry getReportWriterResponse(ProgramExecutionCommand aCommand)
            throws Exception {
        ReportWriterResponseEntry result = (ReportWriterResponseEntry) aCommand.getProperties().get(RW_RESPONSE_ENTRY_KEY);
        if (result == null) {
            String[] files = getReportWriterResponseFiles(aCommand);
            if (files.length > 0) {
                result = RW_REPONSE_FILE_PARSER.parse(new File(aCommand.getWorkDir(), files[0]));
            } else {
                result = RW_RESPONSE_EMPTY_ENTRY;
            }
            aCommand.getProperties().put(RW_RESPONSE_ENTRY_KEY, result);
        }
        return result;
    }

    /**
     * Depends only on errorOut, so it is true for every command of a program configured with
     * ERROR_JETFORM_RSP; local_afterexecute only reaches it when no response file exists.
     */
    public boolean isJetFormRSReponse(ProgramExecutionCommand aCommand) {
        return this.errorOut == Program.ERROR_JETFORM_RSP;
    }

    /**
     * First adds the executor's messages to the job history. It then checks the result: a response
     * file's return code, or the executor's RSP records, and any non-zero code fails the job and
     * stops. Next it applies the error counter and returns if the job is in a red state. Last it
     * diffs the work directory, validates required outputs, creates and schedules child jobs and
     * marks the job PRINTED.
     */
    public void local_afterexecute(ProgramExecutionCommand aCommand) throws Throwable {
        SpoolJob job = getSpooler().getJobHandler().getJob(aCommand.getJobLocator());
        if (job != null) {
            int pid = ((Integer) aCommand.getProcessID()).intValue();
            if (log.isDebugEnabled()) {
                log.debug("programm[" + getProgramName() + "]->pid[" + pid + "]->" + job
                        + "  local-after-execute");
            }
            JobHandlerUtil.addJobHistoryMessage(job, getSpooler().getProgramExecutor().getMessages((short) pid, false));
            if (isReportWriterResponse(aCommand)) {
                ReportWriterResponseEntry entry = getReportWriterResponse(aCommand);
                Map vars = entry.getVariables();
                // Variables from the response file are copied onto the job before the return code
                // is checked, so they are kept even when the job fails.
                if (vars.size() > 0) {
                    JobHandlerUtil.setJobVariables(job, vars);
                }
                ReportWriterResponseResult result = entry.getResult();
                JobHandlerUtil.addJobHistoryMessage(job, result.getMessage());
                if (result.getReturnCode() != 0) {
                    JobHandlerUtil.addJobHistoryMessage(job, "return-code = " + result.getReturnCode()
                            + " -> return-code != 0 -> error");
                    JobHandlerUtil.setJobState(job, SpoolJob.FAILED);
                    return;
                }
            } else if (isJetFormRSReponse(aCommand)) {
                // Reached when errorOut is ERROR_JETFORM_RSP but no response file exists; an empty
                // or null record fails the job at once.
                String[] arr = getSpooler().getProgramExecutor().getRSP((short) pid);
                if (arr == null || arr.length <= 0) {
                    log.error("*** ERROR *** Programm.local_afterexecute unexpected error: "
                            + "ProgrammDaemon.getrsp returned NULL or empty record. job: "
                            + aCommand.getJobLocator());
                    JobHandlerUtil.addJobHistoryMessage(job, "*** ERROR *** Programm.local_afterexecute"
                            + " unexpected error: ProgrammDaemon.getrsp returned NULL or empty record");
                    JobHandlerUtil.setJobState(job, SpoolJob.FAILED);
                    return;
                } else {
                    Map varMap = new HashMap();
                    // A two-element record is read as {status, message}; longer records are read
                    // as key/value pairs with upper-cased keys. For example,
                    // {"status","0","message","ok"} gives STATUS=0 and MESSAGE=ok.
                    if (arr.length == 2) {
                        varMap.put("STATUS", arr[0]);
                        varMap.put("MESSAGE", arr[1]);
                    } else {
                        for (int i = 0; i < arr.length; i += 2) {
                            varMap.put(arr[i].toUpperCase(), arr[i + 1]);
                        }
                    }
                    if (varMap.size() > 0) {
                        JobHandlerUtil.setJobVariables(job, varMap);
                    }
                    // If no STATUS entry results, new Integer(null) throws NumberFormatException,
                    // which after_execute reports as a system error for the job.
                    Integer returnCode = new Integer((String) varMap.get("STATUS"));
                    if (returnCode.intValue() != 0) {
                        JobHandlerUtil.addJobHistoryMessage(job, "return-code = " + returnCode.intValue() + " -> return-code != 0 -> error");
                        JobHandlerUtil.setJobState(job, SpoolJob.FAILED);
                        return;
                    }
                }
            }

            // The counter is read here with its flag set to true. A non-zero response return code
            // fails the job only if it is not already in a red state. Plugins skip the counter
            // check, and other programs fail when errors were counted or the job is already
            // FAILED.
            if (isReportWriterResponse(aCommand)) {
                int nErrors = getSpooler().getProgramExecutor().getTaskCounter((short) pid, true);
                int returnCode = getReportWriterResponse(aCommand).getResult().getReturnCode();
                if (returnCode != 0 && !SpoolJob.isRed(job.getState())) {
                        JobHandlerUtil.addJobHistoryMessage(job, "return-code = "
                        + returnCode + " -> return-code != 0 -> error");
                    JobHandlerUtil.setJobState(job, SpoolJob.FAILED);
                    return;
                }
            } else if (!ispulgin) {
                int nErrors = getSpooler().getProgramExecutor().getTaskCounter((short) pid, true);
                if (nErrors != 0 || job.getState().equals(SpoolJob.FAILED)) {
                    JobHandlerUtil.setJobState(job, SpoolJob.FAILED);
                    log.error("programm[" + getProgramName() + "]->pid[" + pid
                            + "]  -> finished with error");
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("programm[" + getProgramName() + "]->pid[" + pid + "]  -> finished successfully");
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("programm[" + getProgramName() + "]->pid[" + pid + "]  -> finished successfully");
                }
            }


            // Any state for which SpoolJob.isRed is true ends processing here, so no output
            // validation or child jobs follow.
            if (SpoolJob.isRed(job.getState())) {
                return;
            }
            String[] allnewFiles = getNewFiles(aCommand);
            if (returnFiles != null && returnFiles.size() > 0) {
                // An invalid output fails the job without creating children. Otherwise children
                // are created before the parent is set to PRINTED and scheduled only after that.
                if (!isOutputValid(returnFiles, aCommand.getWorkDir(), allnewFiles, job.getJobLocator())) {
                    JobHandlerUtil.addJobHistoryMessage(job, "Program output not valid -> job FAILED");
                    JobHandlerUtil.setJobState(job, SpoolJob.FAILED);
                } else {

                    Collection toExecute = createSubJobs(aCommand, allnewFiles);
                    JobHandlerUtil.addJobHistoryMessage(job,
                            Config.res.getString("Program_program_end", new String[]{programName}));
                    JobHandlerUtil.setJobState(job, SpoolJob.PRINTED);
                    for (Iterator it = toExecute.iterator(); it.hasNext(); ) {
                        getSpooler().getJobHandler().scheduleJobToProcess((JobLocator) it.next());
                    }
                }
            } else {
                if(!SpoolJob.isRed(job.getState())) {
                    JobHandlerUtil.addJobHistoryMessage(job, Config.res.getString("Program_program_end", new String[]{programName}));
                    JobHandlerUtil.setJobState(job, SpoolJob.PRINTED);
                }
            }
        } else {
            // A job that can no longer be loaded is aborted through the job handler rather than
            // evaluated.
            log.error("can't load job: " + aCommand.getJobLocator() + " -> try to abort this job");
            getSpooler().getJobHandler().abortJob(aCommand.getJobLocator());
        }
    }

    /**
     * Counts required entries, stopping at two, and returns true when fewer than two are required.
     * For example, flags [true, false, true] reach cnt 2 and give false. Slot 2 of each entry must
     * be non-null here, unlike in isOutputValid.
     */
    public boolean hasMultipleRequiredOutput() {
        int cnt = 0;
        for (Iterator it = returnFiles.iterator(); it.hasNext() && cnt < 2;) {
            Object[] program_arr = (Object[]) it.next();
            Boolean requiredBool = (Boolean) program_arr[2];
            if (requiredBool.booleanValue()) {
                cnt++;
            }
        }
        return cnt < 2;
    }

    /**
     * Every entry whose required flag is true or null must match at least one new file through
     * createlist. The loop stops at the first failure after writing a history message naming its
     * filter. For example, "*.pdf" required and "*.log" optional with new files {a.pdf} gives
     * true.
     */
    public boolean isOutputValid(Vector aDefiledFiles, String aWorkDir, String[] aNewFiles,
            JobLocator aLocator) throws Exception {
        boolean result = true;
        for (Iterator it = aDefiledFiles.iterator(); it.hasNext() && result; ) {
            Object[] program_arr = (Object[]) it.next();
            String returnFilter = program_arr[1].toString();
            Boolean requiredBool = (Boolean) program_arr[2];
            if (requiredBool == null || requiredBool.booleanValue()) {
                String[] newFilesList = createlist(aWorkDir, aNewFiles, returnFilter);
                if (newFilesList == null || newFilesList.length < 1) {
                    JobHandlerUtil.addJobHistoryMessage(aLocator,
                            Config.res.getString("Program_No_files___for_processing_found_required",
                            new String[]{returnFilter}));
                    result = false;
                }
            }
        }
        return result;
    }

    public void setWorkingPath(String newWorkingPath) {
        workingPath = newWorkingPath;
    }

    public String getWorkingPath() {
        return workingPath;
    }

    public void setLogFile(String newLogFile) {
        logFile = newLogFile;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setSingular(boolean newSingular) {
        singular = newSingular;
    }

    public boolean isSingular() {
        return singular;
    }

    /**
     * Liefert die Dateien aus der Liste, deren Namen zum Filter passen.
     *
     * @param allFilesListe  - inhalt des Arbeitsverzeichnis eines Jobs.
     * @param Filter - der Diteifilter(nach dem Ausuehren des Programmes).
     * @param path - das Verzeichnis, worn der Job bearbeitet werden.
     * @return  String Liste der gefunden Dateinamen
     */
    public synchronized String[] createlist(String path, String[] allFilesListe, String Filter) {
        // The filter is split at its first '.' into a name part and an extension part, and each
        // file name is split at its last '.'. For each part, "*" alone disables the check, a
        // leading '*' means ends-with, a '*' later means starts-with on the text before it, and no
        // '*' means equality. All comparisons are case-insensitive. The method is synchronized on
        // the instance and overwrites the caller's array entries with their base names.
        int lenstr1 = 0;
        int lenstr2 = 0;
        int pk = 0;
        int start1 = 0;
        int start2 = 0;
        int counter = 0;
        boolean f0 = true;
        boolean f1 = true;
        boolean f2 = true;
        boolean punkt = true;
        String filter1 = "";
        String filter2 = "";
        String str1 = "";
        String str2 = "";

        // Ensures exactly one separator between path and file name in the returned entries.
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }

        String[] newliste = allFilesListe;
        // A null list returns null, which isOutputValid and createSubJobs treat as no match.
        if (newliste == null) {
            return null;
        }

        String filter = Filter;
        // An empty filter turns matching off: every non-empty name is returned as a bare base
        // name, without the path prefix.
        if (filter.equals("")) {
            f0 = false;
        } else {
            pk = filter.indexOf('.');
            // A filter without '.' can only match files without '.', because punkt stays false and
            // such files are skipped below.
            if (pk == -1) {
                f2 = false;
                punkt = false;

                filter1 = filter;

                start1 = filter1.indexOf('*');
                if (start1 == 0) {
                    filter1 = filter1.substring(1, filter1.length());
                } else if (start1 > 0) {
                    filter1 = filter1.substring(0, start1);
                }
                lenstr1 = filter1.length();

                filter1 = filter1.toLowerCase();
            } else {
                filter1 = filter.substring(0, pk);
                filter2 = filter.substring(pk + 1, filter.length());
                // For "*.pdf" the name check is disabled and only the extension is compared,
                // exactly, with "pdf".
                if (filter1.equals("*")) {
                    f1 = false;
                } else {
                    start1 = filter1.indexOf('*');
                    if (start1 == 0) {
                        filter1 = filter1.substring(1, filter1.length());
                    } else if (start1 > 0) {
                        filter1 = filter1.substring(0, start1);
                    }
                    lenstr1 = filter1.length();
                    filter1 = filter1.toLowerCase();
                }

                if (filter2.equals("*")) {
                    f2 = false;
                } else {
                    start2 = filter2.indexOf('*');
                    if (start2 == 0) {
                        filter2 = filter2.substring(1, filter2.length());
                    } else if (start2 > 0) {
                        filter2 = filter2.substring(0, start2);
                    }
                    lenstr2 = filter2.length();
                    filter2 = filter2.toLowerCase();
                }
            }
        }

        // Sized for the worst case, then copied into an array of exactly z matches, so the result
        // never has null slots.
        String[] newfiles = new String[newliste.length];
        int z = 0;
        for (int i = 0; i < newliste.length; i++) {
            // Only the text after the last platform separator is compared and returned.
            int index = newliste[i].lastIndexOf(File.separatorChar);
            if (index > -1) {
                newliste[i] = newliste[i].substring(index + 1);
            }
            if (newliste[i] != "") {
                if (!f0) {
                    newfiles[z++] = newliste[i];
                } else {
                    String str = newliste[i].toLowerCase();
                    pk = str.lastIndexOf('.');
                    if (pk == -1) {
                        // punkt records whether the filter had a '.', so files with and without an
                        // extension are kept apart.
                        if (punkt) {
                            continue;
                        }
                        str1 = str;
                    } else {
                        if (!punkt) {
                            continue;
                        }
                        str1 = str.substring(0, pk);
                        str2 = str.substring(pk + 1, str.length());
                    }
                    // With a wildcard, the file's part must also be strictly longer than the fixed
                    // text. Filter "rep*.pdf" against "Report1.PDF" gives "report1" (7 > 3, starts
                    // with "rep") and "pdf" (equal), so path + "Report1.PDF" is returned, while a
                    // file named "rep.pdf" is rejected.
                    if (f1 && (start1 == -1 ? !str1.equals(filter1) : str1.length() <= lenstr1 || (start1 == 0 ? !str1.endsWith(filter1) : !str1.startsWith(filter1)))) {
                        continue;
                    }
                    if (f2 && (start2 == -1 ? !str2.equals(filter2) : str2.length() <= lenstr2 || (start2 == 0 ? !str2.endsWith(filter2) : !str2.startsWith(filter2)))) {
                        continue;
                    }
                    newfiles[z++] = path + newliste[i];
                }
            }
        }
        String[] xfiles = new String[z];
        for (int i = 0; i < z; i++) {
            xfiles[i] = newfiles[i];
        }
        return xfiles;
    }

    public boolean isPulgin() {
        return ispulgin;
    }

    public void setPulgin(boolean aIspulgin) {
        ispulgin = aIspulgin;
    }

    /**
     * Copies the key only when the source has it, so the result never holds null values.
     */
    private void addCredentialProperty(Properties aTarget, Properties aSource, String aKey) {
        String value = aSource.getProperty(aKey);
        if (value != null) {
            aTarget.put(aKey, value);
        }
    }

    /**
     * With EOMS:SYSTEM-ID set, the user and password come from the registry entry for that id, and
     * an unknown id throws. Otherwise they are parsed from this program's parameters. Only the two
     * invoker keys are returned.
     */
    public Properties getEOMSCredentials(final SpoolJob aJob) throws Exception {
        Properties result = new Properties();
        Properties eomsProperties = null;
        if (aJob.getVar("EOMS:SYSTEM-ID") != null) {
            eomsProperties = getSpooler().getEOMSRegistry()
                    .getEOMSSystemByID(aJob.getVar("EOMS:SYSTEM-ID"));
            if (eomsProperties == null) {
                throw new Exception("can't find eoms-system with id["
                        + aJob.getVar("EOMS:SYSTEM-ID")
                        + "] -> can't find valid user and password to restore the session");
            }
        } else {
            eomsProperties = getEOMSProperties(aJob);
        }
        addCredentialProperty(result, eomsProperties, "eoms.invoker.user");
        addCredentialProperty(result, eomsProperties, "eoms.invoker.password");
        return result;
    }

    /**
     * Splits the raw parameters on spaces before resolving job variables token by token, so a
     * resolved value containing spaces stays within its token. Each token is split at its first
     * '='. For example, "a=1 b= =x flag" gives a="1" and b="", while "=x" and "flag" are skipped.
     */
    public Properties getEOMSProperties(final SpoolJob aJob) throws Exception {
        Properties p = new Properties();
        StringBuffer sb = new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(getParameters(), " ");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            if (token.length() > 0) {
                token = aJob.getNoVariableString(token);
                if (token.length() > 0) {
                    int idx = token.indexOf('=');
                    if (idx > 0) {
                        String key = token.substring(0, idx);
                        String value = idx + 1 < token.length() ? token.substring(idx + 1) : "";
                        p.put(key, value);
                        // Values of the user and password keys are written as XXX in the history
                        // message, while the returned properties keep the real values.
                        if ("eoms.invoker.user".equalsIgnoreCase(key)
                                || "eoms.invoker.password".equalsIgnoreCase(key)) {
                            sb.append(key).append("=").append("XXX ");
                        } else {
                            sb.append(key).append("=").append(value).append(" ");
                        }
                    }
                }
            }
        }
        JobHandlerUtil.addJobHistoryMessage(aJob, "eoms call: " + sb.toString());
        return p;
    }
}
