/*
 * Executes a program command for a spool job, and kills a spool job.
 */
package de.welreren.spooler.eoms;

import com.lh.spooler.Program;
import com.lh.spooler.ProgramExecutionCommand;
import com.lh.spooler.SpoolJob;

public interface EOMSProgramService {

    void execute(Program aProgram, ProgramExecutionCommand aCmd, SpoolJob aJob);

    void kill(SpoolJob aJob);

}
