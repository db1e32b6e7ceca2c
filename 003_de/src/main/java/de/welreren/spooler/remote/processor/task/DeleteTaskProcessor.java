/*
 * Handles a remote request that deletes a task by name. It then replies with the task list, the
 * input task names and the standard task, all read from the handler afterwards.
 */
package de.welreren.spooler.remote.processor.task;

import com.lh.spooler.Spooler;
import com.lh.spooler.TaskHandlerDaemon;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * Delete task.<br>
 * <br>
 * Requires: name<br>
 * Results: tasks, taskNames, standardTask<br>
 * <br>
 */
public class DeleteTaskProcessor extends RemoteSessionMessageProcessor
{
   @Override
   public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
   {
      checkUnlockedClientSettings(aService);
      final String name = aMessage.getStringMandatory("name");
      TaskHandlerDaemon lTaskHandler = Spooler.getSpoolerInstance().getTaskHandler();
      // The delete happens before the reply is built, so all three values sent back describe the
      // state after removal.
      lTaskHandler.deleteTaskByName(name);

      return new RemoteMessage().withType("deleteTask").withAction("deleted").
         with("tasks", lTaskHandler.getAllTasks()).
         with("taskNames", lTaskHandler.getInputTaskNames()).
         withOptional("standardTask", lTaskHandler.getStandardTask());

   }

}
