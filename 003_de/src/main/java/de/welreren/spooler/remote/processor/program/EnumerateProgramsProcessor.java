/*
 * Answers a remote request with the task handler's programs under the key programs, typed
 * enumeratePrograms with no action; the incoming message body is not read.
 */
package de.welreren.spooler.remote.processor.program;

import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

/**
 * Enumerate Programs.<br>
 * <br>
 * Requires: nothing<br>
 * Results: programs<br>
 * <br>
 */
public class EnumerateProgramsProcessor extends RemoteSessionMessageProcessor
{
   @Override
   public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception
   {
      // Runs before the task handler is touched, so a failing check ends the request with nothing
      // read.
      checkUnlockedClientSettings(aService);
      return new RemoteMessage().withType("enumeratePrograms").
         with("programs", Spooler.getSpoolerInstance().getTaskHandler().getPrograms());
   }

}
