/*
 * Keeps the spooler's task and program definitions in memory, loads them from an XML file and
 * writes them back, and picks the task that handles each spool job. load passes the file to parse,
 * which builds Program or Plugin objects and Task objects. Every mutator (programs, tasks, input
 * task names, standard task) ends by calling save, which serialises the current state through
 * getTasksDocument in the same element layout that parse reads. selectTask narrows the candidates
 * to the input tasks or to the job's allowed tasks, and getTaskforSpooljob takes the first active
 * one that recognises the job. Printer events queue a printer-data refresh and rewrite printer
 * references in task items.
 */
package com.lh.spooler;

import com.lh.spooler.workflow.TaskInt;
import com.lh.spooler.workflow.TaskItemInt;
import com.lh.util.XmlDocument;

import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterManagerListenerInt;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.CharacterDataImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXParseException;

/**
 * Most state-changing methods synchronize on this instance, so they are serialised against parse,
 * task selection and each other.
 */
public class TaskHandlerDaemon implements PrinterManagerListenerInt {

    /**
     * Fixed key under which printer-data refresh requests are submitted to the spooler's system
     * invocation queue.
     */
    private static String REINIT_PRINTER_DATA_REQUEST_KEY = "reinit_printer_data";
    private static Logger log = Logger.getLogger("spooler.taskhandlerdaemon");

    /**
     * Grows in steps of five; its order follows the Task elements in the file and is kept by
     * updates, which replace entries in place.
     */
    private Vector<Task> tasks = new Vector<>(5, 5);
    private Vector<Program> programs = new Vector<>(5, 5);
    /**
     * Relative by default, so it resolves against the working directory until setConfigdir
     * prefixes it.
     */
    String filename = "tasks.xml";
    Config config;
    SpoolerInt spooler;
    private String configdir;
    /**
     * Created once and reused across reloads; parse overwrites its names and default task rather
     * than replacing the object.
     */
    private final InputTasksHandler inputTasksHandler;

    /**
     * Only wires the spooler and its configuration; nothing is read from disk until load is
     * called.
     */
    public TaskHandlerDaemon(SpoolerInt spooler) {
        this.config = spooler.getConfig();
        this.spooler = spooler;
        this.inputTasksHandler = new InputTasksHandler();

        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {

    }

    /**
     * If the file is missing, save first writes the current state (empty on a first start), so the
     * parse that follows finds a tasks root. The root name is compared ignoring case, so the
     * lowercase "tasks" written by getTasksDocument passes. On a syntax error the position is
     * printed and parse is not called, so the loaded state stays as it was. Any other failure
     * prints a message that depends on whether the file exists.
     */
    public void load() {
        File f = new File(filename);
        if (!f.exists()) {
            save();
        }
        try {
            try {
                Document loaddoc = new XmlDocument(f);
                loaddoc.getDocumentElement().normalize();
                if (!loaddoc.getFirstChild().getNodeName().equalsIgnoreCase("Tasks")) {
                    System.err.println(" Der erste <Tag>  ist nicht \"tasks\"");
                } else {
                    parse(loaddoc);
                }
            } catch (SAXParseException err) {
                System.err.println("Xml-Syntax-Fehler Taskdatei");
                System.err.println("** Parsing error, column " + err.getColumnNumber() + ", line " + err.getLineNumber() + ", uri " + err.getSystemId());
            }
        } catch (Exception e) {
            if (f.exists())
                System.err.println("Die Datei \"" + filename + "\" konnte nicht ge\u00ef\u00bf\u00bdffnet werden");
            else
                System.err.println("Die Datei \"" + filename + "\" wurde nicht gefunden");
            e.printStackTrace();
        }
    }


    // Nun den Baum schreiben
    public void save() {
        XmlDocument savedoc = (XmlDocument) getTasksDocument();
        try {
            savedoc.write(filename);
        } catch (Exception e) {
            System.err.println("Fehler beim Schreiben der Datei \"" + filename + "\".");
        }
    }


    /**
     * Replaces all programs and tasks from the document. Programs come from every program element
     * anywhere in the tree. Tasks are built in two passes over the root's children. The first
     * creates named Task shells. The second configures each shell through setElementNode with the
     * full program and task lists, so a task can refer to a task that appears later in the file.
     */
    private synchronized void parse(Document doc) {
        if (programs == null)
            programs = new Vector<>(5, 5);
        else
            programs.removeAllElements();
        tasks.removeAllElements();
        // Parse the Programs into a Vector

        NodeList programsNL = doc.getElementsByTagName("program");
        for (int i = 0; i < programsNL.getLength(); i++) {
            Program iprogram = null;
            Element iprogramNode = (Element) programsNL.item(i);
            // Compared ignoring case; any other value, including an absent attribute, yields a
            // plain Program.
            String isPluginStr = iprogramNode.getAttribute("isplugin");
            if (isPluginStr != null && isPluginStr.equalsIgnoreCase("true")) {
                iprogram = new Plugin();
            } else {
                iprogram = new Program();
            }
            iprogram.setProgramNode(iprogramNode);
            programs.addElement(iprogram);
        }
        // Parse Taskelemente into Tasks
        Node runNode = doc.getDocumentElement().getFirstChild();
        while (runNode != null) {
            if (runNode.getNodeName().equals("Task")) {
                Task task = new Task("task");
                Element runElement = (Element) runNode;
                // The name comes from the first TaskName descendant's text, trimmed; for example "
                // Invoice " becomes "Invoice".
                Node TaskNameNode = runElement.getElementsByTagName("TaskName").item(0);
                String taskName = TaskNameNode.getFirstChild().getNodeValue().toString().trim();
                task.setTaskName(taskName);
                addTask(task);
            }
            runNode = runNode.getNextSibling();
        }
        // i pairs the nth Task element with the nth shell, because both passes walk the same
        // siblings in the same order.
        int i = 0;
        runNode = doc.getDocumentElement().getFirstChild();
        List<String> inputTaskNames = new ArrayList<>();
        while (runNode != null) {
            if (runNode.getNodeName().equals("Task")) {
                Task task = tasks.get(i++);
                task.setSpooler(spooler);
                task.setElementNode(runNode, programs, tasks);
            }
            // Checked against the full task list from the first pass, so the element's position
            // relative to the Task elements does not matter; an unknown name resets the default to
            // null.
            if (runNode.getNodeName().equals("StandardTask")) {
                Node child = runNode.getFirstChild();
                if (child != null) {
                    CharacterDataImpl swap = (CharacterDataImpl) child;
                    String newStandardTask = swap.getData().trim();
                    inputTasksHandler.setDefaultTaskName(newStandardTask, tasks);
                }
            }
            // Names are only collected here and applied after the loop. Names without a matching
            // task are dropped with a warning, and the remaining names keep their order.
            if (runNode.getNodeName().equals("InputTasks")) {
            	Node thisNode = runNode.getFirstChild();
            	while(thisNode != null) {
            		if (thisNode.getNodeName().equals("InputTask")) {
            			Node child = thisNode.getFirstChild();
            			if(child != null) {
            				String taskName = child.getNodeValue().trim();
            	            inputTaskNames.add(taskName);
            			}
            		}
            		thisNode = thisNode.getNextSibling();
            	}            	
            }
            runNode = runNode.getNextSibling();
        }
        inputTasksHandler.setInputTaskNames(inputTaskNames, tasks);
    }


    /**
     * No duplicate-name check and no save, unlike addNewTask; the first parse pass relies on this
     * to append shells.
     */
    public void addTask(Task newTask) {
        tasks.addElement(newTask);
    }

    public void removeTask(Task t) {
        tasks.removeElement(t);
    }

    public void removeTask(int index) {
        tasks.removeElementAt(index);

    }


    /**
     * Visits every item of every task. Printer events reach it through the invocation queue rather
     * than by a direct call.
     */
    public void reinitPrinterData() {
        Iterator it = tasks.iterator();
        while (it.hasNext()) {
            Task task = (Task) it.next();
            Iterator iit = task.getTaskItems().iterator();
            while (iit.hasNext()) {
                TaskItem taskItem = (TaskItem) iit.next();
                taskItem.reinitPrinterData();
            }
        }
    }


    // Suchen nach einem Task f\u00FCr einen Spooljob
    // die Reihenfolge der Liste gibt die Priorit\u00E4t der Tasks an
    // der Erste gewinnt, sonst wird der Standardtask geliefert
    public synchronized Task getTaskforSpooljob(SpoolJob aSpoolJob, List aAllowedTasks, Task aStandartTask) {
        // Null entries, which getTasks produces for unknown allowed names, and inactive tasks are
        // skipped; the fallback task may itself be null.
        Iterator it = aAllowedTasks.iterator();
        while (it.hasNext()) {
            Task task = (Task) it.next();
            if (task != null) {
                if (task.isActiv()) {
                    if (task.recognitionTest(aSpoolJob)) {
                        return task;
                    }
                }
            }
        }
        return aStandartTask;
    }

    /**
     * Replaces the whole in-memory state but does not save it.
     */
    public void setTasksDocument(Document newTasksDocument) {
        parse(newTasksDocument);
    }

    /**
     * Builds the root, then the programs element, one element per task, StandardTask and
     * InputTasks, in that order. parse looks for Task, StandardTask and InputTasks only among the
     * root's direct children, so they must stay there.
     */
    public Document getTasksDocument() {
        Document doc = new XmlDocument();
        // Root-Element erzeugen
        Node TasksNode = doc.createElement("tasks");

        Node ProgramsNode = doc.createElement("programs");
        if (programs != null) {
            for (int i = 0; i < programs.size(); i++) {
                Program iprogram = programs.elementAt(i);
                ProgramsNode.appendChild(iprogram.getProgramNode(doc));
            }
        }
        //  und als Child anh\u00E4ngen
        doc.appendChild(TasksNode);
        TasksNode.appendChild(ProgramsNode);
        for (int i = 0; i < tasks.size(); i++) {
            Task iTask = tasks.elementAt(i);
            TasksNode.appendChild(iTask.getElementNode(doc));
        }
        Node StandardTaskNode = doc.createElement("StandardTask");
        // With no default task, StandardTask is still written, holding empty text.
        String stTask = "";
        String standardTask = inputTasksHandler.getDefaultTaskName();
        if(standardTask != null) stTask = standardTask;
        
        Node InputTasksNode = doc.createElement("InputTasks");
        for(String name : inputTasksHandler.getNames()) {
        	InputTasksNode.appendChild(XmlDocument.createNode(doc, "InputTask", name));
        }
        Text StandardTaskData = doc.createTextNode(stTask);
        StandardTaskNode.appendChild(StandardTaskData);
        TasksNode.appendChild(StandardTaskNode);
        TasksNode.appendChild(InputTasksNode);
        return doc;
    }

    /**
     * Trims the name and compares ignoring case. A null or blank name, or no match, returns null;
     * with duplicates the first program wins.
     */
    public Program getProgram(String aName) {
        Program result = null;
        if (aName != null
                && programs != null) {
            aName = aName.trim();
            if (aName.length() > 0) {
                Iterator it = programs.iterator();
                while (result == null
                        && it.hasNext()) {
                    Program program = (Program) it.next();
                    if (aName.equalsIgnoreCase(program.getProgramName()))
                        result = program;
                }
            }
        }
        return result;
    }


    /**
     * Compares ignoring case but does not trim; a null name returns null.
     */
    @Nullable
    public Task getTask(@Nullable String aTaskName) {
        Task iTask;
        if (tasks != null
                && aTaskName != null) {
            for (int i = 0; i < tasks.size(); i++) {
                iTask = tasks.elementAt(i);
                if (iTask.getTaskName().equalsIgnoreCase(aTaskName))
                    return iTask;
            }
        }
        return null;
    }

    /**
     * The handler validates the name, so an unknown name clears the default, and that cleared
     * state is then saved.
     */
    public void setStandardTask(String newStandardTask) {
        inputTasksHandler.setDefaultTaskName(newStandardTask, tasks);
        save();
    }

    public String getStandardTask() {
        return inputTasksHandler.getDefaultTaskName();
    }

    public Vector<Task> getTasks() {
        return tasks;
    }

    /**
     * Prefixes only while filename contains no separator, so repeated calls do not stack.
     * configdir is concatenated directly and needs a trailing separator: "/etc/spool/" gives
     * "/etc/spool/tasks.xml".
     */
    public void setConfigdir(String newConfigdir) {
        configdir = newConfigdir;
        if (filename.indexOf(File.separator) == -1) {
            filename = (configdir + filename);
        }
    }

    public String getConfigdir() {
        return configdir;
    }

    /**
     * Throws IllegalStateException if a stored input name no longer matches a task.
     */
    private List<Task> getInputTasks() {
        return inputTasksHandler.getInputTasks(tasks);
    }

    public Vector getPrograms() {
        return programs;
    }

    /**
     * A job is first-level when its parent is an InfoJob. Its INPUTTASK variable picks a task
     * directly, bypassing the active flag and recognitionTest, and throws if no such task exists.
     * Otherwise first-level jobs use the configured input tasks and the handler's default, while
     * nested jobs use their allowed task names and their own default. For example, a nested job
     * allowing ["A","X"] with no task X gets [A, null], and the null entry is skipped.
     */
    @Nullable
    public TaskInt selectTask(@Nonnull SpoolJob job) {
        boolean isFirstLevelSpoolJob = job.getParentJob() instanceof InfoJob;
        if (isFirstLevelSpoolJob) {
            String taskName = job.getVar("INPUTTASK");
            if (taskName != null) {
                Task task = getTask(taskName);
                if (task == null)
                    throw new IllegalStateException("task with name[" + taskName + "] doesn't exists");
                return task;
            }
        }
        List<Task> inputTasks = isFirstLevelSpoolJob ? getInputTasks() : getTasks(job.getAllowedTaskNames());
        String standartTaskName = isFirstLevelSpoolJob ? getStandardTask() : job.getStandartTaskName();
        Task standartTask = getTask(standartTaskName);
        return getTaskforSpooljob(job, inputTasks, standartTask);
    }

    /**
     * Unknown names become null elements, so positions and priority order are kept.
     */
    private List<Task> getTasks(List<String> aTaskNames) {
        return aTaskNames.stream().map(this::getTask).collect(Collectors.toList());
    }

    /**
     * Both names are compared ignoring case. Only the first task whose name matches is searched,
     * and the break ends the search there even if none of its items match, giving null.
     */
    public synchronized TaskItemInt getTaskItem(String aTaskName, String aTaskItemName) {
        TaskItemInt result = null;
        if (aTaskName != null && aTaskItemName != null) {
            Iterator it = tasks.iterator();
            while (it.hasNext() && result == null) {
                Task task = (Task) it.next();
                if (task.getTaskName().equalsIgnoreCase(aTaskName)) {
                    Iterator itt = task.getTaskItems().iterator();
                    while (itt.hasNext() && result == null) {
                        TaskItem anItem = (TaskItem) itt.next();
                        if (anItem.getTaskItemName().equalsIgnoreCase(aTaskItemName))
                            result = anItem;
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Every printer event enqueues a refresh; update and delete also rewrite printer references in
     * task items.
     */
    @Override
    public void printerCreated(PrinterDescriptor aDescriptor) {
        addReinitPrinterDataRequest();
    }

    @Override
    public void printerUpdated(PrinterDescriptor aDescriptor) {
        addReinitPrinterDataRequest();
        onPrinterUpdated(aDescriptor);
    }

    @Override
    public void printerDeleted(PrinterDescriptor aDescriptor) {
        addReinitPrinterDataRequest();
        onPrinterDeleted(aDescriptor);
    }

    @Override
    public void jobAdded(PrinterDescriptor aDescriptor, JobLocator aJobLocator) {

    }

    @Override
    public void jobRemoved(PrinterDescriptor aDescriptor, JobLocator aJobLocator) {

    }

    @Override
    public void jobIndexUpdated(PrinterDescriptor aDescriptor, JobLocator aJobLocator, int aOldIndex, int aNewIndex) {

    }

    /**
     * Submits the refresh to the spooler's system invocation queue under the fixed key instead of
     * calling reinitPrinterData directly.
     */
    private void addReinitPrinterDataRequest() {
        spooler.getSystemInvocationQueue().invoke(REINIT_PRINTER_DATA_REQUEST_KEY, new Runnable() {
            @Override
            public void run() {
                reinitPrinterData();
            }
        });
    }

    /**
     * Matches ignoring case and returns the first hit or null; a null name throws.
     */
    private synchronized Program getProgramByName(String aName) {
        if (aName == null)
            throw new IllegalArgumentException("program name can't be null");
        Optional<Program> optional = programs.stream().filter(p -> p.getProgramName().equalsIgnoreCase(aName)).findFirst();
        return optional.isPresent() ? optional.get() : null;
    }

    /**
     * Names that differ only in case count as duplicates and are rejected; on success the file is
     * saved.
     */
    public synchronized Program addProgram(Program aProgram) {
        if (aProgram == null)
            throw new IllegalArgumentException("program can't be null");
        if (getProgramByName(aProgram.getProgramName()) != null)
            throw new IllegalArgumentException("program with same name[" + aProgram.getProgramName() + "] already exists");
        programs.addElement(aProgram);
        save();
        return aProgram;
    }

    /**
     * Looks up the old entry ignoring case and replaces it at the same index, so order is kept.
     * Task items that refer to the old name are then pointed at the new object before saving.
     */
    public synchronized Program updateProgram(String aProgramName, Program aProgram) {
        if (aProgram == null)
            throw new IllegalArgumentException("program can't be null");
        if (aProgramName == null)
            throw new IllegalArgumentException("program name can't be null");
        Program old = getProgramByName(aProgramName);
        if (old == null)
            throw new IllegalArgumentException("program with name[" + aProgram.getProgramName() + "] doesn't exists");
        programs.set(programs.indexOf(old), aProgram);
        onProgramUpdated(aProgramName, aProgram);
        save();
        return aProgram;
    }

    /**
     * Refuses with IllegalStateException while any task item refers to the program in any of its
     * four program slots; otherwise removes it, clears references and saves.
     */
    public synchronized Program deleteProgram(String aProgramName) {
        Program old = getProgramByName(aProgramName);
        if (old == null)
            throw new IllegalArgumentException("program with name[" + aProgramName + "] doesn't exists");
        if (getTasks().stream().map(t -> t.getTaskItems()).flatMap(Collection::stream).anyMatch(t -> taskItemUsesProgram(t, aProgramName)))
            throw new IllegalStateException("program with name [" + aProgramName + "] is being used in task items");
        programs.remove(old);
        onProgramDeleted(old);
        save();
        return old;
    }

    /**
     * True when the main, pre-processing, post-ok or post-failed program has exactly this name,
     * case included.
     */
    private boolean taskItemUsesProgram(TaskItem aTaskItem, String aProgramName) {
        Program program = aTaskItem.getProgram();
        Program preProgram = aTaskItem.getPreProcessingProgram();
        Program postProgramOk = aTaskItem.getPostProcessingProgramOk();
        Program postProgramFailed = aTaskItem.getPostProcessingProgramFailed();
        return program != null && aProgramName.equals(program.getProgramName())
               || preProgram != null && aProgramName.equals(preProgram.getProgramName())
               || postProgramOk != null && aProgramName.equals(postProgramOk.getProgramName())
               || postProgramFailed != null && aProgramName.equals(postProgramFailed.getProgramName());
    }

    public synchronized List<String> getInputTaskNames() {
        return inputTasksHandler.getNames();
    }

    public synchronized List<Task> getAllTasks() {
        return getTasks();
    }

    public synchronized void setInputTaskNames(List<String> aTaskNames) {
        inputTasksHandler.setInputTaskNames(aTaskNames, tasks);
        save();
    }

    /**
     * Removes the task and sets processing-task references with exactly this name to null. It then
     * drops the task from the input names and the default, and saves.
     */
    public synchronized void deleteTaskByName(String aTaskName) {
        if (aTaskName == null)
            throw new IllegalArgumentException("task name can't be null");
        Task deletedTask = getTask(aTaskName);
        if (deletedTask == null)
            throw new IllegalArgumentException("task with name[" + aTaskName + "] is not found");
        tasks.remove(deletedTask);
        processAllTaskItems(ti -> ti.processAllProcessingTasks(h -> h.processAllProcessingTasksTasks(s -> aTaskName.equals(s) ? null : s)));
        inputTasksHandler.onTaskDelete(deletedTask);
        save();
    }

    /**
     * A null aOldName means the name is unchanged, so the old task is found by the new name. The
     * new task is prepared by setupTask and put at the old one's index. On a rename, references
     * and input names are rewritten ignoring case: renaming "Print" to "PrintA" also turns a
     * reference "print" into "PrintA".
     */
    public synchronized void updateTask(Task aTask, String aOldName) {
        if (aTask == null)
            throw new IllegalArgumentException("task can't be null");
        Task oldTask = getTask(aOldName == null ? aTask.getTaskName() : aOldName);
        if (oldTask == null)
            throw new IllegalArgumentException("task[" + aTask.getTaskName() + "] is not found");
        setupTask(aTask);
        tasks.set(tasks.indexOf(oldTask), aTask);
        String newName = aTask.getTaskName();
        if (aOldName != null) {
            processAllTaskItems(ti -> ti.processAllProcessingTasks(h -> h.processAllProcessingTasksTasks(s -> aOldName.equalsIgnoreCase(s) ? newName : s)));
            inputTasksHandler.onTaskUpdate(aOldName, aTask);
        }
        save();
    }

    /**
     * The duplicate check goes through getTask, so it ignores case. The returned task is found by
     * name after the append, which yields aTask itself.
     */
    public synchronized Task addNewTask(Task aTask) {
        if (aTask == null)
            throw new IllegalArgumentException("task can't be null");
        Task task = getTask(aTask.getTaskName());
        if (task != null)
            throw new IllegalArgumentException("task with name[" + task.getTaskName() + "] already exists");
        setupTask(aTask);
        tasks.addElement(aTask);
        save();
        return getTask(aTask.getTaskName());
    }

    /**
     * Injects the spooler, then corrects the processing tasks' programs in every item, then their
     * types.
     */
    private void setupTask(final Task aTask) {
        aTask.setSpooler(spooler);
        aTask.getTaskItemsList().forEach(TaskItem::correctProcessingTasksPrograms);
        aTask.getTaskItemsList().forEach(TaskItem::correctProcessingTasksType);
    }

    /**
     * Only slots whose program name equals the old name exactly, case included, are replaced with
     * the new program.
     */
    private void onProgramUpdated(final String aOldProgramName, final Program aProgram) {
        processAllTaskItems(ti -> updateTaskItemPrograms(ti, (s, c) -> {
            Program p = s.get();
            c.accept(p != null && p.getProgramName().equals(aOldProgramName) ? aProgram : p);
        }));
    }

    private void onProgramDeleted(final Program aDeletedProgram) {
        final String deletedProgramName = aDeletedProgram.getProgramName();
        processAllTaskItems(ti -> updateTaskItemPrograms(ti, (s, c) -> {
            Program p = s.get();
            c.accept(p != null && p.getProgramName().equals(deletedProgramName) ? null : p);
        }));
    }

    /**
     * The updater gets a getter and a setter for each of the four program slots.
     * correctProcessingTasksPrograms runs right after the main program slot is updated and before
     * the pre- and post-processing slots.
     */
    private void updateTaskItemPrograms(TaskItem aTaskItem, BiConsumer<Supplier<Program>, Consumer<Program>> aUpdater) {
        aUpdater.accept(aTaskItem::getProgram, aTaskItem::setProgram);
        aTaskItem.correctProcessingTasksPrograms();
        aUpdater.accept(aTaskItem::getPreProcessingProgram, aTaskItem::setPreProcessingProgram);
        aUpdater.accept(aTaskItem::getPostProcessingProgramOk, aTaskItem::setPostProcessingProgramOk);
        aUpdater.accept(aTaskItem::getPostProcessingProgramFailed, aTaskItem::setPostProcessingProgramFailed);
    }

    /**
     * Items are matched by printer locator, and their standard printer name is set to the
     * descriptor's current name.
     */
    private void onPrinterUpdated(final PrinterDescriptor aPrinter) {
        processAllTaskItems(ti -> {
            if (needPrinterUpdate(ti, aPrinter))
                ti.setStandartPrinterName(aPrinter.getName());
        });
    }

    private void onPrinterDeleted(final PrinterDescriptor aPrinter) {
        processAllTaskItems(ti -> {
            if (needPrinterUpdate(ti, aPrinter))
                ti.setStandartPrinterName(null);
        });
    }

    /**
     * Items without a printer descriptor never match.
     */
    private boolean needPrinterUpdate(TaskItem aTaskItem, PrinterDescriptor aNewPrinter) {
        PrinterDescriptor printer = aTaskItem.getPrinterDescriptor();
        return printer != null && printer.getPrinterLocator().equals(aNewPrinter.getPrinterLocator());
    }

    /**
     * Applies the processor to every item of every task in list order, then saves once.
     */
    private void processAllTaskItems(Consumer<TaskItem> aTaskItemProcessor) {
        tasks.forEach(t -> t.getTaskItemsList().forEach(aTaskItemProcessor));
        save();
    }

    /**
     * Keeps the ordered input task names and the default task name. New values are validated
     * against the task list with exact, case-sensitive comparison, while renames match old names
     * ignoring case.
     */
    private class InputTasksHandler {

        private List<String> names = new ArrayList<>();
        private String defaultTaskName;

        InputTasksHandler() {
        }
        
        protected List<String> getNames() {
        	return names;
        }

        /**
         * The order of names gives the recognition priority used by getTaskforSpooljob.
         */
        List<Task> getInputTasks(Vector<Task> aTasks) {
            return names.stream().map(n -> findTaskByName(n, aTasks)).collect(Collectors.toList());
        }

        private Task findTaskByName(String aName, List<Task> aTasks) {
            if (aName == null)
                throw new IllegalArgumentException("task name can't be null");
            // Exact, case-sensitive match; a stale name throws instead of yielding null.
            Optional<Task> opt = aTasks.stream().filter(t -> aName.equals(t.getTaskName())).findFirst();
            if (!opt.isPresent())
                throw new IllegalStateException("data inconsistency: there's no task[" + aName + "]");
            return opt.get();
        }

        /**
         * Rebuilds the list from aNames, keeping order and repeated names that match a task. For
         * example, ["A","Z"] with only task A present gives ["A"] and logs a warning for Z.
         */
        void setInputTaskNames(final List<String> aNames, final Vector<Task> aTasks) {
            Set<String> taskNames = aTasks.stream().map(Task::getTaskName).collect(Collectors.toSet());
            names.clear();
            for (String n : aNames) {
                if (taskNames.contains(n)) {
                    names.add(n);
                    continue;
                }
                log.warn("data inconsistency: trying to add input task name [" + n + "], no such task exists, skipping");
            }
        }

        /**
         * Builds a new list rather than editing names in place; the default name is also renamed
         * when it matches ignoring case.
         */
        void onTaskUpdate(String aOldName, Task aTask) {
            String newName = aTask.getTaskName();
            if (aOldName.equalsIgnoreCase(defaultTaskName))
                defaultTaskName = newName;
            List<String> newNames = new ArrayList<>();
            for (String n : names) {
                newNames.add(n.equalsIgnoreCase(aOldName) ? newName : n);
            }
            names = newNames;
        }

        /**
         * Exact, case-sensitive comparison both for the default and for the filtered names.
         */
        void onTaskDelete(Task aTask) {
            String taskName = aTask.getTaskName();
            if (taskName.equals(defaultTaskName))
                defaultTaskName = null;
            names = names.stream().filter(n -> !n.equals(taskName)).collect(Collectors.toList());
        }

        /**
         * A null or unknown name leaves the default null; only an exact, case-sensitive match is
         * stored.
         */
        void setDefaultTaskName(final String aName, final Vector<Task> aTasks) {
            String newName = null;
            if (aName != null) {
                if (aTasks.stream().map(Task::getTaskName).anyMatch(n -> n.equals(aName)))
                    newName = aName;
                else
                    log.warn("data inconsistency: trying to set default input task name [" + aName + "], no such task exists, resetting default input task to null");
            }
            defaultTaskName = newName;
        }

        String getDefaultTaskName() {
            return defaultTaskName;
        }
    }

}
