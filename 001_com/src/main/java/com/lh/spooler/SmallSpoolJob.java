/*
 * Holds one row of a job tree: ids, state, data type, tree position, an ordered list of string
 * column values and nested child rows. createXmlNode writes the row and, recursively, its children
 * as a "row" element. parseXmlNode rebuilds both from such an element, so the two must agree on
 * element names. The cache number is held only in memory and is not part of the XML.
 */
package com.lh.spooler;

import com.lh.util.XmlDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SmallSpoolJob implements SmallJob{
  
  
  private int treeIndex = -1;        //the Position in the tree
  private long jobID = -1;
  private long infoJobID = -1;
  private long cacheNumber = -1;
  private int datatype = 0;
  public ArrayList childJobs = new ArrayList(10);
  private ArrayList columns = new ArrayList(20);
  private SmallSpoolJob parent;
  private int state = SpoolJob.NON;
  
  private String EmptyString="";
  
  private boolean leaf = false;
  
  public void setValueAtColumn(String Value, int Column)
  {
    // Columns grow one at a time: an index equal to the size appends, a smaller one replaces, and
    // a larger one makes ArrayList.set throw IndexOutOfBoundsException; with two columns, index 2
    // appends and index 3 throws.
    if (Column == columns.size())
      columns.add(Value);
    
    columns.set(Column, Value);
  }
  
  public String getValueAtColumn(int Column)
  {
    // Out-of-range indexes and null cells both read as an empty string, so callers never get null.
    if (Column >= columns.size())
      return EmptyString;
    Object val=columns.get(Column);
    if (val==null) return EmptyString;
    return val.toString();
  }
  
  public Object getchildAt(int index)
  {
    // Indexes past the end yield null; a negative index still makes the list throw.
    if (index >= childJobs.size())
      return null;
    
    return childJobs.get(index);
  }
  
  public int getChildCount()
  {
    
    return childJobs.size();
  }
  
  public int getIndex(SmallSpoolJob smallspj)
  {
    return childJobs.indexOf(smallspj);
  }
  
  public boolean getAllowsChildren()
  {
    return true;
  }
  
  public boolean isLeaf()
  {
    return true;
  }
  
 
  /**
  This method creates a small spoolJob node
  **/
 
  public Node createXmlNode(Document doc)
  {
    Node rowNode = doc.createElement("row");
    rowNode.appendChild(XmlDocument.createNode(doc,"JobID",String.valueOf(jobID)));
    // InfoJobID is written here and read back by parseXmlNode.
    rowNode.appendChild(XmlDocument.createNode(doc,"InfoJobID",String.valueOf(infoJobID)));
    rowNode.appendChild(XmlDocument.createNode(doc,"Tindex",String.valueOf(treeIndex)));
    rowNode.appendChild(XmlDocument.createNode(doc,"state",String.valueOf(state)));
    rowNode.appendChild(XmlDocument.createNode(doc,"datatype",String.valueOf(datatype)));
    
    // Element order is fixed: the five scalar fields, one "col" per column (null cells as empty
    // text), then each child's nested "row", depth first.
    for (int i=0; i<columns.size(); i++)
      rowNode.appendChild(XmlDocument.createNode(doc,"col", getValueAtColumn(i)));
    
    for(int i=0; i < childJobs.size(); ++i)
    {
      SmallSpoolJob ismallSpj = (SmallSpoolJob)getchildAt(i);
      if (ismallSpj != null)
      {
        rowNode.appendChild(ismallSpj.createXmlNode(doc));
      }
    }
    
    
    return(rowNode);
  }
  
  
  /**
   * This method reads an XML document and sets up a row
   * 
   * @param rowNode XML document which should be used to set up a row
   * 
   */
  
  @Override
  public void parseXmlNode(Node rowNode)
  {
    // Only the columns are reset; childJobs is kept, so children parsed earlier stay and new ones
    // are appended.
    columns.removeAll(columns);
    for (Node runNode = rowNode.getFirstChild(); 
    runNode != null; runNode = runNode.getNextSibling())
    {
      // Child nodes with any other name, such as whitespace text, match no branch and are skipped.
      if (runNode.getNodeName().equals("JobID"))
      {
        // Scalar elements must contain text: an empty one leaves getFirstChild null, and
        // non-numeric text makes the parse throw.
        jobID = Long.parseLong(runNode.getFirstChild().getNodeValue().toString().trim());
      }
      else if (runNode.getNodeName().equals("InfoJobID"))
      {
        infoJobID = Long.parseLong(runNode.getFirstChild().getNodeValue().toString().trim());
      }
      else if (runNode.getNodeName().equals("Tindex"))
      {
        treeIndex = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
      }
      else if (runNode.getNodeName().equals("datatype"))
      {
        datatype = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
      }
      else if (runNode.getNodeName().equals("state"))
      {
        state = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
      }
      else if (runNode.getNodeName().equals("col"))
      {
        String col="";
        // An empty "col" element is accepted and stored as an empty string; text is trimmed.
        if (runNode.getFirstChild()!=null)
          col=runNode.getFirstChild().getNodeValue().toString().trim();
        columns.add(col);
      }
      else if (runNode.getNodeName().equals("row"))
      {
        SmallJob newsmallSpoolJob = null; 
        try 
        { 
          // Children are created as the runtime class of this row, so a subclass rebuilds a tree
          // of its own type; this needs an accessible no-argument constructor.
          newsmallSpoolJob = (SmallJob)getClass().newInstance(); 
        }  
        catch (Exception ex) 
        { 
          ex.printStackTrace(); 
        } 
        
        newsmallSpoolJob.parseXmlNode(runNode);
        childJobs.add(newsmallSpoolJob);
      }
    }
    
  }
  
  
  public Enumeration children()
  {
    return Collections.enumeration(childJobs);
  }

  public void setTreeIndex(int TreeIndex)
  {
    this.treeIndex = TreeIndex;
  }
  public int getTreeIndex()
  {
    return this.treeIndex;
  }

  public long getJobID()
  {
    return jobID;
  }

  public void setJobID(long JobID)
  {
    this.jobID = JobID;
  }

  public long getInfoJobID()
  {
    return infoJobID;
  }

  public void setInfoJobID(long infoJobID)
  {
    this.infoJobID = infoJobID;
  }

  public long getCacheNumber()
  {
    return cacheNumber;
  }

  public void setCacheNumber(long CacheNumber)
  {
    this.cacheNumber = CacheNumber;
  }

  public int getState()
  {
    return state;
  }

  public void setState(int State)
  {
    this.state = State;
  }

  public int getDataType()
  {
    return datatype;
  }

  public void setDataType(int DataType)
  {
    this.datatype = DataType;
  }
  
  
  public String toString()
  {
    // The first column serves as display text; a row without columns shows "Create".
    if (columns.size()>0)
      return columns.get(0).toString();
    return "Create";
  }
  
}
