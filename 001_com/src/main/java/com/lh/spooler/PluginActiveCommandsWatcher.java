package com.lh.spooler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Wird periodisch vom System-Timer des Spoolers aufgerufen und sucht bei allen Plugins nach
 * aktiven Kommandos, die nicht mehr laufen: das Kommando wurde ausgeführt
 * (Plugin.COMMAND_EXECUTED_KEY), es gibt keinen Plugin-Thread mehr dafür, aber es steht noch in
 * der Liste der aktiven Kommandos. Ein solches Kommando blockiert die Warteschlange des Plugins
 * (bei "singular" läuft dann nichts mehr). Erst wenn es nach retriesNumber Prüfungen im Abstand
 * von retryTimeout ms immer noch so hängt, wird es beendet.
 */
public class PluginActiveCommandsWatcher implements Runnable {

    private static final Logger log = Logger.getLogger("spooler.plugin.watcher");

    private final SpoolerInt spooler;
    private int retriesNumber = 3;
    private long retryTimeout = 5000L;

    public PluginActiveCommandsWatcher(SpoolerInt aSpooler) {
        this.spooler = aSpooler;
    }

    public void setRetriesNumber(int aRetriesNumber) {
        this.retriesNumber = aRetriesNumber;
    }

    public void setRetryTimeout(long aRetryTimeout) {
        this.retryTimeout = aRetryTimeout;
    }

    /**
     * Everything is caught so a failing plugin or an interrupt while waiting never escapes run;
     * the remaining plugins are then skipped until the next call.
     */
    public void run() {
        try {
            TaskHandlerDaemon taskHandler = spooler.getTaskHandler();
            if (taskHandler == null) {
                return;
            }
            Vector programs = taskHandler.getPrograms();
            if (programs == null) {
                return;
            }
            List plugins = new ArrayList();
            // The plugins are copied out under the Vector's lock so the waits in checkPlugin do
            // not hold it.
            synchronized (programs) {
                for (Iterator it = programs.iterator(); it.hasNext();) {
                    Object program = it.next();
                    if (program instanceof Plugin) {
                        plugins.add(program);
                    }
                }
            }
            for (Iterator it = plugins.iterator(); it.hasNext();) {
                checkPlugin((Plugin) it.next());
            }
        } catch (Throwable t) {
            log.error("plugin active-commands watcher error", t);
        }
    }

    private void checkPlugin(Plugin aPlugin) throws InterruptedException {
        // The first check covers all active commands; each retry rechecks only the remaining
        // suspects, so a command is terminated only if it qualifies every time.
        List<ProgramExecutionCommand> suspects = getHangingCommands(aPlugin, aPlugin.getActivated());
        // With the defaults this blocks up to 3 × 5000 ms = 15 s per plugin; retriesNumber 0
        // terminates after a single check.
        for (int retry = 0; retry < retriesNumber && !suspects.isEmpty(); retry++) {
            Thread.sleep(retryTimeout);
            suspects = getHangingCommands(aPlugin, suspects);
        }
        for (ProgramExecutionCommand command : suspects) {
            log.warn("plugin [" + aPlugin.getProgramName() + "] command [" + command.getProcessID()
                    + "] is still active without a running plugin thread -> terminate it");
            aPlugin.terminateInForkedThread(command);
        }
    }

    /**
     * Die Kommandos aus aCandidates, die noch aktiv sind, schon ausgeführt wurden und keinen
     * Plugin-Thread mehr haben.
     */
    private List<ProgramExecutionCommand> getHangingCommands(Plugin aPlugin, List<ProgramExecutionCommand> aCandidates) {
        List<ProgramExecutionCommand> active = aPlugin.getActivated();
        List<Plugin.PluginThread> threads = Plugin.getPluginThreads();
        List<ProgramExecutionCommand> result = new ArrayList<ProgramExecutionCommand>();
        for (ProgramExecutionCommand command : aCandidates) {
            if (!active.contains(command)) {
                continue;
            }
            // A missing key or a null value counts as not executed.
            if (!Boolean.TRUE.equals(command.getProperties().get(Plugin.COMMAND_EXECUTED_KEY))) {
                continue;
            }
            boolean running = false;
            for (Plugin.PluginThread thread : threads) {
                // Compared by identity; a finished thread for the command does not count as
                // running.
                if (thread.getCommand() == command && thread.isAlive()) {
                    running = true;
                    break;
                }
            }
            if (!running) {
                result.add(command);
            }
        }
        return result;
    }
}
