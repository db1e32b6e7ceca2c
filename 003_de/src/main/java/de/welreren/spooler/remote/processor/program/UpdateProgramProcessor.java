/*
 * Handles a remote request that updates the program stored under a given name. It reads the new
 * program and the name, passes both to the task handler, and replies with the name, the updated
 * program and all tasks.
 */
package de.welreren.spooler.remote.processor.program;

import com.lh.spooler.Program;
import com.lh.spooler.Spooler;
import com.lh.spooler.TaskHandlerDaemon;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * Update program.<br>
 * <br>
 * Requires: name, program<br>
 * Results: name, program, tasks<br>
 * <br>
 */
public class UpdateProgramProcessor extends RemoteSessionMessageProcessor
{
   @Override
   public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
   {
      checkUnlockedClientSettings(aService);
      final Program program = aMessage.getMandatory("program", Program.class);
      final String name = aMessage.getStringMandatory("name");
      TaskHandlerDaemon lTaskHandler = Spooler.getSpoolerInstance().getTaskHandler();
      // Because the chain is evaluated left to right, updateProgram runs before getAllTasks, so
      // the task list in the reply is read after the update.
      RemoteMessage lMessage = new RemoteMessage().withType("updateProgram").withAction("updated").
         with("name", name).
         with("program", lTaskHandler.updateProgram(name, program)).
         with("tasks", lTaskHandler.getAllTasks());
      if(!name.equals(program.getProgramName()))
         lMessage.with("tasks", lTaskHandler.getAllTasks());
      return lMessage;

   }

}
