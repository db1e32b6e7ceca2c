/*
 * Runs one configured step of a spool job's workflow. When started, it copies its own variable
 * table into the job and then either runs a chain of programs or hands the job to a printer queue.
 * Its settings are read from and written back to an XML element, and program and next-task
 * references are resolved by name against vectors the caller passes in. The follow-up tasks are
 * kept as a Vector of three-element Object arrays: return-file name, Vector of Task objects, and
 * default task name. The same data is also exposed as a name-based list of ProcessingTasksHolder
 * objects, which the correction methods rebuild. The printer is chosen from job variables, from a
 * dynamic name with optional SAP host-printer handling that can create or update printers, or from
 * a standard printer that is cached by name.
 */
package com.lh.spooler;

import com.lh.spooler.workflow.JobHandlerUtil;
import com.lh.spooler.workflow.TaskItemInt;
import com.lh.util.StringUtil;
import com.lh.util.XmlDocument;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.lpr.LPRPrinterDriverDescriptor;
import de.welreren.spooler.printer.management.ManagementPrinterDriverDescriptor;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class TaskItem implements TaskItemInt {
	private static Logger log = Logger.getLogger("spooler.task-item");
	/**
	 * Name of the single return-file entry that a printer-type item uses in place of a program
	 * output; getElementNode writes it and correctProcessingTasksType enforces it.
	 */
	private static final String PRINTER_RETURN_FILENAME = "PRINTER-INPUT";
	/**
	 * Element names for the pre- and post-processing program references; setElementNode matches
	 * them ignoring case, and getElementNode writes them exactly as spelled here.
	 */
	private static final String PREPROCESSING_PROGRAM_NODE = "PreProcessingProgram";
	private static final String POSTPROCESSING_PROGRAM_OK_NODE = "PostProcessingProgramOk";
	private static final String POSTPROCESSING_PROGRAM_FAILED_NODE = "PostProcessingProgramFailed";
	static ResourceBundleWrapper res = Config.res;
	
	/**
	 * Values of give_On_Typ; startTaskItem runs programs only for TYP_PROGRAM and sends the job to
	 * a printer for any other value.
	 */
	public static final int TYP_PROGRAM = 0;
	public static final int TYP_PRINTER = 1;
	
	private String taskItemName = "";
	private String comment = "";
	private Program program;
	/**
	 * Each entry is an Object[3] of {return-file name String, Vector of Task, default task name
	 * String or null}; setElementNode, setNextProcessingTasks and ExecutionContainer all depend on
	 * this shape, and the field is public and replaced wholesale rather than edited by those
	 * methods.
	 */
	public Vector nextTasks = new Vector (3,3);
	private int give_On_Typ;
	private boolean dynamicPrinter_on; // wird zur dynamischen Printerzuweisung genutzt
	private String dynamicPrinterName = "@JobPrinter"; // Der Name des Druckers dem dieser Task zugewiesen wird (default: @JobPrinter)
	static int count =0;
	private boolean sapImport;
        
	/**
	 * Rows of {name, value}; the empty default makes every loop over the table do nothing, and
	 * rows for unnamed variables stay {null, null} after setElementNode.
	 */
	private Object[][] vartab = new Object[][]{ };
	private String  file = "";
	private String  row = "";
	private boolean accountActiv = false;
	private String  header;
	private Program preProcessingProgram;
	private Program postProcessingProgramOk;
	private Program postProcessingProgramFailed;
	/**
	 * The name is the persisted setting; standardPrinter caches its lookup and is refreshed only
	 * by getStandartPrinterDescriptor (while empty) and reinitPrinterData.
	 */
	private String  standartPrinterName = ""; 
	private PrinterDescriptor standardPrinter;
    
	public TaskItem(String aTaskItemName) {
		taskItemName = aTaskItemName;
		// Any exception from jbInit is only printed, so the object is always constructed with the
		// given name.
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
    
	}
  
	void setTaskItemName(String newTaskItemName) 
	{ taskItemName = newTaskItemName; }

	public String getTaskItemName() 
	{ return taskItemName; }
	
	public Program getProgram() { return program; }

	public Program getPostProcessingProgramFailed() {
		return postProcessingProgramFailed;
	}

	public void setPostProcessingProgramFailed(
			Program postProcessingProgramFailed) {
		this.postProcessingProgramFailed = postProcessingProgramFailed;
	}

	public Program getPostProcessingProgramOk() {
		return postProcessingProgramOk;
	}

	public void setPostProcessingProgramOk(Program postProcessingProgramOk) {
		this.postProcessingProgramOk = postProcessingProgramOk;
	}

	public Program getPreProcessingProgram() {
		return preProcessingProgram;
	}

	public void setPreProcessingProgram(Program preProcessingProgram) {
		this.preProcessingProgram = preProcessingProgram;
	}

	public void setComment(String newComment) 
	{ comment = newComment; }

	public String getComment() 
	{ return comment; }

	public void setProgram(Program newProgram) 
	{ program = newProgram; }
	
	@Override
	public String  toString() 
	{ return taskItemName; }
			

	/**
	 * Keeps in place only the entries whose return-file name equals, case-sensitively, the first
	 * element of one of the program's return files, then stores the vector; with no program it
	 * returns before nextTasks is assigned.
	 */
	private void setNextTasks(Vector newNextTasks) 
	{
		if (program==null) return;

		Vector returnfiles = program.getReturnFiles();
		for(int i=0; i<newNextTasks.size(); i++)
		{
			Object[] nTask = (Object[]) newNextTasks.get(i);
			boolean found = false;
			for(int j=0;j< returnfiles.size();j++)
			{
				Object[] rFile = (Object[]) returnfiles.get(j);
                      
				if(rFile[0].equals(nTask[0]))
				{
					found = true;
				}
			}
			if(found==false)
			{
				// The i-- undoes the index shift caused by remove: with return files {A, B} and
				// next tasks {A, C, B}, C is removed at i=1, i drops to 0, then the loop checks B
				// at its new index 1.
				newNextTasks.remove(i--);
			}
		}
		nextTasks = newNextTasks; 
	}

	public Vector getNextTasks() 
	{ return nextTasks; }

	/**
	 * Builds the variable/name/value shape that parseVariable reads back.
	 */
	private Node makeVariableNode(Document doc, String name, String value) {
		Node variableNode = doc.createElement("variable");
		Node variableNameNode = doc.createElement("name");
		variableNode.appendChild(variableNameNode);
		Node variableValueNode = doc.createElement("value");
		variableNode.appendChild(variableValueNode);
		
		Text variableNameData = doc.createTextNode(name);
		variableNameNode.appendChild(variableNameData);
		Text variableValueData = doc.createTextNode(value);
		variableValueNode.appendChild(variableValueData);
		
		return variableNode;
	}
	

	/**
	 * Walks only the direct children of the element and sets one field per recognised child name,
	 * ignoring unknown names, so children may appear in any order. Program and task references are
	 * resolved against the passed vectors, which must already be loaded. An exception, for example
	 * from an empty TaskItemName or a non-numeric Give_On_Typ, is logged and stops reading the
	 * remaining children while the fields set so far are kept.
	 */
	void setElementNode(Node newElementNode, Vector programs, Vector Tasks) 
	{
		// Reset first so that ReturnFile children from this element are not appended to an earlier
		// item's list.
		nextTasks = new Vector (3,3);
        
		 try
		{
			for (Node runNode = newElementNode.getFirstChild();
				runNode != null;runNode = runNode.getNextSibling()) 
			{
				if(runNode.getNodeName().equals("TaskItemName"))
				{
					taskItemName = runNode.getFirstChild().getNodeValue().trim();
				}
				if(runNode.getNodeName().equals("Give_On_Typ"))
				{
					give_On_Typ = Integer.parseInt(runNode.getFirstChild().getNodeValue().trim());
				}	
				if(runNode.getNodeName().equals("DynamicPrinterON"))
				{
					// Boolean.valueOf yields true only for "true" in any case; any other text
					// gives false.
					dynamicPrinter_on = Boolean.valueOf((runNode.getFirstChild().getNodeValue().trim())).booleanValue();
				}
				if (runNode.getNodeName().equals("SapImport"))
				{
					this.sapImport = (Boolean.valueOf(runNode.getFirstChild().getNodeValue().trim())).booleanValue();
				}
				if (runNode.getNodeName().equals("VarTable")) 
				{
					Element VarTableElement = (Element) runNode; 
					// getElementsByTagName searches all descendants, and the table gets one row
					// per variable found; a row whose parseVariable result is null stays {null,
					// null}.
					NodeList NL = VarTableElement.getElementsByTagName("variable");
					vartab = new Object[NL.getLength()][2];
					for (int i=0; i<NL.getLength(); i++ ) 
					{
						Object[] row= parseVariable(NL.item(i));
						if (row != null)
						vartab[i]=row;
					}
				}
				if(runNode.getNodeName().equals("DynamicPrinterName"))
				{
					// An empty element has no text child, so these fields fall back to "" instead
					// of failing.
					if (runNode.getFirstChild() != null) {
						dynamicPrinterName = runNode.getFirstChild().getNodeValue().trim();
					
					} else {
						dynamicPrinterName = "";
					}
				}
				if(runNode.getNodeName().equals("StandardPrinter"))
				{	
					if (runNode.getFirstChild() != null) {
						standartPrinterName = runNode.getFirstChild().getNodeValue().trim();
					
					} else {
						standartPrinterName = "";
					}
				}
				if(runNode.getNodeName().equals("Comment"))
				{	
					if (runNode.getFirstChild() != null) {
						comment = runNode.getFirstChild().getNodeValue().trim();
					
					} else {
						comment = "";
					}
				}
				if(runNode.getNodeName().equals("AccountingActiv")) 
				{
					accountActiv =  Boolean.valueOf(runNode.getFirstChild().getNodeValue().toString().trim()).booleanValue();
				}
				if (runNode.getNodeName().equals("File")) 
				{	
					if (runNode.getFirstChild() != null) {
						file = runNode.getFirstChild().getNodeValue().trim();
					
					} else {
						file = "";
					}
				}
				if (runNode.getNodeName().equals("Row")) 
				{ 
					if (runNode.getFirstChild() != null) {
						row = runNode.getFirstChild().getNodeValue().trim();
					
					} else {
						row = "";
					}				
				}
				if(runNode.getNodeName().equals("Header")) 
				{	
					if (runNode.getFirstChild() != null) {
						header = runNode.getFirstChild().getNodeValue().trim();
					
					} else {
						header = "";
					}	
				}
				if((runNode.getNodeName().equals("TaskItemProgram")) 
				&& (programs != null))
				{
					// The first program whose toString matches the text ignoring case wins; with
					// no match the previous program is kept, and with a null programs vector the
					// element is ignored.
					for(int i=0; i<programs.size(); i++)
					{
						if ( programs.elementAt(i).toString().equalsIgnoreCase( (runNode.getFirstChild().getNodeValue().trim()) )) 
						{
							program = (Program) programs.elementAt(i);
							break;
						}
					}
				}
				if( (runNode.getNodeName().equals("ReturnFile")))
				{
					// Entries are appended in document order and filtered against the program's
					// return files at the end.
					nextTasks.add(parseReturnFile(runNode, Tasks));
				}   
				// Unlike the other element names, these three are compared ignoring case.
				if( programs != null && runNode.getNodeName().equalsIgnoreCase(TaskItem.PREPROCESSING_PROGRAM_NODE)) {
					for(int i=0; i< programs.size(); i++) {
						if(programs.elementAt(i).toString()
								.equalsIgnoreCase(runNode.getFirstChild().getNodeValue().trim())) {
							preProcessingProgram = (Program) programs.elementAt(i);
							break;
						}
					}
				}
				if( programs != null && runNode.getNodeName().equalsIgnoreCase(TaskItem.POSTPROCESSING_PROGRAM_OK_NODE)) {
					for(int i=0; i< programs.size(); i++) {
						if(programs.elementAt(i).toString()
								.equalsIgnoreCase(runNode.getFirstChild().getNodeValue().trim())) {
							postProcessingProgramOk = (Program) programs.elementAt(i);
							break;
						}
					}
				}
				if( programs != null && runNode.getNodeName().equalsIgnoreCase(TaskItem.POSTPROCESSING_PROGRAM_FAILED_NODE)) {
					for(int i=0; i< programs.size(); i++) {
						if(programs.elementAt(i).toString()
								.equalsIgnoreCase(runNode.getFirstChild().getNodeValue().trim())) {
							postProcessingProgramFailed = (Program) programs.elementAt(i);
							break;
						}
					}
				}
			}  /* for */
            
			// Reached only if every child was read without an exception; otherwise nextTasks stays
			// unfiltered.
			setNextTasks(nextTasks);
             
		}
		catch (Exception ex) 
		{
			// nextTasks konnte dann nicht gesetzt werden.
			log.error("Fehler beim Einlesen des TaskItems " + taskItemName, ex);
		}
	}
	
	public String getStandartPrinterName() {
		return standartPrinterName;
	}
	
	/**
	 * After storing the name, the descriptor is looked up again; a name the printer manager does
	 * not know is cleared to null by reinitPrinterData.
	 */
	public synchronized void setStandartPrinterName(String aPrinterName) {
		this.standartPrinterName = aPrinterName; 
		this.reinitPrinterData();
	}
	

	/**
	 * Writes the same elements that setElementNode reads. Any exception is logged and the partly
	 * built TaskItem node is still returned, without the elements that would have followed.
	 */
	Node getElementNode(Document doc) 
	{ 
		Node taskItemNode = doc.createElement("TaskItem");
		try {
			Node VarTableNode = doc.createElement("VarTable");
			
			taskItemNode.appendChild(XmlDocument.createNode(doc, "TaskItemName", taskItemName));
			taskItemNode.appendChild(XmlDocument.createNode(doc, "Comment", comment));
			taskItemNode.appendChild(XmlDocument.createNode(doc, "Give_On_Typ", ""+give_On_Typ));
			taskItemNode.appendChild(XmlDocument.createNode(doc, "DynamicPrinterON", ""+dynamicPrinter_on));
			taskItemNode.appendChild(XmlDocument.createNode(doc, "SapImport", ""+sapImport));
			taskItemNode.appendChild(XmlDocument.createNode(doc, "DynamicPrinterName", ""+dynamicPrinterName));
			taskItemNode.appendChild(XmlDocument.createNode(doc, "StandardPrinter", ""+getStandartPrinterName()));
			taskItemNode.appendChild(XmlDocument.createNode(doc, "AccountingActiv", "" + accountActiv));
			taskItemNode.appendChild(XmlDocument.createNode(doc, "File", file));
			taskItemNode.appendChild(XmlDocument.createNode(doc, "Row", row));
			taskItemNode.appendChild(XmlDocument.createNode(doc, "Header", header));
			 
			 for(int j=0; j<vartab.length;j++) 
			 {
				 // Rows without a name are skipped, and a null value is written as an empty
				 // string.
				 if(vartab[j][0]!=null) 
				 {
					 String varname = vartab[j][0].toString();
					 String varvalue;
					 if (vartab[j][1]!=null)
						 varvalue = vartab[j][1].toString();
					 else
						 varvalue = "";
							
					 VarTableNode.appendChild(
						   makeVariableNode(doc, varname, varvalue));
					   
					 }
			   }
					  
			taskItemNode.appendChild(VarTableNode);
			if(program!=null)
			{
				taskItemNode.appendChild(XmlDocument.createNode(doc, "TaskItemProgram", program.getProgramName()));
		
				// Return files are paired with nextTasks by index, so the order of nextTasks must
				// follow the program's return files; a return file beyond the end of nextTasks is
				// written with its name only.
				if ((nextTasks != null) && (program.getReturnFiles()!= null))
				{
					for(int i=0; i<program.getReturnFiles().size(); i++) 
					{
						Node ReturnFileNode = doc.createElement("ReturnFile");
						taskItemNode.appendChild(ReturnFileNode);	   	   	   	
						Object[] progRetarr = program.getReturnFiles().elementAt(i);
						ReturnFileNode.appendChild(XmlDocument.createNode(doc, "ReturnFileName",
									   progRetarr[0].toString()));
			      	   			      	 
						// Jetzt den Taskname dazu.
						if(i<nextTasks.size())
						{
							// Können zunächst uninitialisiert sein.
							Object[] arr = (Object[]) nextTasks.elementAt(i);
							if(progRetarr[0].toString().equals(arr[0].toString()))
							{
								// Tasks are written through toString, which parseReturnFile
								// matches back ignoring case.
								Vector TaskVector = (Vector)arr[1];
					
								for(int j=0;j < TaskVector.size(); j++) 
								{
									ReturnFileNode.appendChild(XmlDocument.createNode(doc, "NextTask", 
										   (TaskVector.elementAt(j)).toString()));
								}
								if(arr[2]!=null)
								{
									ReturnFileNode.appendChild(XmlDocument.createNode(doc, "StandardTask",
										  (arr[2]).toString()));
								}

							} else {
								// The exception is caught at the end of this method, so the
								// remaining return files and the pre/post program elements are not
								// written.
								throw new Exception ( "ReturnFileNames do not matching "+progRetarr[0]+"!="+arr[0]);
							}	
						}
					}
				}
			} else {
				// A printer item writes one PRINTER-INPUT entry from nextTasks element 0; with an
				// empty nextTasks elementAt(0) throws, the catch logs it, and the pre/post program
				// elements are not written.
				if (this.give_On_Typ == TaskItem.TYP_PRINTER) {
					if(nextTasks!=null)
					{
						Node ReturnFileNode = doc.createElement("ReturnFile");
						taskItemNode.appendChild(ReturnFileNode);
				
						ReturnFileNode.appendChild(XmlDocument.createNode(doc, "ReturnFileName",
								TaskItem.PRINTER_RETURN_FILENAME));

						Object[] arr = (Object[]) nextTasks.elementAt(0);
					
						{
							Vector TaskVector = (Vector)arr[1];
						
							for(int j=0;j < TaskVector.size(); j++) 
							{
								ReturnFileNode.appendChild(XmlDocument.createNode(doc, "NextTask", 
									   (TaskVector.elementAt(j)).toString()));
							}
					
							if(arr[2]!=null) 
							{
								ReturnFileNode.appendChild(XmlDocument.createNode(doc, "StandardTask",
									  (arr[2]).toString()));
							}
						}
					}
				}
			}
			
			// Each of these elements is written only when its program is set, so reading the XML
			// back leaves a missing one unchanged.
			if(preProcessingProgram!=null)
			{
				taskItemNode.appendChild(XmlDocument.createNode(doc, TaskItem.PREPROCESSING_PROGRAM_NODE, preProcessingProgram.getProgramName()));
			}
			if(postProcessingProgramOk!=null)
			{
				taskItemNode.appendChild(XmlDocument.createNode(doc, TaskItem.POSTPROCESSING_PROGRAM_OK_NODE, postProcessingProgramOk.getProgramName()));
			}
			if(postProcessingProgramFailed!=null)
			{
				taskItemNode.appendChild(XmlDocument.createNode(doc, TaskItem.POSTPROCESSING_PROGRAM_FAILED_NODE, postProcessingProgramFailed.getProgramName()));
			}
		} catch (Exception ex) {
			log.error("Fehler beim Erstellen des XML-taskItemNode:" + taskItemName, ex);
		}
		return(taskItemNode);
	}

	/**
	 * Returns {name, Vector of matching Task objects, default task name}. Each NextTask name adds
	 * every Task whose toString equals it ignoring case, and names with no match are dropped.
	 * Without a ReturnFileName element arr[0] stays null, and setNextTasks then removes the entry
	 * because no return-file name equals null.
	 */
	private Object[] parseReturnFile(Node ReturnFileNode, Vector Tasks) 
	{
		Object[] arr = new Object[3];
		Vector TaskVector = new Vector (1,2);
		for (Node runNode = ReturnFileNode.getFirstChild();
			(runNode != null);runNode = runNode.getNextSibling()) 
		{
			if(runNode.getNodeName().equals("ReturnFileName"))
			{
				arr[0] = runNode.getFirstChild().getNodeValue().toString().trim();
			}
			if ((runNode.getNodeName().equals("NextTask")) 
			& (Tasks!=null))
			{

				for(int i=0; i<Tasks.size(); i++)
				{				 
					if ( Tasks.elementAt(i).toString().equalsIgnoreCase( (runNode.getFirstChild().getNodeValue().toString().trim()))) 
					{
						TaskVector.addElement(Tasks.elementAt(i));
					}
				}
			}
			
			if(runNode.getNodeName().equals("StandardTask"))
			{
				arr[2] = runNode.getFirstChild().getNodeValue().toString().trim();   
			}
						
		}
		arr[1] = TaskVector;
		return arr;
	}

	/**
	 * Returns {name, value}; a missing value element leaves the value null, an empty one gives "".
	 * A variable with no name, or one whose parsing throws, gives null, which setElementNode
	 * leaves as a {null, null} row.
	 */
	private Object[] parseVariable(Node VariableNode) 
	{
		Object[] Var = new Object[2];
		try {
			for (Node runNode = VariableNode.getFirstChild();
					(runNode != null);runNode = runNode.getNextSibling()) 
			{	
				if ((runNode.getNodeName().equals("name")) 
				  && (runNode.getFirstChild()!=null))
					Var[0] = runNode.getFirstChild().getNodeValue().toString().trim();
		
				if ((runNode.getNodeName().equals("value"))) 
				{
					if (runNode.getFirstChild() !=null)
						Var[1] =  runNode.getFirstChild().getNodeValue().toString().trim();
					else
						Var[1] = "";
				}
			}
			if (Var[0] == null)
				Var = null;
		} catch (Exception e) {
			log.error("Es fehlt ein oder mehrere Tag(s) unter dem Tag <variable>", e);
			Var = null;
		}
		return Var;
	}
	
	
	/**
	 * If no printer can be selected, the job only receives an error message and is not queued.
	 */
	private void sendToPrinter(SpoolJob aJob) throws Exception {
		PrinterLocator locator = selectPrinterLocator(aJob);
		if (locator == null) {
			JobHandlerUtil.addJobErrorMessage(aJob, Config.res.getString("TaskItem_No_Printer_defined_in_taskitem___", new String[]{this.taskItemName}));
		} else {
			getSpooler().getPrinterManager().addJob(locator, aJob.getJobLocator());
		}
	}
    
    /**
     * Copies the current programs and next tasks into a new container for each job, so later
     * changes to this item do not affect a run already started.
     */
    private void executeProgram(SpoolJob aJob) throws Exception {
        TaskItem.ExecutionContainer exec = new TaskItem.ExecutionContainer();
        exec.setJobLocator(aJob.getJobLocator());
        exec.setNextTasks(this.nextTasks);
        exec.setMainProcessingProgram(this.program);
        exec.setPreProcessingProgram(this.preProcessingProgram);
        exec.setPostProcessingProgramOK(this.postProcessingProgramOk);
        exec.setPostProcessingProgramFailed(this.postProcessingProgramFailed);
        exec.execute();
    }

    /**
     * Starts from the standard printer and replaces it with the printer named by the dynamic name
     * when the manager knows it. With SAP import on, the HOSTPRINTER variable, split into printer
     * name and device, selects an existing printer (updating its driver if the device changed) or
     * creates a new one. A null result falls back to the standard printer at the end.
     */
    private PrinterDescriptor getDynamicPrinterDescriptor(SpoolJob aJob) throws Exception {
        PrinterDescriptor result = null;
        String name = null;
        String dynamicPrinterName = this.getDynamicPrinterName();
        if(dynamicPrinterName != null) {
            // A fixed job printer is taken from JOBPRINTER once, and JOBPRINTERFIXED is set back
            // to false so later selections use the dynamic name again.
            if(!aJob.isJobPrinter_fix()) {
                name = aJob.getNoVariableString(dynamicPrinterName);
            } else {
                name = aJob.getVar("JOBPRINTER");
                this.getSpooler().getJobHandler().setJobVariable(aJob.getJobLocator(), "JOBPRINTERFIXED", Boolean.FALSE.toString());
            }
            
            result = getStandartPrinterDescriptor();
            PrinterDescriptor standardDescriptor = getStandartPrinterDescriptor(); // Standardprinter für alle Fälle!
            PrinterDescriptor search = getSpooler().getPrinterManager().findPrinterDescriptorByName( name );
            if(search != null) {
                result = search;
            }
            if(sapImport){  //Überprüfung / Drucker aus der SAPVariable auswählen
                
                boolean found =false;
                String newDevice = aJob.getVar("HOSTPRINTER");
                String[] arr = null;
                if(newDevice != null) {
                    // arr[0] is used as a printer name and arr[1] as the device string passed to
                    // getDriverDescriptor.
                    arr = Printer.parseHostPrinterVar(newDevice);
                    newDevice = arr[1];
                    newDevice= newDevice.trim();
                
                    search = getSpooler().getPrinterManager().findPrinterDescriptorByName(arr[0]);
                    if(search != null) {
                        result = search;
                        found = true;
                    }
                    
                }
                // Reached when HOSTPRINTER is missing or names an unknown printer; with
                // HOSTPRINTER missing, newDevice is null and result keeps its earlier value.
                if(!found ) {
                    PrinterDescriptor outTempPrinterDesc = null;
                    // A device string that getDriverDescriptor cannot parse still creates the
                    // printer, but with a management driver.
                    if((newDevice != null) && (newDevice.length() >0)) //Neuer Drucker muß gespeichert werden
                    {
                        outTempPrinterDesc = new PrinterDescriptor();
                        outTempPrinterDesc.setName(arr[0]);
                        AbstractPrinterDriverDescriptor tempDriverDescriptor = getDriverDescriptor(newDevice);
                        if(tempDriverDescriptor == null) {
                            outTempPrinterDesc.setPaused(true); //Der Drucker wird nicht automatisch gestartet.
                            tempDriverDescriptor = new ManagementPrinterDriverDescriptor();
                        }
                        outTempPrinterDesc.setDriverDescriptor(tempDriverDescriptor);
                        outTempPrinterDesc.setDescription(aJob.getVar("SAPPRINTER"));
                        PrinterLocator locator = getSpooler().getPrinterManager().createPrinter(outTempPrinterDesc);
                        result = getSpooler().getPrinterManager().findPrinterDescriptorByLocator(locator);
                    } 
                    // An empty device string means nothing was created, so the standard printer is
                    // used and the job history records it.
                    if((outTempPrinterDesc == null) && (newDevice != null)) {
                        result = standardDescriptor; //Zugeteilter Drucker kann nicht genutzt werden. Standardprinter zuteilen.
                        JobHandlerUtil.addJobHistoryMessage(aJob, Config.res.getString("TaskItem_sap_printer_can_not_created"));
                    }
                } else { //Printer exisit schon
                    
                    //Printer updaten.
                    String oldDevice = "";
                    // The old device is rebuilt in the same text form that getDriverDescriptor
                    // parses: an LPR driver with host h1 and queue q1 gives "h1:q1", a RAW driver
                    // with host h1 and port 9100 gives "h1::9100", and other drivers give "".
                    AbstractPrinterDriverDescriptor oldPDDesc = result.getDriverDescriptor();
                    if(oldPDDesc instanceof LPRPrinterDriverDescriptor) {
                        oldDevice = ((LPRPrinterDriverDescriptor) oldPDDesc).getHostName() + ":" +((LPRPrinterDriverDescriptor) oldPDDesc).getQueue();
                    } else if(oldPDDesc instanceof RAWPrinterDriverDescriptor)
                    {
                        oldDevice = ((RAWPrinterDriverDescriptor) oldPDDesc).getHostName() + "::" + ((RAWPrinterDriverDescriptor) oldPDDesc).getPort();                        
                    }
                    // The driver is replaced only when the device differs ignoring case: an old
                    // "h1:q1" and a new "H1:Q1" leave the printer as it is, while a new "h2:q1"
                    // rebuilds it.
                    if ((newDevice != null) && (newDevice.length() >0)
                            && !oldDevice.equalsIgnoreCase(newDevice))
                    { //Printer Neu initalisieren
                        AbstractPrinterDriverDescriptor tempDriverDescriptor = getDriverDescriptor(newDevice);
                        if(tempDriverDescriptor == null) {
                            tempDriverDescriptor = new ManagementPrinterDriverDescriptor();
                        }
                        result.setDriverDescriptor(tempDriverDescriptor);
                        getSpooler().getPrinterManager().updatePrinter(result);
                    }
                }
            }
        }
        if(result == null) {
            result = getStandartPrinterDescriptor();
        }
        return result;
    }

    /**
     * Text containing "::" and no file separator gives a RAW driver; text containing ':' and no
     * file separator gives an LPR driver; any other text gives null. The RAW test comes first
     * because "::" also contains ':'.
     */
    private AbstractPrinterDriverDescriptor getDriverDescriptor(String aNewDevice) {
        aNewDevice = aNewDevice.trim();
        AbstractPrinterDriverDescriptor result = null;
        if((aNewDevice.indexOf("::")>-1)&& (aNewDevice.indexOf(File.separatorChar)<0)) { // es ist ein RawPrinter
            RAWPrinterDriverDescriptor desc = new RAWPrinterDriverDescriptor();
            // StringTokenizer treats "::" as a set of delimiter characters, so "prn::9100" yields
            // the tokens "prn" and "9100"; with nothing after the host, the second nextToken
            // throws NoSuchElementException out of this method.
            StringTokenizer tokens = new StringTokenizer(aNewDevice,"::");
            String hoststr = tokens.nextToken();
            if(hoststr != null) desc.setHostName(hoststr);
            String port = tokens.nextToken();
            int portNum = -1;
            if(port != null) {try {portNum = Integer.parseInt(port);} catch(Exception e) {}}
            // A port that is not a number, or is negative, is replaced by 9100: "prn::abc" gives
            // host prn and port 9100.
            if(portNum > -1) { 	desc.setPort(port);
            } else { desc.setPort("9100"); }
            result = desc;
        
        } else if ((aNewDevice.indexOf(':')>-1)&& (aNewDevice.indexOf(File.separatorChar)<0)) { // es ist ein LPRPrinter	
            LPRPrinterDriverDescriptor desc = new LPRPrinterDriverDescriptor();
            // "h1:q1:516" gives host h1, queue q1 and port 516; "h1" alone cannot reach this
            // branch, and "h1:" gives host h1 with queue LPT1.
            StringTokenizer tokens = new StringTokenizer(aNewDevice,":");
            String hoststr = tokens.nextToken();
            String queuestr = null;
            String lprPort = null;
            int lprPortNum = -1;
            if(tokens.hasMoreTokens()) {
                queuestr = tokens.nextToken();
            }
            if(tokens.hasMoreTokens()) {
                lprPort = tokens.nextToken();
            }
            if(hoststr == null)  {
                return null;
            }
            desc.setHostName(hoststr);
            if(queuestr != null ) {
                desc.setQueue(queuestr);	
            } else { desc.setQueue("LPT1");	}
            // Without a third token the port is never set, so the driver descriptor keeps its own
            // default; a non-numeric or negative port becomes 515.
            if(lprPort != null) {
                try {lprPortNum = Integer.parseInt(lprPort);} catch(Exception e) {}
                if(lprPortNum > -1 ) {
                    desc.setPort(lprPort);
                } else { desc.setPort("515"); }
            }

            result = desc;

        }
        
        return result;    
    }
    
    /**
     * Looks up the printer only while nothing is cached and a name is set; a failed lookup returns
     * null and is retried on the next call, and a found descriptor stays cached until
     * reinitPrinterData replaces it.
     */
    public synchronized PrinterDescriptor getStandartPrinterDescriptor() throws Exception {
    	if ((standardPrinter == null) 
    			&& (standartPrinterName != null)
    			&&(standartPrinterName.length() > 0)) {
    		standardPrinter = getSpooler().getPrinterManager().findPrinterDescriptorByName(standartPrinterName);
    	}
    	return standardPrinter;
	}
    
    
    /**
     * Like getStandartPrinterDescriptor(), but returns null instead of throwing.
     */
    @Nullable
    synchronized PrinterDescriptor getPrinterDescriptor() {
    	try {
			return getStandartPrinterDescriptor();
		} catch (Throwable e) {
			return null;
		}
    }
    
    /**
     * Refreshes the cached descriptor from the name and clears the name when no printer is found.
     * If the lookup throws, the previous cached descriptor is kept, and the name is cleared only
     * if that descriptor is null as well.
     */
    synchronized void reinitPrinterData() {
    	if(this.standartPrinterName != null) {
    		try {
    			standardPrinter = getSpooler().getPrinterManager().findPrinterDescriptorByName(standartPrinterName);
    		} catch (Throwable e) { }
    		if(standardPrinter == null) {
    			standartPrinterName = null;
    		}
    	} else { //Drucker soll entfernt werden.
    		standardPrinter = null;
    	}
    }
    /**
     * Priority: a LOCALQUEUE job variable names the printer directly; otherwise a reprint with a
     * fixed job printer uses JOBPRINTER; otherwise the dynamic or standard descriptor is used. The
     * result is null when no printer is found, and sendToPrinter then reports an error.
     */
    private PrinterLocator selectPrinterLocator(SpoolJob aJob) throws Exception {
        PrinterDescriptor descriptor = null;
        String printerName = aJob.getVar("LOCALQUEUE");
        if(printerName == null) { // es ist kein LOCALQUEUE gewünscht (!= LocalQueue).
            if((aJob.isReprint()) && (aJob.isJobPrinter_fix())) {
                printerName = aJob.getVar("JOBPRINTER");
            } else {
                descriptor = dynamicPrinter_on ? getDynamicPrinterDescriptor(aJob) : getStandartPrinterDescriptor();	
            }
        }
        if((descriptor == null) && (printerName != null)) {
            descriptor = getSpooler().getPrinterManager().findPrinterDescriptorByName(printerName);
        } 
		
        return descriptor != null ? descriptor.getPrinterLocator() : null;

    }
    
    
	public void setGive_On_Typ(int newGive_On_Typ) 
	{ give_On_Typ = newGive_On_Typ; }

	public int getGive_On_Typ() 
	{ return give_On_Typ; }

	public void setDynamicPrinter_on(boolean newDynamicPrinter_on) 
	{	dynamicPrinter_on = newDynamicPrinter_on; }

	public boolean isDynamicPrinter_on() 
	{ return dynamicPrinter_on; }
            
            
        
    
	public void setDynamicPrinterName(String aPrinterName) 
	{ dynamicPrinterName = aPrinterName; }

	public String getDynamicPrinterName() 
	{ return dynamicPrinterName; }

	public void setSapImport(boolean newSapImport) 
	{ sapImport = newSapImport; }

	public boolean isSapImport() 
	{ return sapImport; }

        
	private void setVartab(Object[][] newVartab) 
	{ vartab = newVartab; }

	private Object[][] getVartab() 
	{ return vartab; }

	public void setFile(String newFile) 
	{ file = newFile; }

	public String getFile() 
	{ return file; }

	public void setRow(String newRow) 
	{ row = newRow; }

	public String getRow() 
	{ return row; }

	public void setAccountActiv(boolean newAccountActiv) 
	{ accountActiv = newAccountActiv; }

	public boolean isAccountActiv() 
	{ return accountActiv; }

	/**
	 * Takes the cells that the job's getNoVariableStringArray returns for the line and ';', wraps
	 * each in double quotes after doubling any quote inside it through StringUtil.replace, and
	 * joins them with commas; for example, the cells A1 and 7 give "A1","7".
	 */
	public String toCSVLine(String Line, SpoolJob spj) {
		String RowCells[] = spj.getNoVariableStringArray(Line, ";");
		StringBuffer RowBuff = new StringBuffer();
		for (int i=0;i<RowCells.length;i++) 
		{
			RowBuff.append("\"");
			RowCells[i]=StringUtil.replace(RowCells[i], "\"", "\"\"");
			RowBuff.append(RowCells[i]);
			RowBuff.append("\"");			
			if(i<RowCells.length-1) RowBuff.append(",");
		}
		return RowBuff.toString();
	}
	
	/**
	 * Appends one CSV line to the accounting file, whose name is resolved through the job. Missing
	 * parent directories are created, and the header line is written first only when the file is
	 * still empty after it has been opened for appending. Lines end in CRLF and are written in the
	 * platform's default charset. Every error is only logged, so accounting never stops the job.
	 */
	public void accountJob(SpoolJob spj) {
      try 
      {
         String fileName = spj.getNoVariableString(file);
         String row = toCSVLine(this.row, spj);
         File f = new File(fileName);
         File fileParent = f.getAbsoluteFile().getParentFile();
         FileOutputStream fos = null;
         if(fileParent != null) {
             if(!fileParent.exists()) {
                 fileParent.mkdirs();
             }
             try {
            	 fos = new FileOutputStream(fileName ,true);
            	 // The length is checked after the append stream has created the file, so a new
            	 // file has length 0 here and receives the header.
            	 if (f.length()<1){
            		 if(header != null && header.length()>0) {
            			 fos.write(toCSVLine(header, spj).getBytes());
            			 fos.write("\r\n".getBytes());
            		 }
            	 }
            	 fos.write(row.getBytes());
            	 fos.write("\r\n".getBytes());
             } finally {
            	 if(fos != null) fos.close();
             }
         } else {
        	 TaskItem.log.warn("task-item[" + this.getTaskItemName() + "] acouting is active, but can't find file to execute it.");
         }
      } catch(Throwable tx) {
    	  TaskItem.log.error("task-item[" + this.getTaskItemName() + "] acounting is active, but spooler can't execute it.", tx);
      }
   }
   
	public void setHeader(String header) 
	{ this.header = header; }

	public String getHeader() 
	{ return header; }

	
	private SpoolerInt getSpooler() {
		return Spooler.getSpoolerInstance();
	}
	
	@Override
	public void startTaskItem( SpoolJob aJob ) {
    	try {
    		Integer jobState = aJob.getState();
    		if(SpoolJob.isRed(jobState)) {
    			TaskItem.log.warn("task-item execution skipped: job has a RED state. " + aJob + " : " + SpoolJob.getStateName(jobState));
    			return;
    		}
    		JobLocator locator = aJob.getJobLocator();
    		JobHandlerUtil.setJobVariable(locator, "TASKITEMNAME", this.getTaskItemName());
    		for(int j=0; j<vartab.length;j++) 
    		{
    			Object varName = vartab[j][0];
    			Object varValue = vartab[j][1];
    			if((varName != null) && (varValue != null)) 
    			{
    				// Reloaded for each variable, so a value can use variables that earlier rows
    				// in this loop have just set.
    				SpoolJob job = JobHandlerUtil.getJob(locator); // aJob kann veraltet sein!
    				String content = job.getNoVariableString(vartab[j][1].toString());
    				JobHandlerUtil.setJobVariable(locator, vartab[j][0].toString().toUpperCase(), content);
    			} else {
    				TaskItem.log.warn("variable name["+varName+"] or variable value["+varValue+"] is not defined -> variable will be skipped");
    			}
    		}
    		// The job is reloaded after the variables are set so that program or printer dispatch
    		// works on the updated job rather than the passed-in object.
    		SpoolJob job = JobHandlerUtil.getJob(locator);
    		job.setTaskItem(this);
    		if(job.isNoSetPrio()) {
    			job.setNoSetPrio(false);
    		}
    		if(give_On_Typ==TaskItem.TYP_PROGRAM) {
    			executeProgram(job);
    		} else {
    			sendToPrinter(job);
    		}
		} catch(Exception e) { 
			TaskItem.log.error("can't execute task-item["+this.getTaskItemName()+"]", e);
			try {
				JobHandlerUtil.addJobErrorMessage(aJob, "can't execute task-item["+this.getTaskItemName()+"]: "+e.getMessage());
			} catch (Exception ex) {
				TaskItem.log.error("can't error message to the job", ex);
			}
		}
	}
	
	@Override
	public void stopTaskItem() {
		// nothing to do
	}
    
	
	/**
	 * Builds a name-to-value map from the table; when two rows share a name, the later one wins,
	 * and a null value stays null.
	 */
	public synchronized Map<String, String> getVariables() {
		Map<String, String> result = new HashMap<>();
		for(Object[] var: getVartab()) {
			// A row without a name, which setElementNode can leave behind when a variable has no
			// name, is skipped.
			if(var[0] != null) {
				result.put(var[0].toString(), var[1] == null ? null : var[1].toString());
			}
		}
		return result;
	}
	
	/**
	 * Replaces the whole table in the map's iteration order; an empty map leaves only TASKITEMNAME
	 * to be set by startTaskItem.
	 */
	public synchronized void setVariables(Map<String, String> aVariables) {
		int count = aVariables.size();
		Object[]newVars[] = new Object[count][2];
		int idx = 0;
		for(Map.Entry<String, String> entry: aVariables.entrySet()) {
			newVars[idx][0] = entry.getKey();
			newVars[idx][1] = entry.getValue();
			idx++;
		}
		setVartab(newVars);
	}
	
	/**
	 * Converts each nextTasks entry into a holder, reducing Task objects to their names; an entry
	 * that is not a three-element array makes fromObjectArray throw IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public synchronized List<ProcessingTasksHolder> getNextProcessingTasks() {
		return (List) getNextTasks()
			.stream()
			.map(o -> ProcessingTasksHolder.fromObjectArray((Object[]) o))
			.collect(Collectors.toList());
	}
	/**
	 * Resolves the holders' task names through the task handler, drops names it does not know, and
	 * keeps the default task name only if the handler knows it. The new vector replaces nextTasks
	 * in holder order without being filtered against the program's return files.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void setNextProcessingTasks(List<ProcessingTasksHolder> aTasks) {
		TaskHandlerDaemon handler = getSpooler().getTaskHandler();
		Vector<Object[]> nextTasks = new Vector<>();
		nextTasks.addAll(aTasks
			.stream()
			.map((h) -> {
				Vector<Task> tasks = new Vector<>();
				tasks.addAll(
				h.getTasksNames()
					.stream()
					.map(handler::getTask)
					.filter(Objects::nonNull)
					.collect(Collectors.toList()));
				Task defaultTask = handler.getTask(h.getDefaultTaskName());
				return new Object[]{h.getFileSetName(), tasks, defaultTask == null ? null : defaultTask.getTaskName()};
			})
			.collect(Collectors.toList())
			);
		this.nextTasks = nextTasks;
	}
	
	@SuppressWarnings("unchecked")
	synchronized void correctProcessingTasksPrograms() {
		List<ProcessingTasksHolder> nextTasks = getNextProcessingTasks();
		if(give_On_Typ == TaskItem.TYP_PROGRAM && program != null) {
			Map<String, ProcessingTasksHolder> currentTasks = new HashMap<>();
			for(ProcessingTasksHolder holder: nextTasks) {
				String fileSetName = holder.getFileSetName();
				if(!currentTasks.containsKey(fileSetName)) {
					currentTasks.put(fileSetName, holder);
				}
			}
			List<ProcessingTasksHolder> newTasks = program.getReturnFiles()
				.stream()
				.map(p -> {
					// Return-file names must be Strings; any other type makes this cast throw
					// ClassCastException.
					String name = (String) p[0];
					ProcessingTasksHolder t = currentTasks.get(name);
					return t != null ? t : new ProcessingTasksHolder(name, null, null);
				})
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
			setNextProcessingTasks(newTasks);
		}
	}
	
	/**
	 * Makes the next tasks fit the item type. A program item without a program loses all entries,
	 * and one with a program loses only the PRINTER-INPUT entry. A printer item drops its program
	 * and must end up with exactly one PRINTER-INPUT entry; an existing single PRINTER-INPUT keeps
	 * its tasks, while anything else, such as [PRINTER-INPUT, X], is replaced by one empty
	 * PRINTER-INPUT entry. Other type values change nothing.
	 */
	synchronized void correctProcessingTasksType() {
		List<ProcessingTasksHolder> nextTasks = getNextProcessingTasks();
		if(give_On_Typ == TaskItem.TYP_PROGRAM) {
			if(program == null) {
				setNextProcessingTasks(new ArrayList<>());
				return;
			} else {
				 processAllProcessingTasks(h -> {return TaskItem.PRINTER_RETURN_FILENAME.equals(h.getFileSetName())
						 ?	null 
						 :	h;});
			}
		}
		if(give_On_Typ == TaskItem.TYP_PRINTER) {
			program = null;
			if((nextTasks.size() == 0) 
					|| ((nextTasks.size() > 1) 
							|| !TaskItem.PRINTER_RETURN_FILENAME.equals(nextTasks.get(0).getFileSetName()))) {
				List<ProcessingTasksHolder> newTasks = new ArrayList<>();
				newTasks.add(new ProcessingTasksHolder(TaskItem.PRINTER_RETURN_FILENAME, null, null));
				setNextProcessingTasks(newTasks);
			}
		}
	}
	
	/**
	 * A processor returning null removes that holder; the result goes through
	 * setNextProcessingTasks, so task names are resolved against the task handler again.
	 */
	void processAllProcessingTasks(Function<ProcessingTasksHolder, ProcessingTasksHolder> aProcessor) {
			setNextProcessingTasks(getNextProcessingTasks()
			.stream()
			.map(aProcessor)
			.filter(Objects::nonNull)
			.collect(Collectors.toList()));
	}
	
	/**
	 * Holds one run's snapshot of the programs and next tasks. The call to execute starts
	 * pre-processing and then main processing directly after the pre-processing process call
	 * returns, not from its callback. Post-processing is started only from the main program's
	 * callback, so nothing after it runs when there is no main program.
	 */
	private class ExecutionContainer {
	    private JobLocator jobLocator;
	    private Vector nextTasks;
	    private Program mainProcessingProgram;
	    private Program preProcessingProgram;
	    private Program postProcessingProgramOK;
	    private Program postProcessingProgramFailed;
	    
	    /**
	     * The program object itself is handed over as its own callback.
	     */
	    private ProgramExecutorCallback getPreProcessingListener() {
			return this.preProcessingProgram;
	    }
	    
	    private ProgramExecutorCallback getPostProcessingOKListener() {
			return this.postProcessingProgramOK;
	    }
	    
	    private ProgramExecutorCallback getPostProcessingFailedListener() {
			return this.postProcessingProgramFailed;
	    }
	    
	    private boolean hasPostProcessing() {
	    	return this.postProcessingProgramOK != null || this.postProcessingProgramFailed != null;
	    }
	    
	    /**
	     * The callback first runs the main program's after_execute, then reloads the job by
	     * locator and starts the failed program when the state equals SpoolJob.FAILED, or the OK
	     * program for any other state. Exceptions are logged here and not passed back to whoever
	     * invokes the callback.
	     */
	    private ProgramExecutorCallback getMainProcessingListener() {
	        return (aCallback) -> {
	            this.mainProcessingProgram.after_execute(aCallback);
	            if(hasPostProcessing()) {
	                try {
	                    SpoolJob sj = this.getSpooler().getJobHandler().getJob(this.jobLocator);
	                    if(sj != null) {
		                    if(sj.getState().equals(SpoolJob.FAILED)) {
		                        this.executePostProcessingFailed();
		                    } else {
		                        this.executePostProcessingOK();
		                    }
	                    } else {
	                        TaskItem.log.error("TaskItem[" + TaskItem.this.taskItemName + "] - can't execute post-processing: requested job could not be loaded. jobLocator: " + this.jobLocator);
	                    }
	                } catch (Exception e) {
	                    TaskItem.log.error("post-processing failed", e);
	                }
	            }
	        };
	    }
	    
	    private SpoolerInt getSpooler() {
	        return Spooler.getSpoolerInstance();
	    }
	    
	    public void execute() throws Exception {
	        this.executePreProcessing();
	    }
	    
	    private void executePreProcessing() throws Exception { 
	        if(this.preProcessingProgram != null) {
	            if(TaskItem.log.isDebugEnabled()) {
	            	TaskItem.log.debug("TaskItem[" + TaskItem.this.taskItemName + "] - start to execute pre-processing program");
	            }
	            // The boolean in the command is false here and for both post programs and true
	            // only for the main program.
	            this.preProcessingProgram.process(new ProgramExecutionCommand(this.jobLocator, this.nextTasks, this.getPreProcessingListener(), false));
	        } else if(TaskItem.log.isDebugEnabled()) {
	        	TaskItem.log.debug("TaskItem[" + TaskItem.this.taskItemName + "] - pre-processing execution request ignored: pre-processing program is not defined");
	        }
	        //automatically start main processing
	        this.executeMainProgram();
	    }
	    
	    private void executeMainProgram() { 
	        if(this.mainProcessingProgram != null) {
	            if(TaskItem.log.isDebugEnabled()) {
	            	TaskItem.log.debug("TaskItem[" + TaskItem.this.taskItemName + "] - start to execute main-processing program");
	            }
	            this.mainProcessingProgram.process(new ProgramExecutionCommand(this.jobLocator, this.nextTasks, this.getMainProcessingListener(), true));
	        } else {
	        	TaskItem.log.error("TaskItem[" + TaskItem.this.taskItemName + "] - main-processing execution request ignored: main-processing program is not defined");
	        }
	    }	    
	    private void executePostProcessingFailed() { 
	        if(this.postProcessingProgramFailed != null) {
	            if(TaskItem.log.isDebugEnabled()) {
	            	TaskItem.log.debug("TaskItem[" + TaskItem.this.taskItemName + "] - start to execute post-processing-failed program: " + this.postProcessingProgramFailed.getProgramName());
	            }
	            this.postProcessingProgramFailed.process(new ProgramExecutionCommand(this.jobLocator, this.nextTasks, this.getPostProcessingFailedListener(), false));
	        } else if(TaskItem.log.isDebugEnabled()) {
	        	TaskItem.log.debug("TaskItem[" + TaskItem.this.taskItemName + "] - post-processing-faile execution request ignored: post-processing-faile program is not defined");
	        }
	    }
	    private void executePostProcessingOK() { 
	        if(this.postProcessingProgramOK != null) {
	            if(TaskItem.log.isDebugEnabled()) {
	            	TaskItem.log.debug("TaskItem[" + TaskItem.this.taskItemName + "] - start to execute post-processing-ok program: " + this.postProcessingProgramOK.getProgramName());
	            }
	            this.postProcessingProgramOK.process(new ProgramExecutionCommand(this.jobLocator, this.nextTasks, this.getPostProcessingOKListener(), false));
	        } else if(TaskItem.log.isDebugEnabled()) {
	        	TaskItem.log.debug("TaskItem[" + TaskItem.this.taskItemName + "] - post-processing-ok execution request ignored: post-processing-ok program is not defined");
	        }
	    }
	    
	    public void setJobLocator(JobLocator aJobLocator) {
	        this.jobLocator = aJobLocator;
	    }
	    void setMainProcessingProgram(Program aProgram) {
	    	this.mainProcessingProgram = aProgram;
	    }
	
	    void setPostProcessingProgramFailed(Program postProcessingProgramFailed) {
	    	this.postProcessingProgramFailed = postProcessingProgramFailed;
	    }
	
	    void setPostProcessingProgramOK(Program postProcessingProgramOK) {
	    	this.postProcessingProgramOK = postProcessingProgramOK;
	    }
	
	    void setPreProcessingProgram(Program preProcessingProgram) {
	    	this.preProcessingProgram = preProcessingProgram;
	    }
	    
	    void setNextTasks(Vector aNextTasks) {
	    	this.nextTasks = aNextTasks;
	    }
	}
	
	/**
	 * Name-based form of one nextTasks entry, used to read and change the next tasks without
	 * handling Task objects or raw arrays.
	 */
	public static class ProcessingTasksHolder {
		private final String fileSetName;
		private final List<String> tasksNames;
		private final String defaultTaskName;
		
		@SuppressWarnings("unchecked")
		static ProcessingTasksHolder fromObjectArray(Object[] aItem) {
			if(aItem.length != 3) {
				throw new IllegalArgumentException("array length should be exactly 3");
			}
			List<String> names = new ArrayList<>();
			if(aItem[1] != null && aItem[1] instanceof Vector) {
				for(Task task: (Vector<Task>)aItem[1]) {
					names.add(task.getTaskName());
				}
			}
			return new ProcessingTasksHolder(String.valueOf(aItem[0]), names, (String)aItem[2]);
		}

		public ProcessingTasksHolder(String aFileSetName, @Nullable List<String> aTasksNames, @Nullable String aDefaultTaskName) {
			this.fileSetName = aFileSetName;
			// A null list becomes a new empty one; a non-null list is stored as given, not copied.
			this.tasksNames = aTasksNames == null ? new ArrayList<>() : aTasksNames;
			this.defaultTaskName = aDefaultTaskName;
		}
		
		/**
		 * @return the fileSetName
		 */
		public String getFileSetName() {
			return fileSetName;
		}
		
		/**
		 * @return the tasksNames
		 */
		public List<String> getTasksNames() {
			return tasksNames;
		}
		
		/**
		 * @return the defaultTaskName
		 */
		public String getDefaultTaskName() {
			return defaultTaskName;
		}

		/**
		 * Applies the processor to every task name and the default task name; names mapped to null are dropped.
		 */
		ProcessingTasksHolder processAllProcessingTasksTasks(Function<String, String> aProcessor) {
			// The default task name is passed to the processor even when it is null, so a
			// processor used here has to accept null.
			return new ProcessingTasksHolder(this.getFileSetName(),
				this.getTasksNames().stream().map(aProcessor).filter(Objects::nonNull).collect(Collectors.toList()),
				aProcessor.apply(this.getDefaultTaskName()));
		}
	}
}
