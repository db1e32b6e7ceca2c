/*
 * Updates a task from the request, optionally under a previous name given as oldName. It replies
 * with that old name and with the handler's input task names, standard task and full task list.
 */
package de.welreren.spooler.remote.processor.task;

import com.lh.spooler.Spooler;
import com.lh.spooler.Task;
import com.lh.spooler.TaskHandlerDaemon;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * Update task.<br>
 * <br>
 * Requires: task, optional oldName<br>
 * Results: name, taskNames, optional standardTask, tasks<br>
 * <br>
 */
public class UpdateTaskProcessor extends RemoteSessionMessageProcessor
{
   @Override
   public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
   {
      checkUnlockedClientSettings(aService);
      final Task lTask = aMessage.getMandatory("task", Task.class);
      // oldName is optional; when it is absent, null is passed to updateTask and also sent back
      // under name.
      final String lOldName = aMessage.getString("oldName", (String)null);
      TaskHandlerDaemon lTaskHandler = Spooler.getSpoolerInstance().getTaskHandler();
      // The update runs before the reply is built, so the names, standard task and tasks returned
      // are read after it.
      lTaskHandler.updateTask(lTask, lOldName);
      return new RemoteMessage().withType("updateTask").withAction("updated").
         with("name", lOldName).
         with("taskNames", lTaskHandler.getInputTaskNames()).
         withOptional("standardTask", lTaskHandler.getStandardTask()).
         with("tasks", lTaskHandler.getAllTasks());

   }

}
