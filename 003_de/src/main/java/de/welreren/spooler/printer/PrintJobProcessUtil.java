/*
 * Resolves a spool job to the task and task item it currently sits at, then reads the printer
 * tasks configured to follow that item. getWorkflowPoint does the lookups and returns a
 * WorkflowPoint, and the other two methods read only that point's task item.
 */
package de.welreren.spooler.printer;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.Task;
import com.lh.spooler.TaskItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PrintJobProcessUtil {

  /**
   * Each lookup depends on the one before it. The job's TASKNAME variable selects the task, and
   * its TASKITEMNAME variable selects the item within that task. A missing job, task or item
   * throws an Exception that names what was not found.
   */
  public static WorkflowPoint getWorkflowPoint(SpoolerInt aSpooler, JobLocator aLocator) throws Exception {
    SpoolJob job = aSpooler.getJobHandler().getJob(aLocator);
    if (job == null) {
      throw new Exception("unknown job: " + aLocator);
    }
    Task task = aSpooler.getTaskHandler().getTask(job.getVar("TASKNAME"));
    if (task == null) {
      throw new Exception("unknown task: " + job.getVar("TASKNAME"));
    }

    TaskItem taskItem = task.getTaskItem(job.getVar("TASKITEMNAME"));
    if (taskItem == null) {
      throw new Exception("unknown task-item: " + job.getVar("TASKITEMNAME"));
    }
    return new WorkflowPoint(task, taskItem);
  }

  /**
   * Only the first nextTasks entry is read, as an Object[] whose slot 1, when not null, holds a
   * Vector of Task. A null or empty nextTasks yields an empty list, never null.
   */
  public static List<String> getAllowedPrinterTasks(WorkflowPoint aPoint) throws Exception {
    List<String> list = new ArrayList<>();
    Vector<?> nextTasks = aPoint.taskItem.nextTasks;
    if (nextTasks == null || nextTasks.isEmpty()) {
      return list;
    }
    Object[] nextTaskEntry = (Object[]) nextTasks.elementAt(0);
    if (nextTaskEntry[1] != null) {
      for (Task t : (Vector<Task>) nextTaskEntry[1]) {
        list.add(t.getTaskName());
      }
    }
    return list;
  }

  /**
   * Reads slot 2 of that same first entry as a String. Returns null when nextTasks is null or
   * empty, or when the slot is null.
   */
  public static String getStandartPrinterTask(WorkflowPoint aPoint) throws Exception {
    String result = null;
    Vector<?> nextTasks = aPoint.taskItem.nextTasks;
    if (nextTasks != null && !nextTasks.isEmpty()) {
      Object[] nextTaskEntry = (Object[]) nextTasks.elementAt(0);
      if (nextTaskEntry[2] != null) {
        result = (String) nextTaskEntry[2];
      }
    }
    return result;
  }

  public static class WorkflowPoint {
    public final Task     task;
    public final TaskItem taskItem;

    public WorkflowPoint(Task aTask, TaskItem aTaskitem) {
      if (aTask == null) {
        throw new IllegalArgumentException("task can't be null");
      }
      if (aTaskitem == null) {
        throw new IllegalArgumentException("task-item can't be null");
      }
      this.task = aTask;
      this.taskItem = aTaskitem;
    }
  }
}
