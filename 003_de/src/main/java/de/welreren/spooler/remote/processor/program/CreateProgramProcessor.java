/*
 * Handles a remote request that adds a program. After the client-settings check it reads the
 * mandatory program from the message and hands it to the spooler's task handler. It then replies
 * with type createProgram and action created.
 */
package de.welreren.spooler.remote.processor.program;

import com.lh.spooler.Program;
import com.lh.spooler.Spooler;
import com.lh.spooler.TaskHandlerDaemon;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * Create program.<br>
 * <br>
 * Requires: program<br>
 * Results: program<br>
 * <br>
 */
public class CreateProgramProcessor extends RemoteSessionMessageProcessor
{
   @Override
   public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
   {
      checkUnlockedClientSettings(aService);
      Program program = aMessage.getMandatory("program", Program.class);
      TaskHandlerDaemon lTaskHandler = Spooler.getSpoolerInstance().getTaskHandler();
      // The reply carries the value returned by addProgram, not the program object decoded from
      // the request.
      return new RemoteMessage().withType("createProgram").withAction("created").
         with("program", lTaskHandler.addProgram(program));

   }

}
