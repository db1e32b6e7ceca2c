/*
 * This command has no fields of its own, so its type alone carries the request.
 */
package de.welreren.spooler.job.command;

public class SetJobTableHeader_CMD extends AbstractJobCommand {

    private static final long serialVersionUID = 0L;

}
