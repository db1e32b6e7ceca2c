/*
 * Builds DOM elements for spool jobs under a caller-supplied parent element: one job element per
 * job, holding one child element per requested field whose text is the field's value. Placeholder
 * nodes for jobs that are still loading are made from locators. Real jobs are written recursively,
 * so each child job's element nests inside its parent job's element, after that job's field
 * elements. Every node comes from the parent element's owner document, so the parent must already
 * belong to a document.
 */
package com.lh.spooler.util;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class JobUtil {

    private static final Logger log = Logger.getLogger("spooler.job-util");

    public static  void addLoadingJobNodes(Element parentNode, List jocatorList, Map requestedFields) {
        Document doc = parentNode.getOwnerDocument();
        String stateValue = String.valueOf(SpoolJob.LOADING);
        String showName = "loading...";
        for (Iterator it = jocatorList.iterator(); it.hasNext();) {
            JobLocator locator = (JobLocator)it.next();

            Element jobNode = doc.createElement("job");
            parentNode.appendChild(jobNode);
            
            // The caller's map is cleared and refilled for each locator with four entries: JOBID
            // and INFOJOBID (both the locator's job ID), STATE (the LOADING code) and SHOWNAME. On
            // return it therefore holds only the last locator's values, and with a null map each
            // job element stays empty.
            if (requestedFields != null) {
                requestedFields.clear();
                requestedFields.put("JOBID".toUpperCase(), String.valueOf(locator.getJobID()));
                requestedFields.put("INFOJOBID".toUpperCase(), String.valueOf(locator.getJobID()));
                requestedFields.put("STATE".toUpperCase(), stateValue);
                requestedFields.put("showName".toUpperCase(), showName);
                for (Iterator itt = requestedFields.entrySet().iterator(); itt.hasNext();) {
                    Map.Entry anEntry = (Map.Entry)itt.next();
                    String fieldName = (String)anEntry.getKey();
                    String fieldValue = (String)anEntry.getValue();
                    Element fieldElement = doc.createElement(fieldName);
                    jobNode.appendChild(fieldElement);
                    Text text = doc.createTextNode(fieldValue);
                    fieldElement.appendChild(text);
                }
            }
        }
   }    
    
    /**
     * при наличии корневого узла проихводится конкатенация дочерних узлов
     */
   public static void addJobNode(Element parentNode, SpoolJob aJob, Map requestedFields) {
      Document doc = parentNode.getOwnerDocument();
      Element jobNode = doc.createElement("job");
      parentNode.appendChild(jobNode);
      if (requestedFields != null) {
          // Only the map's keys are used; each is looked up as a job variable, and fields the job
          // lacks (null) get no element.
          for (Iterator itt = requestedFields.keySet().iterator(); itt.hasNext();) {
              String fieldName = (String)itt.next();
              String fieldValue = aJob.getVar(fieldName);
              if (fieldValue != null) {
                  Element fieldElement = doc.createElement(fieldName);
                  jobNode.appendChild(fieldElement);
                  Text text = doc.createTextNode(fieldValue);
                  fieldElement.appendChild(text);
                  
              }

          }
      }
      // Recursing with this job's element as the parent nests the whole subtree, and the same
      // requested fields apply at every depth.
      for (Iterator it = aJob.getChilds().iterator(); it.hasNext();) {
         SpoolJob childJob = (SpoolJob)it.next();
         JobUtil.addJobNode(jobNode, childJob, requestedFields);
      }
   }

   public static void addJobNodes(Element parentNode, List aJobsList, Map requestedFields) {
      for (Iterator it = aJobsList.iterator(); it.hasNext();) {
         SpoolJob aJob = (SpoolJob)it.next();
         JobUtil.addJobNode(parentNode, aJob, requestedFields);
      }
   }

   /**
    * Unlike addJobNode, this tags the element with the job's id attribute and returns it so more
    * children can be appended.
    */
   private static Element addJobBodyNode(Element parentNode, SpoolJob job) {
      Document doc = parentNode.getOwnerDocument();
      Element jobNode = doc.createElement("job");
      parentNode.appendChild(jobNode);
      jobNode.setAttribute("id", String.valueOf(job.getJobID()));
      return jobNode;
   }

   private static void addJobVariables(Element parentNode, SpoolJob job) {
      Document doc = parentNode.getOwnerDocument();
      Element varsNode = doc.createElement("variables");
      parentNode.appendChild(varsNode);
      for (Iterator itt = job.getAllVariables().entrySet().iterator(); itt.hasNext();) {
         Map.Entry entry = (Map.Entry)itt.next();
         String varName = (String)entry.getKey();
         String varValue = (String)entry.getValue();
         // createElement rejects names that are not legal XML names; the failure is logged with
         // the name and value and the loop continues, so a bad name drops only that variable.
         try {
            Element fieldElement = doc.createElement(varName);
            varsNode.appendChild(fieldElement);
            Text text = doc.createTextNode(varValue);
            fieldElement.appendChild(text);
         } catch (Exception e) {
            log.error("can't add job's variable to document. variable-value: [" + varValue + "] variable-name: [" + varName + "].", e);
         }
      }
   }
 
}
