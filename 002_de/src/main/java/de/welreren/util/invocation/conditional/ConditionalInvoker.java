/*
 * Holds ConditionalRunnables until their condition is true, then passes them to the target
 * service. schedule appends to a pending list. Each processTasks call takes the whole list,
 * invokes ready tasks and reschedules the rest. start creates the logger and setTarget sets the
 * target, so both are needed before processTasks.
 */
package de.welreren.util.invocation.conditional;

import de.welreren.util.invocation.InvocationServiceInt;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class ConditionalInvoker {

	private String name;
	
	private Logger log;

	private boolean stopMe;

	private LinkedList<ConditionalRunnable> tasks;

	private InvocationServiceInt target;

	public synchronized void start() throws Exception {
		
		log = Logger.getLogger(getLoggerName());

		stopMe = false;

		log.info("started");

	}

	public synchronized void stop() {

		stopMe = true;

		log.info("stopped");

	}

	private LinkedList<ConditionalRunnable> getTasks() {
		if (tasks == null) {
			tasks = new LinkedList<ConditionalRunnable>();
		}
		return tasks;
	}
	
	public synchronized void schedule(ConditionalRunnable aTask) {
		if (aTask != null) {
			getTasks().add(aTask);
		}
	}
	
	/**
	 * Setting tasks to null makes schedule, including rescheduling inside processTasks, fill a new
	 * list instead of the one being iterated.
	 */
	private synchronized LinkedList<ConditionalRunnable> popTasks() {
		LinkedList<ConditionalRunnable> tsk = getTasks();
		tasks = null;
		return tsk;
	}
	
	public void processTasks() {
		Iterator<ConditionalRunnable> it = popTasks().iterator();
		// After stop, the rest of the popped list is neither invoked nor rescheduled.
		while (it.hasNext() && !stopMe) {
			ConditionalRunnable task = it.next();
			try {
				if (task.condition()) {
					target.invoke(task);
				} else {
					schedule(task);
				}
			} catch (Exception e) {
				log.error("can't process task", e);
			}
		}
	}

	private String getLoggerName() {
		return (name == null? "conditional-invoker": "conditional-invoker-" + name);
	}

	public void setName(String aName) {
		this.name = aName;
	}

	public void setTarget(InvocationServiceInt aTarget) {
		this.target = aTarget;
	}

}
