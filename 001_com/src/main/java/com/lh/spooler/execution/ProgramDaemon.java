package com.lh.spooler.execution;

import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactoryUser;

import com.lh.spooler.ProgramDaemonThreadPoolConfig;
import com.lh.spooler.ProgramExecutor;
import com.lh.spooler.ProgramExecutorCallback;

import java.io.File;

/**
 * Manages the execution of external commands.
 */
public class ProgramDaemon implements ProgramExecutor {

    /**
     * Static, so every instance shares the last pool that was built. Building a second
     * ProgramDaemon replaces the pool and starts another RunTask.
     */
    private static Executor pool;
    private static ThreadFactory tf;

    /**
     * Counts the ErrWatch2 threads that are waiting on a process. It is raised and lowered only
     * under SYNC_MONITOR.
     */
    private static int COUNTER = 0;
    private static Object SYNC_MONITOR = new Object();

    /**
     * Increments the main counter
     */
    protected static void incrementCounter() {
        synchronized (SYNC_MONITOR) {
            COUNTER++;
        }
    }

    /**
     * Decrements the main counter
     */
    protected static void decrementCounter() {
        synchronized (SYNC_MONITOR) {
            COUNTER--;
        }
    }

    /**
     * gets the current value of the main counter.
     *
     * @return current counter value
     */
    protected static int getCounter() {
        synchronized (SYNC_MONITOR) {
            return COUNTER;
        }
    }

    /**
     * Creates a new ProgramDaemon for managing the tasks.
     *
     * @param aMode parse mode for the command line
     * @param aShellCommand shell command to use for the shell parse mode
     */
    public ProgramDaemon(String aMode, String aShellCommand) {
        // set the limit of threads to execute
        pool = new PooledExecutor(ProgramDaemonThreadPoolConfig.getMaximumPoolSize());
        ((PooledExecutor)pool).setMinimumPoolSize(ProgramDaemonThreadPoolConfig.getMinimumPoolSize());
        ((PooledExecutor)pool).setKeepAliveTime(ProgramDaemonThreadPoolConfig.getKeepAliveTime());

        // Names each thread after its own hash code so pool threads can be told apart in logs and
        // thread dumps.
        tf = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread t = new Thread(runnable);
                t.setName("ProgramDaemon@" + t.hashCode());
                return t;
            }
        };
        ((ThreadFactoryUser)pool).setThreadFactory(tf);
        ((PooledExecutor)pool).createThreads(ProgramDaemonThreadPoolConfig.getCreateThreadsAmount());

        /*
         * create the thread for executing the tasks with a raised priority
         */
        RunTask rt = new RunTask(aMode, aShellCommand);
        rt.setName("runtask");
        // Gets one priority step above the creating thread so that dispatching pending jobs is not
        // starved by the watcher threads.
        rt.setPriority(rt.getPriority() + 1);
        rt.start();
    }

    /**
     * cancels the job with the given pid.
     */
    @Override
    public void kill(short aPID) {
        CBlock.abort(aPID);
    }

    /**
     * sets the current log filenames; a name is only taken if its parent directory exists.
     *
     * @param aErrorLogFilename "Logfile".
     * @param aProgramLogFilename "Programmlogfile".
     */
    @Override
    public void setLogFilenames(String aErrorLogFilename, String aProgramLogFilename) {
        // Pads short names with underscores to at least 5 characters. The program log rotation
        // cuts off the last 3 characters to build the ".bak" name.
        while (aErrorLogFilename.length() < 5) {
            aErrorLogFilename += "_";
        }
        File f0 = new File(aErrorLogFilename);
        // getParent() is null for a bare file name, so such a name is never accepted.
        if (f0.getParent() != null && new File(f0.getParent()).isDirectory()) {
            CBlock.logFile = f0;
            CBlock.logfile_name = aErrorLogFilename;
        }
        while (aProgramLogFilename.length() < 5) {
            aProgramLogFilename += "_";
        }
        File f1 = new File(aProgramLogFilename);
        if (f1.getParent() != null && new File(f1.getParent()).isDirectory()) {
            CBlock.taskFile = f1;
            CBlock.taskfile_name = aProgramLogFilename;
        }
    }

    /**
     * counter for the processes currently being watched.
     *
     * @return watched processes.
     */
    @Override
    public int getProcessCounter() {
        return getCounter();
    }

    /**
     * getNewFiles returns a list of filenames which have been added or modified.
     */
    @Override
    public String[] getNewFiles(short aPID) {
        return (CBlock.getfiles(aPID, false));
    }

    /**
     * getTaskCounter gets the message count of the task.
     *
     * @param aPID job id.
     * @param aError count error messages.
     *
     * @return Zeilen.
     */
    @Override
    public int getTaskCounter(short aPID, boolean aError) {
        // For watch-2 tasks the error file is checked again first, so the count includes
        // error-file hits found since the last check.
        if (CBlock.e2counter > 0 && CBlock.gete2(aPID)) {
            CBlock.errwatch2(aPID);
        }
        return (CBlock.gettaskmcounter(aPID, aError));
    }

    /**
     * getMessages gets the messages of the task.
     *
     * @param aPID job id.
     * @param aError return error messages.
     *
     * @return Messages.
     */
    @Override
    public String getMessages(short aPID, boolean aError) {
        // Same error-file refresh as getTaskCounter, so the messages returned include new
        // error-file hits.
        if (CBlock.e2counter > 0 && CBlock.gete2(aPID)) {
            CBlock.errwatch2(aPID);
        }
        return (CBlock.getmes(aPID, aError));
    }

    /**
     * getRSP gives a list of the rsp files of the task.
     *
     * @param aPID job id.
     *
     * @return files.
     */
    @Override
    public String[] getRSP(short aPID) {
        return (CBlock.getfiles(aPID, true));
    }

    /**
     * execute a Runable via threading.
     *
     * @param aRunnable thread to execute.
     * @param aCaller Caller Name.
     */
    @Override
    public void execute(Runnable aRunnable, String aCaller) {
        executeRunnable(aRunnable, aCaller);
    }

    /**
     * execute external commands.
     *
     * @param aName command to execute.
     *
     * @param aWatch = 0 : do nothing; = 1 : check Exitcode; = 2 : check file for a Errorcondition.
     *
     * @param aSingle true : Only 1 Process of this name is allowed.
     *
     * @param aErrorFile filename of the logfile.
     *
     * @param aEcondition Errorcondition.
     *
     * @param aPname program name without parameters.
     *
     * @param aWorkDir working directory.
     *
     * @param aTaskDir directory of the task.
     *
     * @param aFilefilter file filter.
     *
     * @param aIn which class to call onto execution end.
     *
     * @param aLogfile Fileprotocol for filelogging
     *
     * @return pid
     */
    @Override
    public short execute(String aName,
                         byte aWatch,
                         boolean aSingle,
                         String aErrorFile,
                         String aEcondition,
                         String aPname,
                         String aWorkDir,
                         String aTaskDir,
                         String aFilefilter,
                         ProgramExecutorCallback aIn,
                         String aLogfile) {
        return (start(aName, aWatch, aSingle, aErrorFile, aEcondition, aPname, aWorkDir, aTaskDir, aFilefilter, aIn, aLogfile));
    }

    /**
     * Start a program by adding it into the waiting queue.
     *
     * @param name "Programname and -parameters".
     *
     * @param watch = 0 : do nothing; = 1 : check Exitcode; = 2 : check file for a Errorcondition.
     *
     * @param single true : Only 1 process of this name is allowed.
     *
     * @param errfile filename of the protocol-File.
     *
     * @param econdition Errorcondition.
     *
     * @param pname Verzeichnis und Programmname ohne Parameter.
     *
     * @param task_dir Directory from the starting task.
     *
     * @param filefilter Addicionally Filenames.
     *
     * @param in Supervisor to ready msg.
     *
     * @param logfile Protocolfile for filelogging
     *
     * @return JobID
     */
    private static synchronized short start(String name,
                                            byte watch,
                                            boolean single,
                                            String errfile,
                                            String econdition,
                                            String pname,
                                            String work_dir,
                                            String task_dir,
                                            String filefilter,
                                            ProgramExecutorCallback in,
                                            String logfile) {

        // The TCB constructor takes the next task number, so start is synchronized to keep numbers
        // unique and queue order stable.
        TCB t = new TCB(name, watch, single, errfile, econdition, pname, work_dir, task_dir, filefilter, in, logfile);
        CBlock.jobs_pending.add(t);
        // The number is returned at once, while the job only waits in jobs_pending. RunTask starts
        // it later.
        return (t.number);
    }

    // ========= internal call ===================================
    /**
     * execute Runable into the Threadpool.
     *
     * @param run The Runable.
     *
     * @param caller Caller Name.
     */
    protected static void executeRunnable(Runnable run, String caller) {
        try {
            // A Throwable from the pool is logged, not thrown. The caller gets no sign that the
            // runnable did not run.
            pool.execute(run);
        } catch (Throwable t) {
            CBlock.logfile_writer("ProgramDaemon ThreadExecution failed! Runnable: " + caller + "\r\n" + CBlock.handle_exception(t));
        }
    }
}
