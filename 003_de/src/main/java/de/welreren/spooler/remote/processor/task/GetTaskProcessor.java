/*
 * Looks up a single task by the mandatory name in the request and returns it under the key task.
 * Unlike the other processors, the reply sets no type or action.
 */
package de.welreren.spooler.remote.processor.task;

import com.lh.spooler.Spooler;
import com.lh.spooler.Task;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * Return requested Task.<br>
 * <br>
 * Requires: name<br>
 * Results: task<br>
 * <br>
 */
public class GetTaskProcessor extends RemoteSessionMessageProcessor
{
   @Override
   public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
   {
      checkUnlockedClientSettings(aService);
      String taskName = aMessage.getStringMandatory("name");

      Task lTask = Spooler.getSpoolerInstance().getTaskHandler().getTask(taskName);
      // A missing task becomes a RemoteMessageProcessorException carrying details task.not.found,
      // the taskName and code task-not-found, instead of a reply with a null task.
      if(lTask == null)
         throw new RemoteMessageProcessorException("task with name[" + taskName + "] is not found")
            .withDetails("task.not.found").with("taskName", taskName).withCode("task-not-found");

      return new RemoteMessage().with("task", lTask);

   }

}
