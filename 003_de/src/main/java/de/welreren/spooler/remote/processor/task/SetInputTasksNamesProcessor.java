/*
 * Replaces the task handler's input task names and standard task with values from the request and
 * saves the handler. It then echoes back the values the handler now holds.
 */
package de.welreren.spooler.remote.processor.task;

import com.lh.spooler.Spooler;
import com.lh.spooler.TaskHandlerDaemon;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import java.util.List;

/**
 * Set input names of tasks and optional standard task<br>
 * <br>
 * Requires: tasks, optional standardTask<br>
 * Results: taskNames, optional standardTask<br>
 * <br>
 */
public class SetInputTasksNamesProcessor extends RemoteSessionMessageProcessor
{
   @Override
   public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
   {
      checkUnlockedClientSettings(aService);
      List<String> lTaskNames = aMessage.getMandatory("tasks", List.class);
      TaskHandlerDaemon lTaskHandler = Spooler.getSpoolerInstance().getTaskHandler();
      lTaskHandler.setInputTaskNames(lTaskNames);
      // When the request has no standardTask, null is passed to setStandardTask.
      lTaskHandler.setStandardTask(aMessage.getString("standardTask", (String)null));
      // Saving comes after both setters, so one save covers the names and the standard task.
      lTaskHandler.save();
      RemoteMessage lMessage = new RemoteMessage().withType("setInputTasksNames").
         with("taskNames", lTaskHandler.getInputTaskNames());
      // The reply is read back from the handler rather than from the request, and standardTask is
      // left out entirely when the handler holds none.
      String standardTask = lTaskHandler.getStandardTask();
      if(standardTask == null)
      {
         return lMessage;
      }
      else
      {
         return lMessage.with("standardTask", lTaskHandler.getStandardTask());
      }
   }

}
