/*
 * Turns one response XML file into a ReportWriterResponseEntry. parse builds a non-validating JDOM
 * document and hands the root and its namespace to four independent readers: files, log files,
 * variables and result. Each looks up its element in the root's namespace and sets an empty
 * collection or default values when the element is absent, so no part of the entry is left null.
 */
package com.lh.spooler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class ReportWriterResponseParser {

  public ReportWriterResponseParser() {
    super();
  }

  /**
   * PARSE FILE
   * @param aFile
   * @return
   * @throws Exception
   */
  public ReportWriterResponseEntry parse(File aFile) throws Exception {
    ReportWriterResponseEntry entry = new ReportWriterResponseEntry();
    SAXBuilder builder = new SAXBuilder(false);
    // do not resolve external entities
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // A missing or malformed file makes build throw, so parse fails without an entry.
    Document doc = builder.build(aFile);
    Element root = doc.getRootElement();
    // Children must carry the root's namespace to be found; elements in another namespace are
    // skipped.
    Namespace ns = root.getNamespace();

    parseFiles(entry, root, ns);
    parseLogFiles(entry, root, ns);
    parseVariables(entry, root, ns);
    parseResult(entry, root, ns);

    return entry;
  }

  private void parseVariables(ReportWriterResponseEntry aEntry, Element aElement, Namespace aNamespace) {
    Map<String, String> result = new HashMap<String, String>();
    // A missing variables element gives an empty map. A variable without a name attribute is
    // stored under "unknown", and a repeated name keeps the last value.
    Element element = aElement.getChild("variables", aNamespace);
    if (element != null) {
      List children = element.getChildren("variable", aNamespace);
      if (children != null) {
        Element variable;
        String name;
        for (Iterator it=children.iterator(); it.hasNext(); ) {
          variable = (Element) it.next();
          name = variable.getAttributeValue("name", "unknown");
          result.put(name, variable.getText());
        }
      }
    }
    aEntry.setVariables(result);
  }

  private void parseFiles(ReportWriterResponseEntry aEntry, Element aRoot, Namespace aNamespace) {
    List<ReportWriterResponseFile> result = new ArrayList<ReportWriterResponseFile>();
    Element element = aRoot.getChild("files", aNamespace);
    if (element != null) {
      List children = element.getChildren("file", aNamespace);
      if (children != null) {
        Element file;
        ReportWriterResponseFile responseFile;
        for (Iterator it=children.iterator(); it.hasNext(); ) {
          file = (Element) it.next();
          responseFile = new ReportWriterResponseFile();
          // href may be absent, leaving a null file name; document order is kept.
          responseFile.setFileName(file.getAttributeValue("href"));
          responseFile.setContentType(file.getAttributeValue("contentType", "text"));
          result.add(responseFile);
        }
      }
    }
    aEntry.setFiles(result);
  }

  private void parseLogFiles(ReportWriterResponseEntry aEntry, Element aRoot, Namespace aNamespace) {
    Set<ReportWriterResponseFile> result = new HashSet<ReportWriterResponseFile>();
    // Log files sit under an upper-case LOGFILES element and are read with the same file rules as
    // parseFiles.
    Element element = aRoot.getChild("LOGFILES", aNamespace);
    if (element != null) {
      List children = element.getChildren("file", aNamespace);
      if (children != null) {
        Element file;
        ReportWriterResponseFile responseFile;
        for (Iterator it=children.iterator(); it.hasNext(); ) {
          file = (Element) it.next();
          responseFile = new ReportWriterResponseFile();
          responseFile.setFileName(file.getAttributeValue("href"));
          responseFile.setContentType(file.getAttributeValue("contentType", "text"));
          result.add(responseFile);
        }
      }
    }
    aEntry.setLogFiles(result);
  }

  private void parseResult(ReportWriterResponseEntry aEntry, Element aRoot, Namespace aNamespace) {
    ReportWriterResponseResult result = new ReportWriterResponseResult();
    Element element = aRoot.getChild("result", aNamespace);
    if (element != null) {
      // A non-numeric returnCode throws NumberFormatException, which makes the whole parse fail.
      result.setReturnCode(Integer.parseInt(element.getAttributeValue("returnCode", "0")));
      result.setPriority(element.getAttributeValue("priority", "info"));
      // The locale comes from an attribute named "local".
      result.setLocale(element.getAttributeValue("local", "en_US"));
      // With the element present but empty, the message is an empty string rather than "OK".
      result.setMessage(element.getText());
    } else {
      result.setReturnCode(0);
      result.setLocale("en_US");
      result.setMessage("OK");
      result.setPriority("info");
    }
    aEntry.setResult(result);
  }

}
