package de.welreren.spooler.job.command;

import de.welreren.spooler.command.AbstractSpoolerCommand;

/**
 * Base class for job related commands
 *
 */
public abstract class AbstractJobCommand extends AbstractSpoolerCommand {
}
