/*
 * Imports printer definitions from an XML document into PrinterManager and reports each stage
 * through ImportProcessNotifier. A run can first delete the existing printers, then creates one
 * printer for each supported printer element, writes unsupported or rejected elements to a log
 * file in the work directory, and finally applies redirections between the printers created in
 * that run. Creation has two phases: createPrinters builds a PrinterDescriptor and a driver
 * descriptor from the child elements and keeps one PrinterImportItem per created printer, and
 * setRedirections then resolves the redirection targets by name from those items. A shared
 * RuntimeController flag lets cancelImport stop the loops early, and a canceled notice then
 * replaces the completed one.
 */
package de.welreren.spooler.printer.importing;

import com.lh.util.DOM;

import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.PrinterDriverDescriptorRegistry;
import de.welreren.spooler.printer.PrinterLocator;
import de.welreren.spooler.printer.PrinterManager;
import de.welreren.spooler.printer.exception.PrinterNameInUseException;
import de.welreren.spooler.printer.file.FilePrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.LPRPrinterDriverDescriptor;
import de.welreren.spooler.printer.oms2oms.OMS2OMSPrinterDriverDescriptor;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;
import de.welreren.util.RuntimeController;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * PrinterImportManager.
 * 
 */
public class PrinterImportManager {

  private static Logger log = Logger.getLogger("spooler.printer.import-manager");

  /**
   * File name, inside workDir, of the XML log that gets the printer elements that could not be
   * imported. Each run that has such elements overwrites the file.
   */
  public static final String NOT_SUPPORTED_PRINTERS_LOG = "printer-import-log.xml";
  
  // Attribute Names und Werte, wie sie in die XML geschrieben werden
  private static final String TYPE_ATTR = "Typ";
  /**
   * Attribute of each printer element that holds its name. It is also used in the log messages.
   */
  private static final String NAME_ATTR = "Name";

  // Node-Namen, wie sie in die XML geschrieben werden
  private static final String JF_TYPE_NODE = "JFtyp";
  /**
   * Child element names are compared with equalsIgnoreCase in createPrinterDescriptor and in the
   * driver builders, so the XML may use any letter case for them.
   */
  private static final String COMMENT_NODE = "Comment";
  private static final String REDIRECTION_NODE = "Redirection";
  private static final String REDIRECT_NODE = "redirect";
  private static final String HOLD_NODE = "Hold";
  private static final String MODEL_NODE = "Model";
  private static final String LOCATION_NODE = "Location";
  private static final String CONFIGURATION_NODE = "Configuration";
  private static final String CONVERTER_NODE = "Converter";
  private static final String RESOURCE_NODE = "Resource";
  private static final String PJL_ACTIVE_NODE = "PJLActiv";
  private static final String FILE_APPEND_NODE = "FileAppend";
  private static final String PJL_REQUEST_ACTIVE_NODE = "PJLRequestActiv";
  /**
   * HOST is read by the LPR, RAW and OMS2OMS builders, and RAW_PORT by both the RAW and the
   * OMS2OMS builder.
   */
  private static final String HOST = "Host";
  private static final String RAW_PORT = "RAWPort";
  private static final String LPD_PORT = "LPDPort";
  private static final String QUEUE = "Queue";
  private static final String DATA_FILE_FIRST = "DataFileFirst";
  private static final String FIXED_PORTS = "FixSendPorts";

  private PrinterManager printerManager;
  private ImportProcessNotifier processNotifier;
  private File workDir;
  /**
   * Cancel flag shared by cancelImport and the loops of a running import. With doImportAssync the
   * two run on different threads. One instance serves every run of this manager.
   */
  private RuntimeController runtimeController;

  /**
   * Each run reports through aNotifier, failures included. aWorkDir is the parent directory of the
   * log file.
   */
  public PrinterImportManager(
          PrinterManager aPrinterManager, 
          ImportProcessNotifier aNotifier,
          File aWorkDir) {

    super();
    this.printerManager = aPrinterManager;
    this.processNotifier = aNotifier;
    this.workDir = aWorkDir;
    this.runtimeController = new RuntimeController();
  } // PrinterImportManager

  public void cancelImport () {
    // Only sets the flag. The running loops check it before the next printer, so the printer being
    // processed still finishes. doImport clears the flag when it starts, so a cancel sent before
    // that point is lost.
    this.runtimeController.setCanceled(true);
  } // cancelImport

  /**
   * Import printer definitions asynchronously.
   */
  public void doImportAssync (
          final String aXMLString,
          final boolean aClearExistingPrinters) {

    // Each call starts a new thread that runs the synchronous doImport. The caller gets no handle,
    // so results arrive only through the notifier. Runs started this way at the same time share
    // one cancel flag.
    Thread lThread = new Thread (
            new Runnable () {
              @Override
              public void run() {
                doImport (aXMLString, aClearExistingPrinters);              
              } // run
            }
        );

    lThread.start();
  } // doImportAssync

  /**
   * Import printer definitions synchronously.
   */
  public void doImport (
          String aXMLString, 
          boolean aClearExistingPrinters) {

    try {
      // A null string and any parse error are both caught below and reported through
      // setImportFailed instead of being thrown to the caller.
      if (aXMLString == null) {
        throw new IllegalArgumentException ("XML string can't be NULL!");
      } // if

      Document myDoc = DOM.parseXmlString(aXMLString, false);
      doImport (myDoc, aClearExistingPrinters);
    }
    catch (Exception eExc) {
      PrinterImportManager.log.error("import failed: ", eExc);
      this.processNotifier.setImportFailed(eExc.getMessage());
    } // catch
  } // doImport
  
  private void doRemovePrinters() throws Exception {
    // The enumeration is taken once, before any deletion. An exception from
    // deletePrinterAndResolveConflicts stops the loop and reaches doImport's catch, so nothing is
    // imported and a failed notice is sent.
    Iterator lIter = this.printerManager.enumerate().iterator();
    while (lIter.hasNext() && ! this.runtimeController.isCanceled()) {
      PrinterDescriptor lDesc = (PrinterDescriptor) lIter.next();
      this.printerManager.deletePrinterAndResolveConflicts(lDesc.getPrinterLocator());
    } // while
  } // doRemovePrinters
  
  /**
   * Do the import.
   * 
   * If aClearExisitngPrinters is <code>true</code>, all existing printers will
   * be deleted before proceeding to import.
   *
   * @param aDocument the document of all the printers
   * @param aClearExistingPrinters <code>true</code> to remove all printer prior to import
   */
  public void doImport (Document aDocument, boolean aClearExistingPrinters) {
    try {
      if (aDocument == null) {
        throw new IllegalArgumentException ("document can't be NULL!");
      } // if

      this.processNotifier.setImportStarted();
      this.runtimeController.setCanceled(false);

      // Removal runs before creation so that old printers cannot hold names the import needs.
      if (aClearExistingPrinters) {
        this.doRemovePrinters();
      }

      // getElementsByTagName finds printer elements at any depth, in document order, and not only
      // the direct children of the root. This tag match is case-sensitive, unlike the checks on
      // child elements.
      NodeList lPrinterNodes = aDocument.getElementsByTagName("printer");
      ImportResult lResult = this.createPrinters (lPrinterNodes);
      // Redirections are applied only after all printers have been created, so a redirection may
      // name a printer that appears later in the document. This step also stops early on cancel.
      this.setRedirections (lResult.getImportItemMap());
      // The flag is read after both phases. A cancel during removal, creation or redirection
      // therefore gives a canceled notice with the counts reached so far; after a cancel during
      // removal both counts are 0.
      if (! this.runtimeController.isCanceled()) {
          this.processNotifier.setImportCompleted (
                  lResult.getNumberOfPrintersImportedSuccessfully(),
                  lResult.getNumberOfPrintersUnableToImport(), 
                  lResult.getLinkToLogFile());
      } else {
        this.processNotifier.setImportCanceled(
                lResult.getNumberOfPrintersImportedSuccessfully(), 
                lResult.getNumberOfPrintersUnableToImport(), 
                lResult.getLinkToLogFile());
      }
    }
    catch (Exception eExc) {
      // Exceptions from removal, creation, redirection or the notifier all end here. Printers
      // already created or deleted stay that way.
      PrinterImportManager.log.error("import failed: ", eExc);
      this.processNotifier.setImportFailed(eExc.getMessage());
    } // catch
  } // doImport
  
  
  /**
   * 
   * Legt Drucker entsprechend der angegebenen Daten an.
   * Nicht importierbare Drucker werden in eine Log-Datei im Arbeitsverzeichnis geschrieben.
   * 
   * @param aPrinterNodes die Drucker-Elemente
   * @return das Ergebnis des Imports
   * @throws Exception 
   */
  private ImportResult createPrinters (NodeList aPrinterNodes) throws Exception {
    ImportResult res = new ImportResult();
    // Maps each printer name to its import item, only for printers that createPrinter accepted.
    // Its size becomes the success count, and setRedirections looks up targets in it.
    Map importItemMap = new HashMap();
    // Collects printer elements that are unsupported or whose name was rejected. They are written
    // to the log file and counted as unable to import.
    List notSupportedPrinters = new ArrayList(); 
    
    // Cancel is checked before each node. The loop index covers all printer nodes, whether or not
    // they are imported.
    for (int i = 0; i < aPrinterNodes.getLength() && !this.runtimeController.isCanceled(); i++) {
      Node lCurNode = aPrinterNodes.item(i);
      if (lCurNode instanceof Element) {
        if (isPrinterSupported((Element) lCurNode)) {
          PrinterImportItem importItem = new PrinterImportItem();
          // Built outside the try, so a non-numeric type attribute here ends the whole import.
          PrinterDescriptor lPrinterDesc = createPrinterDescriptor((Element) lCurNode, importItem);
          try {
            // Only PrinterNameInUseException is handled per printer. Any other exception from
            // createPrinter leaves this method, so the import ends as failed and the log file is
            // not written.
            this.printerManager.createPrinter(lPrinterDesc);
            // The locator is read after createPrinter returns and is kept in the import item for
            // setRedirections.
            importItem.setId(lPrinterDesc.getPrinterLocator());
            importItemMap.put(lPrinterDesc.getName(), importItem);
            // Progress is the node index i. With three nodes where the second is unsupported, the
            // values sent are 0 and 2.
            this.processNotifier.setImportProgress(i);
          } catch (PrinterNameInUseException ex) {
            PrinterImportManager.log.error("Unable to import printer " + ((Element) lCurNode).getAttribute(NAME_ATTR), ex);
            notSupportedPrinters.add(lCurNode);
          }
          
        } else {
          PrinterImportManager.log.error("Unable to import printer " + ((Element) lCurNode).getAttribute(NAME_ATTR) + ": Printer not supported anymore");
          notSupportedPrinters.add(lCurNode);
        }
      }
    } // for
    // The log is written only when at least one element failed. The elements are serialized one
    // after another into the same file.
    if (notSupportedPrinters.size() > 0) {
      // FileWriter replaces any log from an earlier run. If the file cannot be opened, the
      // IOException leaves createPrinters and the import is reported as failed, although the
      // printers were already created.
      FileWriter writer = new FileWriter(new File(this.workDir, NOT_SUPPORTED_PRINTERS_LOG));
      try {
        Iterator it = notSupportedPrinters.iterator();
        while (it.hasNext()) {
          DOM.serialize((Element)it.next(), writer);
        }
        writer.flush();
      } catch (Exception ex) {
        PrinterImportManager.log.error("Unable to write log file for not supported printers", ex);
      } finally {
        // close runs even after a write error, and its own failure is only logged, so the counts
        // are still returned.
        try {
          writer.close();
        } catch (Exception e) {
          PrinterImportManager.log.error("Unable to close writer for not supported printers' log", e);
        }
      }
    }
    // Both counts come from the collections. With 5 printer elements, one unsupported and one name
    // clash, the result is 3 imported and 2 unable to import.
    res.setNumberOfPrintersImportedSuccessfully(importItemMap.size());
    res.setNumberOfPrintersUnableToImport(notSupportedPrinters.size());
    res.setImportItemMap(importItemMap);
    return res;
  } // createPrinters
 
  /**
   * Checks if the given printer (element) is supported. A printer is supported if its printer type
   * is LPR (0), file (1), RAW (2), OMS2OMS (4) or management (5).
   *      
   * @param aElement the printer element
   * @return <code>true</code> if the printer type is supported
   */
  private boolean isPrinterSupported(Element aElement) {
    boolean res = false;
    // getPrinterType throws NumberFormatException for a non-numeric type attribute. This call,
    // made before createPrinterDescriptor, is the first place where such a value stops the import.
    int printerType = this.getPrinterType(aElement);
    if (printerType == 0) {
      res = true;
    } else if (printerType == 1) {
      res = true;
    } else if (printerType == 2) {
      res = true;
    } else if (printerType == 4) {
      res = true;
    } else if (printerType == 5) {
      res = true;
    }   
    return res;
  } // isPrinterSupported
 
 
  /**
   * Setzt die Umleitungen zu anderen Druckern.
   * 
   * @param aImportItemMap die importierten Drucker, nach Namen
   * @throws Exception
   */
  private void setRedirections (Map aImportItemMap) throws Exception {
    Iterator lIter = aImportItemMap.entrySet().iterator();
    // HashMap iteration order is not specified, so redirections are applied in no particular
    // order.
    while (lIter.hasNext() && !this.runtimeController.isCanceled()) {
      Map.Entry lElement = (Map.Entry) lIter.next();
      PrinterImportItem importItem = (PrinterImportItem) lElement.getValue();
      // Only items with a non-empty redirection name are processed. A null name comes from an
      // empty Redirection element or from a missing one.
      if ((importItem.getRedirectionPrinterName() != null) && (importItem.getRedirectionPrinterName().length() > 0)) {
        PrinterLocator fromPrinter = importItem.getId();
        PrinterLocator toPrinter = null;
        String toPrinterName = importItem.getRedirectionPrinterName();
        // The target is looked up by exact, case-sensitive name among the printers created in this
        // run; existing printers are not in the map. A missing target is logged, the source keeps
        // no redirection, and the import totals do not change.
        PrinterImportItem item = (PrinterImportItem) aImportItemMap.get(toPrinterName);
        if (item != null) {
          toPrinter = item.getId();
        } else {
          PrinterImportManager.log.error("Unable to set redirection of printer " + fromPrinter + ": Couldn't find PrinterLocator of destinating printer with the name " + toPrinterName);
          continue;              
        }
        // A failure of redirectPrinter is logged for that pair only, so the remaining redirections
        // still run.
        try {
          this.printerManager.redirectPrinter(fromPrinter, toPrinter);
        } catch (Exception ex) {
          PrinterImportManager.log.error("Unable to set redirection from printer " + fromPrinter + " to printer" + toPrinter, ex);
        }
      }
    }
  } // setRedirections
  
  /**
   * Erzeugt ein PrinterDescriptor-Objekt abhängig von dem Drucker-Typ des angegebenen Elements
   * 
   * @param aPrinterElement das Drucker-Element
   * @param aImportItem nimmt Name und Umleitungsziel des Druckers auf
   * @return der erzeugte PrinterDescriptor
   */
  private PrinterDescriptor createPrinterDescriptor (Element aPrinterElement, PrinterImportItem aImportItem) {
    // Only the name attribute, the listed child elements and the driver chosen by type are copied;
    // other child elements are ignored.
    PrinterDescriptor res = new PrinterDescriptor();
    res.setName(aPrinterElement.getAttribute(NAME_ATTR));
    aImportItem.setName(res.getName());
    NodeList childs = aPrinterElement.getChildNodes();
    for (int i = 0; i < childs.getLength() ; i++) {
      Node child = childs.item(i);
      if (child instanceof Element) {
        // An empty element such as an empty Comment gives a null value.
        String value = child.getFirstChild() == null ? null : child.getFirstChild().getNodeValue();
        // Each child has its own try, so a value that a setter rejects is logged as a warning, and
        // the other fields and the printer itself are still imported.
        try {
          // JFtyp and Configuration both set the configuration, so when both are present the one
          // later in the document wins.
          if (child.getNodeName().equalsIgnoreCase(JF_TYPE_NODE)) {
            res.setConfiguration(value);
          }
          else if (child.getNodeName().equalsIgnoreCase(COMMENT_NODE)) {
            res.setDescription(value);
          }
          else if (child.getNodeName().equalsIgnoreCase(REDIRECT_NODE)) {
            // Boolean.valueOf is true only for the text true in any letter case. Other text, such
            // as yes, 1 or true with spaces around it, gives false; the same holds for every flag
            // below.
            res.setRedirected(value == null ? false : Boolean.valueOf(value).booleanValue());
          }
          else if (child.getNodeName().equalsIgnoreCase(HOLD_NODE)) {
            res.setPaused(value == null ? false : Boolean.valueOf(value).booleanValue());
          }
          else if (child.getNodeName().equalsIgnoreCase(REDIRECTION_NODE)) {
            // The redirection target is stored here only as a name. setRedirections turns it into
            // a locator after all printers exist.
            aImportItem.setRedirectionPrinterName(value);
          }
          else if (child.getNodeName().equalsIgnoreCase(MODEL_NODE)) {
            res.setModel(value);
          }
          else if (child.getNodeName().equalsIgnoreCase(LOCATION_NODE)) {
            res.setLocation(value);
          }
          else if (child.getNodeName().equalsIgnoreCase(CONFIGURATION_NODE)) {
            res.setConfiguration(value);
          }
          else if (child.getNodeName().equalsIgnoreCase(CONVERTER_NODE)) {
            res.setPrintDataConvertor(value);
          }
        } catch (Exception ex) {
          // value is not accepted
          PrinterImportManager.log.warn("skipped value " + value + " for node name " + child.getNodeName(), ex);
        }
      }
    }
    // The type attribute is parsed a second time here to choose the driver builder.
    res.setDriverDescriptor(createPrinterDriver(getPrinterType(aPrinterElement), aPrinterElement));
    return res;
  } // createPrinterDescriptor
  
  private int getPrinterType (Element aPrinterElement) {
    String typeAttribute = aPrinterElement.getAttribute(TYPE_ATTR);
    // DOM getAttribute returns an empty string when the attribute is absent, so a missing type
    // attribute means type 0, the LPR driver. Spaces or other non-digit characters make parseInt
    // throw NumberFormatException.
    return (typeAttribute != null && typeAttribute.length() != 0) ? Integer.parseInt(typeAttribute) : 0;
  }
  
  private AbstractPrinterDriverDescriptor createPrinterDriver (int aPrinterType, Element aPrinterElement) {
    AbstractPrinterDriverDescriptor res = null;
    // Type numbers map as follows: 0 LPR, 1 file, 2 RAW, 4 OMS2OMS, 5 management. Type 3 and any
    // other number get a null driver.
    if (aPrinterType == 0) {
      res = createLPRPrinterDriver(aPrinterElement);
    } else if (aPrinterType == 1) {
      res = createFilePrinterDriver(aPrinterElement);
    } else if (aPrinterType == 2) {
      res = createRAWPrinterDriver(aPrinterElement);
    } else if (aPrinterType == 3) {
      res = createUnknownPrinterDriver(aPrinterElement);
    } else if (aPrinterType == 4) {
      res = createOms2OmsPrinterDriver(aPrinterElement);
    } else if (aPrinterType == 5) {
      res = createManagementPrinterDriver(aPrinterElement);
    } else {
      res = createUnknownPrinterDriver(aPrinterElement);
    }
    return res;
  } // createPrinterDriver
  
  
  private AbstractPrinterDriverDescriptor createUnknownPrinterDriver(Element aPrinterElement) {
    /*
     * unknown printer types get no driver
     */
    return null;
  } // createUnknownPrinterDriver
  
  /**
   * Füllt ein LPRPrinterDriverDescriptor-Objekt mit den entsprechenden Werten
   * aus dem angegebenen Element aus und gibt dieses zurück.
   * 
   * @param aPrinterElement das Drucker-Element
   * @return der Treiber-Deskriptor
   */
  private AbstractPrinterDriverDescriptor createLPRPrinterDriver (Element aPrinterElement) {
    // Starts from the registry's LPR descriptor, so fields whose elements are missing keep
    // whatever the registry set.
    LPRPrinterDriverDescriptor res = PrinterDriverDescriptorRegistry.createLPRPrinterDriverDescriptor();
    
    NodeList childs = aPrinterElement.getChildNodes();
    for (int i = 0; i < childs.getLength() ; i++) {
      Node child = childs.item(i);
      if (child instanceof Element) {
        String value = child.getFirstChild() == null ? null : child.getFirstChild().getNodeValue();
        if (child.getNodeName().equalsIgnoreCase(HOST)) {
          res.setHostName(value);
        }
        if (child.getNodeName().equalsIgnoreCase(LPD_PORT)) {
          // An empty LPDPort element gives the port text 9100. With no LPDPort element at all,
          // setPort is not called and the registry value stays. The port is kept as a string and
          // is not checked here.
          res.setPort((value != null && value.length() != 0) ? value : String.valueOf(9100));
        }
        if (child.getNodeName().equalsIgnoreCase(QUEUE)) {
          res.setQueue(value);
        }
        if (child.getNodeName().equalsIgnoreCase(PJL_ACTIVE_NODE)) {
          res.setPjlCompatible(value == null ? false : Boolean.valueOf(value).booleanValue());
        }
        if (child.getNodeName().equalsIgnoreCase(DATA_FILE_FIRST)) {
          res.setDataFileFirst(value == null ? false : Boolean.valueOf(value).booleanValue());
        }
        if (child.getNodeName().equalsIgnoreCase(FIXED_PORTS)) {
          // FixSendPorts sets setStandardPortsOnly.
          res.setStandardPortsOnly((value == null ? false : Boolean.valueOf(value).booleanValue()));
        }
      }
    }
    
    return res;
  } // createLPRPrinterDriver
  
  

  /**
   * Füllt ein FilePrinterDriverDescriptor-Objekt mit den entsprechenden Werten
   * aus dem angegebenen Element aus und gibt dieses zurück.
   * 
   * @param aPrinterElement das Drucker-Element
   * @return der Treiber-Deskriptor
   */
  private AbstractPrinterDriverDescriptor createFilePrinterDriver (Element aPrinterElement) {
    // Follows the same pattern as the LPR builder: start from the registry descriptor and override
    // only the fields whose elements appear.
    FilePrinterDriverDescriptor res = PrinterDriverDescriptorRegistry.createFilePrinterDriverDescriptor();
    
    NodeList childs = aPrinterElement.getChildNodes();
    for (int i = 0; i < childs.getLength() ; i++) {
      Node child = childs.item(i);
      if (child instanceof Element) {
        String value = child.getFirstChild() == null ? null : child.getFirstChild().getNodeValue();
        if (child.getNodeName().equalsIgnoreCase(RESOURCE_NODE)) {
          // Resource holds the output file name. A null value from an empty element is passed on
          // as it is.
          res.setOutputFileName(value);
        }
        if (child.getNodeName().equalsIgnoreCase(PJL_ACTIVE_NODE)) {
          res.setPjlCompatible(value == null ? false : Boolean.valueOf(value).booleanValue());
        }
        if (child.getNodeName().equalsIgnoreCase(FILE_APPEND_NODE)) {
          res.setAppendData(value == null ? false : Boolean.valueOf(value).booleanValue());
        }
      }
    }
    
    return res;
  } // createFilePrinterDriver
  
  /**
   * Füllt ein RAWPrinterDriverDescriptor-Objekt mit den entsprechenden Werten
   * aus dem angegebenen Element aus und gibt dieses zurück.
   * 
   * @param aPrinterElement das Drucker-Element
   * @return der Treiber-Deskriptor
   */
  private AbstractPrinterDriverDescriptor createRAWPrinterDriver (Element aPrinterElement) {
    RAWPrinterDriverDescriptor res = PrinterDriverDescriptorRegistry.createRAWPrinterDriverDescriptor();
    
    NodeList childs = aPrinterElement.getChildNodes();
    for (int i = 0; i < childs.getLength() ; i++) {
      Node child = childs.item(i);
      if (child instanceof Element) {
        String value = child.getFirstChild() == null ? null : child.getFirstChild().getNodeValue();
        if (child.getNodeName().equalsIgnoreCase(HOST)) {
          res.setHostName(value);
        }
        if (child.getNodeName().equalsIgnoreCase(RAW_PORT)) {
          // RAWPort, not LPDPort, sets the port here, with the same 9100 fallback for an empty
          // element.
          res.setPort((value != null && value.length() != 0) ? value : String.valueOf(9100));
        }
        if (child.getNodeName().equalsIgnoreCase(PJL_ACTIVE_NODE)) {
          res.setPjlCompatible(value == null ? false : Boolean.valueOf(value).booleanValue());
        }
        if (child.getNodeName().equalsIgnoreCase(PJL_REQUEST_ACTIVE_NODE)) {
          // PJLRequestActiv turns on PJL feedback and is read separately from PJLActiv.
          res.setPjlFeedbackEnabled(value == null ? false : Boolean.valueOf(value).booleanValue());
        }
      }
    }
    
    return res;
  } // createRAWPrinterDriver
  
  /**
   * Erzeugt ein ManagementPrintDriver.
   * 
   * @param aPrinterElement das Drucker-Element
   * @return der Treiber-Deskriptor
   */
  private AbstractPrinterDriverDescriptor createManagementPrinterDriver (Element aPrinterElement) {
    // The management driver reads nothing from the element; the registry descriptor is returned as
    // it is.
    return PrinterDriverDescriptorRegistry.createManagementPrinterDriverDescriptor();
  }
  
  /**
   * Füllt ein OMS2OMSPrinterDriverDescriptor-Objekt mit den entsprechenden Werten
   * aus dem angegebenen Element aus und gibt dieses zurück.
   * 
   * @param aPrinterElement das Drucker-Element
   * @return der Treiber-Deskriptor
   */
  private AbstractPrinterDriverDescriptor createOms2OmsPrinterDriver (Element aPrinterElement) {
    // Only Host and RAWPort are read for this type, with the same 9100 fallback; the PJL elements
    // are ignored.
    OMS2OMSPrinterDriverDescriptor res = PrinterDriverDescriptorRegistry.createOMS2OMSPrinterDriverDescriptor();
    
    NodeList childs = aPrinterElement.getChildNodes();
    for (int i = 0; i < childs.getLength() ; i++) {
      Node child = childs.item(i);
      if (child instanceof Element) {
        String value = child.getFirstChild() == null ? null : child.getFirstChild().getNodeValue();
        if (child.getNodeName().equalsIgnoreCase(HOST)) {
          res.setHostName(value);
        }
        if (child.getNodeName().equalsIgnoreCase(RAW_PORT)) {
          res.setPort((value != null && value.length() != 0) ? value : String.valueOf(9100));
        }
      }
    }
    
    return res;
  } // createOms2OmsPrinterDriver
  

  /**
   * Carries the outcome of createPrinters back to doImport: the two counts for the final notice,
   * the map from name to import item used by setRedirections, and the log-file link passed on with
   * the final notice.
   */
  private class ImportResult {

    private int numberOfPrintersImportedSuccessfully;
    private int numberOfPrintersUnableToImport;
    private URL linkToLogFile;
    private Map importItemMap;
    
    public ImportResult () {
      super();
    } // ImportResult

    public Map getImportItemMap() {
      return this.importItemMap;
    }

    public void setImportItemMap(Map aImportItemMap) {
      this.importItemMap = aImportItemMap;
    }

    public URL getLinkToLogFile() {
      return this.linkToLogFile;
    }

    public void setLinkToLogFile(URL aLinkToLogFile) {
      this.linkToLogFile = aLinkToLogFile;
    }

    public int getNumberOfPrintersImportedSuccessfully() {
      return this.numberOfPrintersImportedSuccessfully;
    }

    public void setNumberOfPrintersImportedSuccessfully(int aNumberOfPrintersImportedSuccessfully) {
      this.numberOfPrintersImportedSuccessfully = aNumberOfPrintersImportedSuccessfully;
    }

    public int getNumberOfPrintersUnableToImport() {
      return this.numberOfPrintersUnableToImport;
    }

    public void setNumberOfPrintersUnableToImport(int aNumberOfPrintersUnableToImport) {
      this.numberOfPrintersUnableToImport = aNumberOfPrintersUnableToImport;
    }
    
  }
} // PrinterImportManager
