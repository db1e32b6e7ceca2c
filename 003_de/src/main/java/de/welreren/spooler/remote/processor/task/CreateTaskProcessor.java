/*
 * Handles a remote request that adds a task. After the client-settings check it reads the
 * mandatory task and passes it to the task handler's addNewTask, then replies with type createTask
 * and action created.
 */
package de.welreren.spooler.remote.processor.task;

import com.lh.spooler.Spooler;
import com.lh.spooler.Task;
import com.lh.spooler.TaskHandlerDaemon;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * Create task.<br>
 * <br>
 * Requires: task<br>
 * Results: task<br>
 * <br>
 */
public class CreateTaskProcessor extends RemoteSessionMessageProcessor
{
   @Override
   public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
   {
      checkUnlockedClientSettings(aService);
      Task lTask = aMessage.getMandatory("task", Task.class);
      TaskHandlerDaemon lTaskHandler = Spooler.getSpoolerInstance().getTaskHandler();
      // The reply holds the task returned by addNewTask, not the object decoded from the request.
      return new RemoteMessage().withType("createTask").withAction("created").
         with("task", lTaskHandler.addNewTask(lTask));

   }

}
