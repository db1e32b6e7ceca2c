/*
 * Answers a remote session request with a new message of type enumerateTasks whose tasks entry
 * holds all tasks from the spooler's task handler, after the client-settings check runs.
 */
package de.welreren.spooler.remote.processor.task;

import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * Enumerate Tasks.<br>
 * <br>
 * Requires: nothing<br>
 * Results: tasks<br>
 * <br>
 */
public class EnumerateTasksProcessor extends RemoteSessionMessageProcessor
{
   @Override
   public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
   {
      // Runs before the lookup, so if this check throws, the exception propagates and no task list
      // is read or returned.
      checkUnlockedClientSettings(aService);
      return new RemoteMessage().withType("enumerateTasks").
         with("tasks", Spooler.getSpoolerInstance().getTaskHandler().getAllTasks());
   }

}
