/*
 * Keeps two lists of name/value pairs in memory, unique-number counters and global variables, and
 * stores them in an XML file. Each entry is an Object[2] of name and value, and lookups match
 * names without regard to case. load() reads and parses the file, writing a new one through save()
 * if it is missing. setVar, getNewUniqueNumber and adding a counter rewrite the whole file from
 * createVariablesDocument. The map getters return copies keyed "GLOBAL.NAME" and "UNIQUE.NAME".
 * setConfigdir must be called before load() for the file path to include the directory.
 */
package com.lh.spooler;

import com.lh.util.XmlDocument;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXParseException;

public class Variables  {
  private static final Logger log = Logger.getLogger("spooler.variables");
   
  
  /**
   * A relative name, resolved against the working directory unless setConfigdir prefixes it.
   */
  private String filename = "variables.xml";

  /**
   * Each element is {name, value}, with the value held as a decimal string that getNewUniqueNumber
   * parses and increments.
   */
  private Vector uniqueNumberVector = new Vector(5,5);

  /**
   * Entries are {name, value}; a value can be null when its <value> element was empty.
   */
  private Vector varList = new Vector(5,5);

  private String configdir;
   
  public Variables() {
  }
  
  public Map getVariablesMap() {
    return _createMap(varList, "GLOBAL");
  }

  public Map getUniqueNumbersMap() {
    return _createMap(uniqueNumberVector, "UNIQUE");
  }

  /**
   * Builds a fresh map on each call, e.g. entry {"counter","5"} with prefix "UNIQUE" gives key
   * "UNIQUE.COUNTER" -> "5". Names differing only in case produce one key, and the later entry
   * wins.
   */
  private Map _createMap(List aList, String aPrefixKey) {
    Map aMap = new HashMap();
    Iterator it = aList.iterator();
    while(it.hasNext()) {
      final Object[] entry =  (Object[])it.next();
      aMap.put(aPrefixKey.toUpperCase() + "." + ((String)entry[0]).toUpperCase(), entry[1]);
    }
    return aMap;
  }

  /**
   * The root element must be "variables", or nothing is parsed. XML syntax errors are only
   * reported, and the lists stay as they were. On other errors, a missing file is created from the
   * current lists through save().
   */
  public void load(SpoolerInt spooler) {
    File f = new File(filename);

    try {
      try {
        Document loaddoc = new XmlDocument(f);
        loaddoc.getDocumentElement().normalize();
        
        if (!loaddoc.getFirstChild().getNodeName().equals("variables")) {
          System.err.println(" Der erste <Tag>  ist nicht \"variables\"");
        } else {
          parse(loaddoc);
        }
      } catch (SAXParseException err) {
        System.err.println("Xml-Syntax-Fehler in Variabledatei");
        System.err.println("** Parsing error, column " + err.getColumnNumber() + 
                           ", line " + err.getLineNumber() + ", uri " + err.getSystemId());
        if (log.isDebugEnabled()) {
          log.debug("   " + err.getMessage());
        }
      }  
    } catch (Exception e) {
      if (f.exists()) {
        System.err.println("Die Datei \"" + filename + "\" konnte ge\u00ef\u00bf\u00bdffnet werden");
      } else {
        System.err.println("Die Datei \"" + filename + "\" wurde nicht gefunden");
        if (log.isDebugEnabled()) {
          log.debug("Es wird eine neue Variabledatei \"" + filename + "\" erzeugt");
        }
        save();
      }  
    }
  }    

  /**
   * Synchronized so concurrent saves do not write the file at the same time; each save builds a
   * new document from the lists.
   */
  public synchronized void save() {
    XmlDocument savedoc = (XmlDocument) getVariablesDocument();
    
    try {
      savedoc.getDocumentElement().normalize();
      savedoc.write(filename);      
    } catch (Exception e) {
      System.err.println("Fehler beim Schreiben der Datei \"" + filename + "\".");
    }    
  }
  
  public Document getVariablesDocument() {
    return createVariablesDocument();
  }

  public void setVariablesDocument(Document VariablesDocument) {
    parse(VariablesDocument);
  }


  /**
   * Produces <variables> holding <uniqueNumberVariables> then <globalVariables>, with one
   * <variable><name/><value/></variable> per entry; a null value becomes empty text.
   */
  public Document createVariablesDocument() {
    Document newdoc = new XmlDocument();

    Node variablesNode = newdoc.createElement("variables");
    Node uniqueNumberVariablesNode = newdoc.createElement("uniqueNumberVariables");
    Node globalVariablesNode = newdoc.createElement("globalVariables");

    newdoc.appendChild(variablesNode); 
    {
      variablesNode.appendChild(uniqueNumberVariablesNode);
      variablesNode.appendChild(globalVariablesNode);


      if (log.isDebugEnabled()) {
        log.debug("UniqueNumberVariablen Anzahl: " + uniqueNumberVector.size());
      }
      for (int i = 0; i < uniqueNumberVector.size(); i++) {
        Object[] entry = (Object[]) uniqueNumberVector.elementAt(i);
        uniqueNumberVariablesNode.appendChild(makeVariableNode(newdoc, entry[0].toString(),
            entry[1] == null ? "" : entry[1].toString()));
      }

        for (int i = 0; i < varList.size(); i++) {
          Object[] entry = (Object[]) varList.elementAt(i);
          globalVariablesNode.appendChild(makeVariableNode(newdoc, entry[0].toString(),
              entry[1] == null ? "" : entry[1].toString()));
        }
    }
    return newdoc;
  }


  /**
   * Clears both lists first, so the document replaces the current contents rather than merging
   * with them. If a section element is missing, item(0) is null and the loop throws. The catch
   * only prints, so if only the global section is missing, the unique numbers are already loaded.
   */
  private void parse(Document VariablesDocument) {
    Node runNode;
    
    if ((uniqueNumberVector != null) && (uniqueNumberVector.size() > 0)) {
      uniqueNumberVector.removeAllElements();
    }
    if ((varList != null) && (varList.size() > 0)) {
      varList.removeAllElements();
    }
    
    try {
      VariablesDocument.getDocumentElement().normalize();

      Node uniqueNumberVariablesNode = 
        VariablesDocument.getElementsByTagName("uniqueNumberVariables").item(0);
          
      for (runNode = uniqueNumberVariablesNode.getFirstChild(); 
           runNode != null; runNode = runNode.getNextSibling()) {
 
        if (runNode.getNodeName().equals("variable")) {
          // parseVariable can return null, and such entries are skipped.
          Object[] variable = parseVariable(runNode);
          if (variable != null) {
            uniqueNumberVector.addElement(variable);
          }
        }
      }

      Node globalVariablesNode = VariablesDocument.getElementsByTagName("globalVariables").item(0);

      for (runNode = globalVariablesNode.getFirstChild(); 
           runNode != null; runNode = runNode.getNextSibling()) {

        if (runNode.getNodeName().equals("variable")) {
          Object[] variable = parseVariable(runNode);
          if (variable != null) {
            varList.addElement(variable);
          }
        }
      }
    } catch (Exception e) {
      System.err.println("Es fehlt ein oder mehrere Tag(s) in der Datei \"" + filename + "\"");
      e.printStackTrace();
    }
  }


  /**
   * Returns a trimmed {name, value}; a <variable> without a <name> returns null. An empty <name>
   * element throws on getFirstChild() and is caught, also returning null.
   */
  private Object[] parseVariable(Node VariableNode) {
    Object[] variable = new Object[2];
    Node runNode;

    try {
      for (runNode = VariableNode.getFirstChild(); 
           runNode != null;
           runNode = runNode.getNextSibling()) {
        
        if (runNode.getNodeName().equals("name")) {
          variable[0] = runNode.getFirstChild().getNodeValue().toString().trim();
        }

        if (runNode.getNodeName().equals("value")) {
          if(runNode.getFirstChild() == null) {
            variable[1] = null;
          } else {
            variable[1] = runNode.getFirstChild().getNodeValue().toString().trim();
          }
        }
      }

      if(variable[0] == null) {
        return null;
      } else {
        return variable;
      }

    } catch (Exception e) {
      System.err.println("Es fehlt ein oder mehrere Tag(s) unter dem Tag <variable> in der Datei \"" + 
                         filename + "\"");
      e.printStackTrace();
      return null;
    }
  }


  /**
   * Increments before returning, so a stored "7" becomes "8" and 8 is returned. An unknown name is
   * added with "0" and returns 0, and its next call returns 1. A non-numeric stored value makes
   * parseLong throw to the caller.
   */
  public long getNewUniqueNumber(String uniqueNumberVarName) {
    for (int i = 0; i < uniqueNumberVector.size(); i++) {
      Object[] entry = (Object[]) uniqueNumberVector.elementAt(i);
      if (entry[0].toString().equalsIgnoreCase(uniqueNumberVarName)) {
        long oldNumber;
        // The lock covers the read, the increment and the assignment.
        synchronized(entry[0]) {
          oldNumber = Long.parseLong(entry[1].toString());
          entry[1] = String.valueOf(++oldNumber);
        }
        save();
        return oldNumber;
      }
    }
    addUniqueNumberVar(uniqueNumberVarName);
    return 0;
  }

  private void addUniqueNumberVar(String name) {
    addUniqueNumberVar(name, 0);
  }

  private void addUniqueNumberVar(String name, long value) {
    for (int i = 0; i < uniqueNumberVector.size(); i++) {
      Object[] entry = (Object[]) uniqueNumberVector.elementAt(i);
      // A name that already exists, ignoring case, keeps its value, and the file is not rewritten.
      if (entry[0].toString().equalsIgnoreCase(name)) {
        return;
      }
    }
    Object[] variable = {name, "" + value};
    uniqueNumberVector.addElement(variable);

    save();
  }


  /**
   * The loop does not stop at the first hit, so every entry matching the name ignoring case gets
   * the value. An unknown name is appended. Every call rewrites the file.
   */
  public void setVar(String name, String value) {
    boolean founded = false;
    for (int i = 0; i < varList.size(); i++) {
      Object[] entry = (Object[]) varList.elementAt(i);
      if (entry[0].toString().equalsIgnoreCase(name)) {
        founded = true;
        entry[1] = value;
      }
    }

    if (!founded) {
      Object[] variable = {name, value};

      varList.addElement(variable);
    }

    save();
  }

  public String getVar(String name) {
    for (int i = 0; i < varList.size(); i++) {
      Object[] entry = (Object[]) varList.elementAt(i);
      if (entry[0].toString().equalsIgnoreCase(name)) {
        return entry[1] == null ? null : entry[1].toString();
      }
    }
    return null;
  }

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
  public void setConfigdir(String newConfigdir) {
    this.configdir = newConfigdir;
    // The prefix is applied only while the filename has no separator, so a second call does not
    // stack directories. The directory is concatenated directly, e.g. "conf/" + "variables.xml",
    // so it needs its trailing separator.
    if (filename.indexOf(File.separator) == -1) {
      this.filename = configdir+filename;
    }
  }
  
  public String getConfigdir() {
    return configdir;
  }
}
