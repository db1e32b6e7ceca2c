/*
 * Describes how external programs and Runnables are run. The long execute overload takes the path,
 * mode, working directory, arguments, extra environment, stdin and stdout file names, a
 * termination signal and a ProgramExecutorCallback, and returns a short. kill and the per-process
 * queries take a short id.
 */
package com.lh.spooler;

public abstract interface ProgramExecutor
{
    public abstract void setLogFilenames(String aStdOutFilename, String aStdErrErrorMessageFilename);
    public abstract int getProcessCounter();
    public abstract String[] getNewFiles( short aId );
    public abstract void kill( short aId );
    public abstract int getTaskCounter(short aId, boolean aRecursive );
    public abstract String getMessages(short aId, boolean recursive);
    public abstract String[] getRSP(short aId);
    public abstract void execute( Runnable process, String prg_name );
    public abstract short execute( String path, byte mode, boolean redirect_err, String work_dir, String cmd_arg, String add_env, String stdin_filename, String stdout_filename, String termination_signal, ProgramExecutorCallback update_job, String return_files);
}
