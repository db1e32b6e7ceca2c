/*
 * Holds one spooler task: its name, an active flag, an ordered Vector of TaskItem objects and a
 * Recognition XML node from which an OperationList is built to test jobs. setElementNode reads
 * this state from XML and getElementNode writes it back in the same child layout (TaskName,
 * Task_activ, Recognition, TaskItem elements). setRecognitionNode keeps recognitionNode and OL in
 * step, so any change of rules should go through it or through setOperationsList. startTask runs
 * the first item on the incoming job and each further item on a clone of that job, created through
 * the spooler's job handler.
 */
package com.lh.spooler;

import com.lh.recognition.OperationList;
import com.lh.spooler.workflow.JobHandlerInt;
import com.lh.spooler.workflow.TaskInt;
import com.lh.spooler.workflow.TaskItemInt;
import com.lh.util.XmlDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/*
 * Klasse Task
 * In dieser werden die Tasks angelegt
 * Erben vom Interface TaskInt
 */
public class Task implements TaskInt
{
	private static Logger log = Logger.getLogger("spooler.task");

	// Zugriff auf die Resourcen
	static ResourceBundleWrapper res = Config.res;

	private String taskName;
	/**
	 * Order matters: startTask runs index 0 on the original job and later indices on clones.
	 */
	private Vector taskItems = new Vector(1,4);
	private boolean activ = true;
	/**
	 * Prefix for generated names when a requested item name is taken, giving "TaskItem1",
	 * "TaskItem2" and so on.
	 */
	private String rootString = "TaskItem";
	private IS_Function isFunction = new IS_Function();
	private RegExp_Function regExpFunction = new RegExp_Function();
	private Node recognitionNode;
	private OperationList OL;
  /**
   * Handed to every OperationList built in setRecognitionNode, so a function must be added here
   * before that list is built.
   */
  private Vector allowedFunctions = new Vector(4,1);
	private SpoolerInt spooler;


	/*****************************************************************************************
	 *             Konstruktoren
	 *****************************************************************************************/

    /**
     * Konstruktoren
     */
  public Task (String TaskName)
    {
        taskName = TaskName;
        try
            {
                jbInit();
            }
        catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Konstruktions-Methode
     */
    private void jbInit() throws Exception
      {
        // The two functions are registered before setRecognitionNode runs, because it builds OL
        // from allowedFunctions; the default rule is an OperationList whose operator is AND.
        Document doc = new XmlDocument();

        // Achtung: bei alen neuimachten function IMMER so anmelden
        allowedFunctions.addElement(isFunction);
        allowedFunctions.addElement(regExpFunction);


        //Recognition root  erzeugen
          Node rNode = doc.createElement("Recognition");
        //OperationList erzeugen
        Node OLNode = doc.createElement("OperationList");
        //Operator erzeugen
        Node OperatorNode = doc.createElement("Operator");
        //darin TextNode erzeugen
        Text Operatordata = doc.createTextNode("AND");

        // Verknuepfungen
        OperatorNode.appendChild(Operatordata);
        OLNode.appendChild(OperatorNode);
        rNode.appendChild(OLNode);

        setRecognitionNode(rNode);
      }


	/*****************************************************************************************
	 *             TaskName
	 *****************************************************************************************/

  /**
   *  Uebergibt den TaskName
   */
  public String getTaskName()
      {
        return taskName;

      }

  /**
   * Setzt neuen TaskName
   */
  public void setTaskName (String newTaskName)
        {
            taskName = newTaskName;
        }


  	/*****************************************************************************************
  	 *             TaskItems
  	 *****************************************************************************************/

  /**
   * Setzt Vector mit TaskItems
   */
  public void setTaskItems (Vector newTaskItems)
      {
          taskItems = newTaskItems;
      }

  /**
   *  Uebergibt Vector mit TaskItems zurüch
   */
  public Vector<TaskItem> getTaskItems()
        {
          // Returns the internal Vector itself, so changes by the caller alter this task's items.
          return taskItems;
        }

	/*****************************************************************************************
	 *             Activ
	 *****************************************************************************************/
  /**
   * Setzt Activ
   */
  public void setActiv (boolean newActiv)
      {
          activ = newActiv;
      }

  /**
   * isActiv
   */
  public boolean isActiv()
      {

          return activ;
      }

	/*****************************************************************************************
	 *             TaskItem
	 *****************************************************************************************/

  /**
   * gibt TaskItem mit Namen zurück
   */
  public TaskItem getTaskItem(String Name)
    {
      // wenn Vector null return null
      if (taskItems == null)
      {
        return null;
      }

      // Lookup is case-insensitive and returns the first match, so "Print" and "PRINT" count as
      // the same item.
      for(int i = 0; i < taskItems.size();i++)
      {
        TaskItem iTaskItem = (TaskItem)taskItems.elementAt(i);
        if(iTaskItem.getTaskItemName().equalsIgnoreCase(Name))
         return iTaskItem;
      }
      // dann gibt es ihn gar nicht
      return null;
    }

  /**
   * fügt TaskItem mit Namen ein
   */
  public String addTaskItem(String TaskItemName)
    {
    	String name;
      // If the name is taken, the first free "TaskItemN" is used instead; e.g. with "A" and
      // "TaskItem1" present, adding "A" checks i=1 (taken), then i=2 (free), and returns
      // "TaskItem2".
      if (getTaskItem(TaskItemName) == null)
      {
        name = TaskItemName;
      }
      else
      {
        // Name anpassen
        int i = 0;
        do
        {
          i++;
        }while (getTaskItem(rootString+i) != null);
        name = rootString+i;
      }

      // neues TaskItem anlegen
      TaskItem t = new TaskItem(name);
      // das TaskItem dann in den Vector taskItems
      taskItems.addElement(t);

      // damit wir den Namen zurückgeben können
      return name;
    }


  /**
   * entfernt TaskItem mit Namen
   */
  public void removeTaskItem(String TaskItemName)
      {
        // An unknown name leaves the list unchanged; only the first case-insensitive match is
        // removed.
        if (taskItems.size() > 0)
        {
          // TaskItem suchen
          TaskItem t = getTaskItem(TaskItemName);
          if (t != null)
          {
            // das TaskItem aus dem Vector taskItems entfernen
            taskItems.removeElement(t);
          }
        }
      }

	 /**
   * benennt ein TaskItem um, bei Namenskonflikt wird ein
   * eindeutiger Name erzeugt
   * und "gibt" ihn zurück
   */
  public String changeTaskItemName(String oldName, String newName)
  {
  	// Stays empty when the list is empty or when the new name differs from the old one only in
  	// letter case; only a real rename returns the name that was set.
  	String name = "";

    //erst einmal setzen
    if (taskItems.size() > 0)
    {
      // wenn unveraendert
      if (oldName.equalsIgnoreCase(newName))
      {
        // A pure case change is written as given and skips the conflict check, since the lookup
        // would find the item itself.
        getTaskItem(oldName).setTaskItemName(newName);
      }
      else
      {
	      // vernuenftiger name muss schon her
	      if (getTaskItem(newName) == null)
	      {
	        name = newName;
	      }
	      else
	      {
	        // Name anpassen
	        int i = 0;
	        // Same collision rule as addTaskItem: the first "TaskItemN" not yet in use replaces a
	        // taken name.
	        do
	        {
	          i++;
	        }while (getTaskItem(rootString+i) != null);
	        name = rootString+i;
        }

        // neuen Namen setzen
        getTaskItem(oldName).setTaskItemName(name);
      }
    }

    // Namen holen
    return name;
  }


  	/*****************************************************************************************
  	 *             ToString
  	 *****************************************************************************************/

  /**
  * Porvidet TaskName
  * danach kann Tasks in Listen angezeigt werden
  */
  public String toString()
      {
          return getTaskName();
      }

  	/*****************************************************************************************
  	 *             ElementNode
  	 *****************************************************************************************/

  	  /**
  * Setzt Task ElementNode und damit die einzelnen listen
  */
  	public void setElementNode(Node newElementNode, Vector Programs, Vector Tasks)
  		{
			try
			{

      // Items are rebuilt from the XML, so earlier entries are dropped first.
      if (taskItems.size() > 0)
      {
        taskItems.removeAllElements();
      }

			for (Node runNode = newElementNode.getFirstChild(); runNode != null;
				   runNode = runNode.getNextSibling())
			{
				if (runNode.getNodeName().equals("TaskName"))
	          {
	            taskName = (runNode.getFirstChild().getNodeValue()).toString().trim();
	          }
		        if (runNode.getNodeName().equals("Task_activ"))
		          {
		          	// Boolean.valueOf yields true only for "true" in any letter case; any other
		          	// text makes the task inactive.
		          	Boolean BoolTask_activ = Boolean.valueOf(runNode.getFirstChild().getNodeValue().toString().trim()) ;
		            activ = BoolTask_activ;
		          }



			  //Recognition ------------------------------------------
			  if (runNode.getNodeName().equals("Recognition"))
			  	{
			    // A deep copy is stored, so later edits to the source document don't reach this
			    // task; setRecognitionNode also rebuilds OL from it.
			    setRecognitionNode(runNode.cloneNode(true));
			  	}



	  	  //TaskItem defintion ---------------------------------
	  		if (runNode.getNodeName().equals("TaskItem"))
	  				{
	  					// Neue taskitem machen fuer jedes "TaskItem" im Element
	  				  TaskItem newTaskItem = new TaskItem("taskitem");
	  				  // Each TaskItem element becomes a new item that reads its own settings from
	  				  // the node, with the program and task lists passed on.
	  				  newTaskItem.setElementNode(runNode,Programs, Tasks);
	  				  // hinzufuegen
	  				  taskItems.addElement(newTaskItem);
	  				}
			}

			}
			catch (Exception ex)
			{
				// On any error parsing stops there; fields and items read up to that point are
				// kept.
				log.error("Fehler beim Einlesen der Task"+taskName,ex);
			}
  		}

    /**
     * Mal gucken ob alles ok ist
     */
    public synchronized boolean recognitionTest( SpoolJob aJob)
        {
          // Synchronized with the other OperationList accessors so a test doesn't run while OL is
          // being replaced.
          return OL.getReturnValue(aJob);
        }


       /**
       erzeugt ein zum Input passendes XML-Element
       */
      public Node getElementNode(Document doc)
          {
              //Jetzt Rooter fuer die Tasks machen
              Node ro = doc.createElement("Task");

            try
              {
              //TaskName
               ro.appendChild(XmlDocument.createNode(doc, "TaskName",taskName));

				       //Task_activ
               ro.appendChild(XmlDocument.createNode(doc, "Task_activ",""+activ));

				       // Recognition in den Baum einhaengen)
				       XmlDocument doc1 = (XmlDocument) doc;
				       // The doc is cast to XmlDocument, so callers must pass one; otherwise the
				       // exception is logged and the node returns without Recognition or items.
				       Node recNode = (Node)recognitionNode.cloneNode(true);
				       Node importNode = doc1.changeNodeOwner(recNode);
				       ro.appendChild(importNode);

              //TaskItems
				        for (int i = 0 ; i < taskItems.size(); i++)
				        {
				          TaskItem iTaskItem = (TaskItem)taskItems.elementAt(i);
				          // Items are written in list order, which setElementNode restores on
				          // reading.
				          ro.appendChild(iTaskItem.getElementNode(doc));
				        }
              }

              //evtl Fehlerbehandlung
              catch (Exception ex)
							{
								log.error("Fehler beim Erstellen des XML-TaskNode"+taskName,ex);
							}

              //zurueckgeben
          return ro;
      }


      // Erstellt aus Recognition-Node eine OperationList
      public void setRecognitionNode (Node newRecognitionNode)
   	  {
        recognitionNode = newRecognitionNode;
		  // Each OperationList child builds a new OL, so with several the last one wins; with
		  // none, OL keeps its previous value.
		  for (Node runNode = recognitionNode.getFirstChild(); runNode != null;
		      runNode = runNode.getNextSibling())
		  {
			    // Operation List
		     if (runNode.getNodeName().equals("OperationList"))
		     {
		      OL = new OperationList(runNode,allowedFunctions );
		     }
		  }


   	  }

       /**
       gibt den Recognition-Node zurueck
       */
      public Node getRecognitionNode()
          {
           return recognitionNode;
      }



  	/*****************************************************************************************
  	 *             Spooler
  	 *****************************************************************************************/


    /**
     *  Setzt den Spooler
     */
  	public void setSpooler(SpoolerInt newSpooler)
  		  {
  			    spooler = newSpooler;
  		  }
  	public SpoolerInt getSpooler()
   			 {
   			    return spooler;
   			 }


	/*****************************************************************************************
	 *             MakeDir
	 *****************************************************************************************/

  	public boolean makeDir(String dir)
   	  {
  		  // Verzeichnis anlegen
        File f = new File(dir);
        // wenn kein Verzeichnis dann anlegen
        if (!f.exists())
        {
          // mkdirs also creates missing parent folders; a path that already exists counts as
          // success.
          if (!f.mkdirs())
          {
            log.error("Verzeichnis \""+f.toString()+"\" konnte nicht angelegt werden");
            return false;
          }
        }
      return true;
   	  }

 	/*****************************************************************************************
	 *             StartTask
	 *****************************************************************************************/
 	/*
 	 * Fuehrt das erste TaskItem mit dem Job aus; fuer jedes weitere
 	 * TaskItem wird ein Clone des Jobs erzeugt, soweit noch keiner
 	 * mit CLONED_BY auf diesen Job verweist.
 	 */
 	public void startTask(SpoolJob aJob)
 		  {
 			    SpoolerInt spooler = getSpooler();
 			    JobHandlerInt jh = spooler.getJobHandler();
 			    JobLocator locator = aJob.getJobLocator();

 			    try
 			        {
 			        	// The assignment is recorded in the job history and TASKNAME set on the
 			        	// job before any item runs.
 			        	String message = res.getString("JobChannel_assign_Task__", new String[] {getTaskName() });
 			        	jh.addJobHistoryMessage(locator, message);
 			        	jh.setJobVariable(locator, "TASKNAME", getTaskName());

 			        	// A read-only view over the same Vector, not a copy.
 			        	List items = Collections.unmodifiableList(taskItems);
 			        	if (items.size()>0)
 			        		{
 				            	String clonedBy = String.valueOf(aJob.getJobID());
 				            	List executeList = new LinkedList();
 				            	executeList.add(new TaskItemExecuteContainer(aJob, (TaskItemInt)items.get(0)));
 				            	// n starts as the number of items that still need a clone, i.e.
 				            	// all items after the first.
 				            	int n = items.size() - executeList.size();

 				            	// Siblings whose CLONED_BY equals this job's ID are clones already
 				            	// made, and each lowers n by one; the job must have a parent job.
 				            	Iterator it = aJob.getParentJob().getChilds().iterator();
 				            	while(it.hasNext())
 				            		if (clonedBy.equals((((SpoolJob)it.next()).getVar("CLONED_BY"))))
 									{
 				            			n--;
 									}

 				            	// The last n items get new clones; e.g. with 3 items and no
 				            	// clones, n=2 takes items 1 and 2, while with one existing clone
 				            	// n=1 clones only item 2.
 				            	while (n>0)
					            	{
					            		Map varMap = new HashMap(10);
					            		varMap.put("TASKNAME", getTaskName());
					            		// The name comes from the item at index
					            		// items.size()-n, the same item the clone runs below.
					            		varMap.put("TASKITEMNAME", ((TaskItem)items.get(items.size()-n)).getTaskItemName());

				                		varMap.put("CLONED_BY", clonedBy);

			            				JobLocator cloneLocator = jh.createJobClone(locator, varMap);
 				                		// The post-decrement makes this use the same index as
 				                		// TASKITEMNAME above and then counts n down, which ends
 				                		// the loop.
 				                		executeList.add(new TaskItemExecuteContainer(jh.getJob(cloneLocator), (TaskItemInt)items.get( items.size()-(n--) )));

					            	} 				            	
				            	
				            	// Every clone is created before any item starts, and then items
				            	// run in list order beginning with the original job.
				            	Iterator it1 = executeList.iterator();
				            	while (it1.hasNext())
				            		((TaskItemExecuteContainer)it1.next()).execute();
 			        		}
 			        	else
 			        		{
 			        			// With no items the job is marked PRINTED directly and shows the
 			        			// task's name.
 			        			jh.addJobHistoryMessage(locator, res.getString("Task_No_TaskItem_defined"));
 				        		jh.setJobVariable(locator, "SHOWNAME", getTaskName());
 				        		jh.setJobState(locator, SpoolJob.PRINTED);
 			        		}

 			        }
 			    catch (Exception e)
 			        {
 			          log.error("can't execute task["+getTaskName()+"]", e);
 			          // A failure while writing the error message is ignored so that it doesn't
 			          // replace the original exception.
 			          try { jh.addJobErrorMessage(locator, "can't execute task["+getTaskName()+"]: " + e.getMessage()); } catch (Exception e2) { }
 			        }

 		  }
 
 	/**
 	 * Pairs a job with the item to run on it, so execution can wait until all clones exist.
 	 */
 	private class TaskItemExecuteContainer {
	    
 		private final SpoolJob job;
 		private final TaskItemInt taskItem;
	    
	    public TaskItemExecuteContainer(SpoolJob aJob, TaskItemInt aTaskItem) {
	    	job = aJob; taskItem = aTaskItem;
	    }
	    
	    public SpoolJob getJob() {return job;}
	    public TaskItemInt getTaskItem() {return taskItem;}
	    
		public void execute() {
			taskItem.startTaskItem(job);
		}	    
 	}
 
 	public void stopTask() {
 	}
 	
 	public synchronized OperationList getOperationsList()
 	{
 	  return OL;
 	}
 	
 	public synchronized void setOperationsList(OperationList aOperationsList)
 	{
 	  // The list is turned into XML under a new Recognition root and passed through
 	  // setRecognitionNode, so recognitionNode and OL stay consistent.
 	  Document doc = new XmlDocument();
 	  Node node = doc.createElement("Recognition");
 	  node.appendChild(aOperationsList.getXMLNode(doc));
 	  setRecognitionNode(node);
 	}

 	public synchronized List<TaskItem> getTaskItemsList() {
 	  // Returns a new ArrayList, so changes to it don't alter the task's own Vector.
 	  List<TaskItem> taskItems = new ArrayList<TaskItem>();
 	  taskItems.addAll(getTaskItems());
 	  return taskItems;
 	}
 	
 	public synchronized void setTaskItemsList(List<TaskItem> aTaskItems) {
 	  // Contents are copied into the existing Vector, so references from getTaskItems see the new
 	  // items.
 	  taskItems.removeAllElements();
 	  taskItems.addAll(aTaskItems);
 	}
}
