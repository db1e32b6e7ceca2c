/*
 * Answers a remote request with the task handler's input task names and its standard task, typed
 * getInputTasksNames; nothing from the incoming message is read.
 */
package de.welreren.spooler.remote.processor.task;

import com.lh.spooler.Spooler;
import com.lh.spooler.TaskHandlerDaemon;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * Get input names of tasks<br>
 * <br>
 * Requires: nothing<br>
 * Results: taskNames, standardTask<br>
 * <br>
 */
public class GetInputTasksNamesProcessor extends RemoteSessionMessageProcessor
{
   @Override
   public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
   {
      // The client-settings check runs first, so a rejected session reads nothing from the
      // handler.
      checkUnlockedClientSettings(aService);
      TaskHandlerDaemon lTaskHandler = Spooler.getSpoolerInstance().getTaskHandler();
      return new RemoteMessage().withType("getInputTasksNames").
         with("taskNames", lTaskHandler.getInputTaskNames()).
         withOptional("standardTask", lTaskHandler.getStandardTask());
   }

}
