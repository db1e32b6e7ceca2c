/*
 * Moves an incoming spool input file into a destination folder and returns the data file that
 * ended up there. A plain file is moved as-is. A .vol file is parsed as XML: it names a linked
 * data file and lists variables, which are copied into the caller's map. The linked file is moved
 * first, then the .vol file is moved after it. Name variables are set from the data file's base
 * name. Every failure in the .vol path ends in a RuntimeException.
 */
package com.lh.spooler.workflow.Util;

import com.lh.util.Files;
import com.lh.util.XmlDocument;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

public class MoveDataFilesUtil
{
  protected static final Logger log = Logger.getLogger("spooler.job-handler.utils");

  /**
   * Move file aSourceFile to the directory aDestinationFolder
   * 
   * @param aDestinationFolder
   * @param aSourceFile
   * @param aVars
   * @param aSetJobPrinter
   *          - should we set a variable JOBPRINTER to the base name of the
   *          file linked by the .vol-file
   * @return the moved data file
   * @throws Exception
   */
  public static File moveInputDataFile(File aDestinationFolder, File aSourceFile, Map aVars, boolean aSetJobPrinter) throws Exception
  {
    File dataFile;
    // The suffix test ignores case, so "JOB.VOL" also takes the .vol path.
    if(aSourceFile.getName().toLowerCase().endsWith(".vol"))
    {
      // Input-Datei .vol
      dataFile = moveInputVolFile(aDestinationFolder, aSourceFile, aVars, aSetJobPrinter);
    }
    else
    {
      // Input-Datei aber kein .vol
      dataFile = new File(aDestinationFolder, aSourceFile.getName());
      Files.move(aSourceFile, dataFile);
    }
    return dataFile;
  }

  private static File moveInputVolFile(File aDestinationFolder, File aSourceFile, Map aVars, boolean aSetJobPrinter) throws Exception
  {
    // A null result means loading or parsing failed and was already logged; it leads to the
    // exception at the end.
    Document volDoc = loadVolFile(aSourceFile);
    if(volDoc != null)
    {
      // Link lesen
      Node fileLinkNode = volDoc.getElementsByTagName("FileLink").item(0);
      // The FileLink element's first child text, trimmed, is used as the path. A relative path
      // resolves against the process working directory.
      String filename = fileLinkNode.getFirstChild().getNodeValue().trim();
      File fileLink = new File(filename);
      if(fileLink.exists())
      {
        // variables lesen
        Node variablesNode = volDoc.getElementsByTagName("variables").item(0);
        if(variablesNode != null && variablesNode.getFirstChild() != null)
        {
          Node runNode = variablesNode.getFirstChild();
          // Walks the direct children of the variables element. Only nodes named "variable" are
          // used, so whitespace text nodes between them are skipped.
          while(runNode != null)
          {
            if(runNode.getNodeName().equals("variable"))
            {
              Element variableElement = (Element) runNode;
              String name = variableElement.getAttribute("name");
              // The value stays empty when the value element has no child node, e.g. <value/>.
              String value = "";
              Node valueNode = variableElement.getElementsByTagName("value").item(0);
              if(valueNode.getFirstChild() != null)
              {
                value = valueNode.getFirstChild().getNodeValue().toString().trim();
              }
              // Names are upper-cased, so "name" and "NAME" share one key. A later duplicate
              // overwrites the earlier value.
              aVars.put(name.toUpperCase(), value);
            }
            runNode = runNode.getNextSibling();
          }
        }

        // Data-Datei in die InputFolder verschieben
        File linkFileMoved = new File(aDestinationFolder, fileLink.getName());
        Files.move(fileLink, linkFileMoved);

        // Variable für den Dateinamen ohne Endung setzen
        if(linkFileMoved.exists())
        {
          String fName = linkFileMoved.getName();
          String baseName = fName;
          // Strips only the last extension: "a.b.pdf" gives "a.b". A leading dot is not an
          // extension, so ".profile" stays ".profile" because lastIndexOf returns 0.
          if(fName.lastIndexOf(".") > 0) // was wurde schon nicht alles
                                          // gesehen?
            baseName = fName.substring(0, fName.lastIndexOf("."));
          if(aSetJobPrinter)
            aVars.put("JOBPRINTER", baseName);
          aVars.put("SHOWNAME", baseName);
          aVars.put("BASENAME", baseName);

          // .vol-Datei verschieben
          File moveToVolFile = new File(aDestinationFolder, aSourceFile.getName());
          // The .vol file is moved only after the data file has been confirmed in place, so both
          // end up in the same folder.
          Files.move(aSourceFile, moveToVolFile);
          if(moveToVolFile.exists())
          {
            // alles prima
            return linkFileMoved;
          }
          else
          {
            throw new RuntimeException("can't not move .vol file [" + aSourceFile.getAbsolutePath() + "] to the new location ["
                                       + moveToVolFile.getAbsolutePath() + "]");
          }
        }
        else
        {
          throw new RuntimeException("can't move .vol's file-link [" + fileLink.getAbsolutePath() + "] to the new location ["
                                     + linkFileMoved.getAbsolutePath() + "]");
        }
      }
      else
      {
        throw new RuntimeException("can't find .vol's file-link [" + fileLink.getAbsolutePath() + "]");
      }
    }
    else
    {
      throw new RuntimeException("can't parse .vol file [" + aSourceFile.getAbsolutePath() + "]");
    }
  }

  private static Document loadVolFile(File aFile)
  {
    Document loaddoc = null;
    String filename = aFile.toString();
    try
    {
      // Parse errors are logged with column, line and URI, and loaddoc stays null. Other failures
      // fall through to the outer catch.
      try
      {
        loaddoc = new XmlDocument(aFile);
        loaddoc.getDocumentElement().normalize();
        // A wrong root name is only logged; the document is still returned and used.
        if(!loaddoc.getFirstChild().getNodeName().equals("vol"))
          log.error(" Der erste <Tag>  ist nicht \"vol\"");
      }
      catch(SAXParseException err)
      {
        // Diese Zeilen stellen sicher, dass der Fehler
        // dokumentiert wurde.
        log.error("Xml-Syntax-Fehler in der Datei \"" + filename + "\"");
        log.error("** Parsing error" + ", column " + err.getColumnNumber() + ", line " + err.getLineNumber() + ", uri "
                  + err.getSystemId());
        log.error("   " + err.getMessage());
      }
    }
    catch(Exception e)
    {
      log.error("can't read .vol file", e);
    }
    return loaddoc;
  }
}
