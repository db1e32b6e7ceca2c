/*
 * Handles a remote request that deletes a program by name through the spooler's task handler. It
 * replies with the deleted program and the full task list.
 */
package de.welreren.spooler.remote.processor.program;

import com.lh.spooler.Spooler;
import com.lh.spooler.TaskHandlerDaemon;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * Delete program.<br>
 * <br>
 * Requires: name<br>
 * Results: program, tasks<br>
 * <br>
 */
public class DeleteProgramProcessor extends RemoteSessionMessageProcessor
{
   @Override
   public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
   {
      checkUnlockedClientSettings(aService);
      final String name = aMessage.getStringMandatory("name");
      TaskHandlerDaemon lTaskHandler = Spooler.getSpoolerInstance().getTaskHandler();
      // The chain is evaluated left to right, so deleteProgram runs before getAllTasks and the
      // returned task list is read after the deletion.
      return new RemoteMessage().withType("deleteProgram").withAction("deleted").
         with("program", lTaskHandler.deleteProgram(name)).
         with("tasks", lTaskHandler.getAllTasks());

   }

}
