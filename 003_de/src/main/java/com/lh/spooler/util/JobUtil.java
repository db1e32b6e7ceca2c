/*
 * Builds XML DOM fragments that describe spool jobs. Each helper creates a "job" element under the
 * given parent, in the parent's own document, and fills it with child elements whose tag is a
 * field name and whose text is the field value. addJobNodes walks a list of jobs, and addJobNode
 * recurses into child jobs, so the XML nests the same way as the job tree. addLoadingJobNodes
 * writes placeholder jobs from locators, and cleanVariables returns a filtered copy of a variable
 * map.
 */
package com.lh.spooler.util;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class JobUtil {

  private static final Logger log = Logger.getLogger("spooler.job-util");

  /**
   * The caller's requestedFields is cleared and refilled for every locator, so afterwards it holds
   * only the last locator's four entries. If the map is null, each locator still gets an empty job
   * element.
   */
  public static void addLoadingJobNodes(Element parentNode, List jocatorList, Map requestedFields) {
    Document doc = parentNode.getOwnerDocument();
    String stateValue = String.valueOf(SpoolJob.LOADING);
    String showName = "loading...";

    for (Iterator it = jocatorList.iterator(); it.hasNext();) {
      JobLocator locator = (JobLocator) it.next();

      Element jobNode = doc.createElement("job");
      parentNode.appendChild(jobNode);
      if (requestedFields != null) {
        requestedFields.clear();
        // The keys are upper-cased, so the element names become JOBID, INFOJOBID, STATE and
        // SHOWNAME, and JOBID and INFOJOBID carry the same id.
        requestedFields.put("JOBID".toUpperCase(), String.valueOf(locator.getJobID()));
        requestedFields.put("INFOJOBID".toUpperCase(), String.valueOf(locator.getJobID()));
        requestedFields.put("STATE".toUpperCase(), stateValue);
        requestedFields.put("showName".toUpperCase(), showName);
        
        // The field elements appear in whatever order the map iterates, not in the order they were
        // put.
        for (Iterator itt = requestedFields.entrySet().iterator(); itt.hasNext();) {
          Map.Entry anEntry = (Map.Entry) itt.next();
          String fieldName = (String) anEntry.getKey();
          String fieldValue = (String) anEntry.getValue();

          Element fieldElement = doc.createElement(fieldName);
          jobNode.appendChild(fieldElement);
          Text text = doc.createTextNode(fieldValue);
          fieldElement.appendChild(text);
        }
      }
    }    
  }
  
  /**
   * Only the keys of requestedFields are read. A key for which getVar returns null produces no
   * element, so a job can have fewer fields than were requested. The same map is passed down to
   * every child job.
   */
  public static void addJobNode(Element parentNode, SpoolJob aJob, Map requestedFields) {
    Document doc = parentNode.getOwnerDocument();

    Element jobNode = doc.createElement("job");
    parentNode.appendChild(jobNode);
    if (requestedFields != null) {
      for (Iterator itt = requestedFields.keySet().iterator(); itt.hasNext();) {
        String fieldName = (String) itt.next();
        String fieldValue = aJob.getVar(fieldName);
        if (fieldValue == null) {
          continue;
        }
        Element fieldElement = doc.createElement(fieldName);
        jobNode.appendChild(fieldElement);
        Text text = doc.createTextNode(fieldValue);
        fieldElement.appendChild(text);
      } // for
    } // if

    // Each child's job element is appended inside this job's element, not beside it.
    for (Iterator it = aJob.getChilds().iterator(); it.hasNext();) {
      addJobNode(jobNode, (SpoolJob) it.next(), requestedFields);
    }
  }

  public static void addJobNodes(Element parentNode, List aJobsList, Map requestedFields) {
    for (Iterator it = aJobsList.iterator(); it.hasNext();) {
      addJobNode(parentNode, (SpoolJob) it.next(), requestedFields);
    }
  }

  private static Element addJobBodyNode(Element parentNode, SpoolJob job) {
    Document doc = parentNode.getOwnerDocument();

    Element jobNode = doc.createElement("job");
    parentNode.appendChild(jobNode);
    // Here the job id is an attribute rather than a child element.
    jobNode.setAttribute("id", String.valueOf(job.getJobID()));
    
    return jobNode;
  }
  
  private static void addJobVariables(Element parentNode, SpoolJob job) {
    Document doc = parentNode.getOwnerDocument();

    Element varsNode = doc.createElement("variables");
    parentNode.appendChild(varsNode);
    
    for (Iterator itt = job.getAllVariables().entrySet().iterator(); itt.hasNext();) {
      Map.Entry entry = (Map.Entry) itt.next();
      String varName = (String) entry.getKey();
      String varValue = (String) entry.getValue();
      
      // createElement rejects a variable name that is not a legal XML name. Catching the exception
      // per variable means one bad name is only logged, and the remaining variables are still
      // written.
      try {        
        Element fieldElement = doc.createElement(varName);
        varsNode.appendChild(fieldElement);
        Text text = doc.createTextNode(varValue);
        fieldElement.appendChild(text);
      }
      catch (Exception e) {
        log.error("can't add job's variable to document. variable-value: ["+varValue+"] variable-name: ["+varName+"].", e);
      }
    } // for
  }

  @Nonnull
  public static Map<String, String> cleanVariables(@Nonnull Map<String, String> aVariables, @Nonnull SpoolJob aSpoolJob) {

    // copy of the variables without the internal ones
    Map<String, String> result = new HashMap<>(aVariables);
    result.remove("SOURCENAME");
    result.remove("INCOMINGSIZE");
    result.remove("TASKNAME");
    result.remove("TASKITEMNAME");
    result.remove("LOCALQUEUE");
    result.remove("PRINTER_LOCATOR");
    result.remove("DATATYPE");
    result.remove("OMS_START");
    result.remove("OMS_STOP");
    result.remove("O2O_DESTINATION_HOST");
    result.remove("O2O_DESTINATION_DELETED");
    result.remove("O2O_DESTINATION_PORT");
    result.remove("O2O_SOURCE_DELETED");
    result.remove("O2O_TRANSFERED");

    // remove eoms variables
    result.keySet().removeIf(k -> k.startsWith("EOMS:"));

    // The result keeps neither the listed internal keys nor any key starting with "EOMS:". For
    // example, {DATATYPE, EOMS:X, NAME} comes back as {NAME}.
    return result;
  }

}
