/*
 * Holds the spooler's configuration in three layers: static installation directories set by the
 * init methods, static key/value settings loaded once from spooler.properties when the class
 * loads, and per-instance settings read from and written to an XML file. load reads the file named
 * by filename, checks its root, and hands the tree to parse, which fills the fields and the
 * printers map and then notifies every registered DataChangedListener. save and getConfigDocument
 * both build a fresh tree through createConfigDocumentWithoutAdditionalTags; only the latter adds
 * a "serno" element. Instance field defaults are built from the static directories when an object
 * is constructed, so init has to run before any Config is created.
 */
package com.lh.spooler;

import com.lh.util.XmlDocument;

import de.welreren.util.HashUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXParseException;

/**
 * Printer access goes through a synchronized map and listener registration uses copy-on-write
 * vectors. The scalar settings are plain fields with no locking, so readers on other threads get
 * no ordering guarantee for them.
 */
public class Config {

    /**
     * Used for printer-loading progress and debug output in load and parse, and by the static
     * block when spooler.properties is missing; it is declared before that block so it is already
     * set when the block runs.
     */
    private static final Logger log = Logger.getLogger("spooler.config");
    /**
     * Resourcen Bundle für die Mehrsprachigkeit
     */
    public static ResourceBundleWrapper res;

    /**
     * Verzeichnis, in das die gesamte OMS-Installation vorgenommen wurde.
     */
    public static String InstallDir = "";

    /**
     * Systemverzeichnis. Über Unterverzeichnisse: ../bin, ../etc, ../help, ../log, ../tmp.
     */
    public static String SystemDir = "";

    /**
     * Datenverzeichnis.
     */
    public static String DataDir   = "";

    /**
     * Verzeichnis für Konfigurations-Dateien.
     */
    public static String ConfigDir = "";

    /**
     * Verzeichnis für Logging-Dateien.
     */
    public static String LogDir    = "";

    /**
     * Arbeitsverzeichnis für div. Aufträge.
     */
    public static String WorkDir = "";

    /**
     * Systemweites Temp Verzeichnis
     */
    public static String TEMP_DIR = "";

    /**
     * Built from DataDir when the object is constructed, so a DataDir of "/opt/oms/" gives
     * "/opt/oms/Jobs/"; if init has not run yet, DataDir is "" and the value is the relative
     * "Jobs/".
     */
    private String       spoolJobsDirectory    = DataDir + "Jobs" + File.separator;
    private String       spoolInputDirectory   = DataDir + "SpoolIn" + File.separator;
    private boolean      directoryScan         = false;
    /**
     * Each row is {path, file pattern}. It is written as one "directory" element with "path" and
     * "fileTyp" children per row, and parse replaces the whole array with one row per "directory"
     * element found.
     */
    private Object[][]   directory             = { { InstallDir + "scan", "*.dat" } };
    /**
     * Package-private so code in the same package can read it; setConfigdir may prefix it with the
     * config directory, and load and save both use it as the file path.
     */
    String               filename;
    /**
     * Written as the "scanTime" element and read back by parse only when that element is present.
     */
    private int          scanTime              = 5;
    /**
     * Written under the "LPD" element as "Port" together with LPDactiv and LPDTimeout.
     */
    private int          LPDPort               = 515;
    private boolean      LPDactiv              = true;
    private int          LPDTimeout            = 1200;
    private boolean      singularActiv         = false;

    /**
     * Passwort-Hash, wird im Tag "PictureType" gespeichert.
     */
    private String       passwordHash          = "oms";

    /**
     * Never changed in place. add and remove swap in a modified clone, so fireDataChanged can walk
     * the vector it captured without holding the lock.
     */
    private transient Vector                       DataChangedListeners;
    /**
     * Captured from WorkDir at construction, e.g. "/opt/oms/work/" gives "/opt/oms/work/sapfiles";
     * it is not a live link to WorkDir.
     */
    private String       SAPDirectory          = WorkDir + "sapfiles";
    private String       UPSDirectory          = WorkDir + "O2O";
    private String       singularQueues        = "";
    private String       configdir             = "";
    private boolean      singularAll           = false;
    private String       SAPUser               = "";
    private String       SAPPassword           = "";
    private String       SAPHostName           = "";
    private String       SAPSystemNo           = "";
    private String       SAPMandant            = "";
    private boolean      SAPactiv              = false;
    /**
     * Persisted as the "acceptNewJobs" attribute of "BCXOM". A missing or empty attribute reads
     * back as true.
     */
    private boolean      isBCXOMAcceptingNewJobs = true;
    /**
     * Set only by the String constructor or by setLocalAddress, or by parse when a non-empty
     * "LocalAddress" element is present; the no-argument constructor leaves it null.
     */
    private String       localAddress;
    private String       ROMS                  = "";
    private boolean      printerErrorStopOn    = false;
    private String       SernoName             = "";
    private String       SernoCompany          = "";
    private String       SernoKey              = "";
    private String       SernoDescription      = "";
    /**
     * SernoIsOK and the four Serno flags after it are filled from DN's getters in checkDN and
     * save. parse never reads them from the XML.
     */
    private boolean      SernoIsOK             = false;
    private boolean      SernoBC_XOM           = false;
    private boolean      SernoBC_XOM_Load_Balancing = false;
    private boolean      SernoBC_XOM_Fail_over = false;
    private boolean      SernoTestInstallation = false;
    /**
     * Defaults to the JVM default locale's language code; parse overwrites it from the
     * "serverlanguage" element text.
     */
    private String       serverlanguage        = Locale.getDefault().getLanguage();
    /**
     * After load this holds a comma-terminated list such as "de,en,", built by
     * getAvailableLanguage. It is written and read as an attribute of "serverlanguage".
     */
    private String       avaibleServerLanguages = "en";
    /**
     * Every ISO 639 code known to the JVM; getAvailableLanguage probes the classpath with each one
     * when no class directory is found.
     */
    String[]             languages             = Locale.getISOLanguages();
    private String       titleDescription      = "";
    private String       sortVarsString        = "@Sortvar";
    private int          UPSIn_Port            = 12100;
    private int          UPSOut_Port           = 12101;
    private boolean      UPSInSSL              = false;
    private boolean      UPSOutSSL             = false;
    /**
     * Starts at 0, and UPSOut_activ starts false; getUPSNode writes both and parseUPSNode reads
     * them back.
     */
    private int          UPSOutEncryptionMode;
    private boolean      UPSIn_activ           = true;
    private boolean      UPSOut_activ;
    /**
     * Set true only by load. parse appends a trailing separator to the three spooler directories
     * only when this is true, so a tree passed to setConfigDocument on a never-loaded instance
     * keeps the paths exactly as given.
     */
    private boolean      isServer              = false;
    private DevNullImplementation DN;

    /**
     * When it is necessary to use Content-Disposition in the servlet JobPreview
     */
    private boolean jobPreviewUseContentDisposition = false;

    /**
     * Alle Drucker-Namen mit den dazu gehörigen Drucker-Objekten.
     */
    private Map           printersMap;

    public Config() {
        // localAddress is not resolved here, so it stays null unless set later.
        printersMap = Collections.synchronizedMap(new TreeMap());
        // A bare name that resolves against the working directory until setConfigdir adds a
        // directory prefix.
        filename = "config.xml";
    }

    public Config(String FileName) {
        printersMap = Collections.synchronizedMap(new TreeMap());
        filename = FileName;

        try {
            // Any failure, such as an unresolvable host name, is printed and leaves localAddress
            // null; construction still completes.
            localAddress = InetAddress.getLocalHost().getHostAddress();
        }
        catch (Exception e) {
            System.err.println("Keinen LocalHost gefunden");
            e.printStackTrace();
        }
    }

    /**
     * Steps in order: parse the file, or create it from the current field values if it does not
     * exist; refresh the serial-number fields through checkDN; then replace avaibleServerLanguages
     * with what the classpath offers. The second and third steps run whether or not the file could
     * be parsed.
     */
    public void load() {
        File f = null;

        // Must come before parse so that directory paths read from the file get a trailing
        // separator.
        isServer = true;
        f = new File(filename);

        try {
            XmlDocument loaddoc = new XmlDocument(f);

            loaddoc.getDocumentElement().normalize();

            // The document's first child is compared, not its document element. A root with any
            // other name is reported and parse is skipped, so every field keeps its default.
            if (!loaddoc.getFirstChild().getNodeName().equals("config")) {
                System.err.println(" Der erste <Tag> ist nicht \"config\"");
            }
            else {
                parse(loaddoc);
            }
        }
        catch (SAXParseException err) {
            System.err.println("Xml-Syntax-Fehler in Konfigurationsdatei");
            System.err.println("** Parsing error, column " + err.getColumnNumber() + ", line " + err.getLineNumber() + ", uri " + err.getSystemId());
            System.err.println("   " + err.getMessage());
        }
        catch (Exception e) {
            // Any other failure with an existing file, such as a read error, is only reported. A
            // missing file is created by save from the defaults already in the fields.
            if (f.exists()) {
                System.err.println("Die Datei \"" + filename + "\" konnte gï¿½ffnet werden");
            }
            else {
                System.err.println("Die Datei \"" + filename + "\" wurde nicht gefunden");

                if (log.isDebugEnabled()) {
                    log.debug("Es wird eine neue Konfigurationsdatei \"" + filename + "\" erzeugt");
                }

                save();
            }
        }

        // DevNull setzen
        checkDN();

        // Collects the codes with a comma after each: ["de","en"] becomes "de,en,". This replaces
        // the attribute value parse has just read from the file.
        StringBuffer buf = new StringBuffer();
        Vector aLangvec = getAvailableLanguage();

        for (int i = 0; i < aLangvec.size(); i++) {
            buf.append(aLangvec.get(i).toString());
            buf.append(',');
        }

        avaibleServerLanguages = buf.toString();
    }// ende load

    /**
     * Synchronized so that concurrent saves do not interleave their writes. The serial-number
     * fields are refreshed only when SernoKey is non-empty; the written file never contains the
     * "serno" element, because the document comes from createConfigDocumentWithoutAdditionalTags.
     */
    public synchronized void save() {
        XmlDocument savedoc = null;

        if (SernoKey.length() > 0) {
            if (DN == null) {
                // Created lazily here only if checkDN has not already created one; the current
                // name, company and key are then passed in before the refresh.
                DN = new DevNullImplementation(ConfigDir);
            }

            DN.setInstallDir(InstallDir);
            DN.setSystemDir(SystemDir);
            DN.setDataDir(DataDir);
            DN.setSerNoInformation(SernoName, SernoCompany, SernoKey, "");
            SernoIsOK = DN.getSerNoInformations("");

             {
                // The braces are unconditional: all eight values are copied back whether
                // getSerNoInformations reported true or false.
                SernoName = DN.getName();
                SernoCompany = DN.getCompany();
                SernoKey = DN.getKey();
                SernoDescription = DN.getDiscription();
                SernoBC_XOM = DN.getBC_XOM();
                SernoBC_XOM_Load_Balancing = DN.getBC_XOM_Load_balancing();
                SernoBC_XOM_Fail_over = DN.isBC_XOM_Fail_over();
                SernoTestInstallation = DN.getTestInstallation();
            }
        }//ende if

        // The cast holds because createConfigDocumentWithoutAdditionalTags builds an XmlDocument,
        // and the cast is needed to reach write.
        savedoc = ( XmlDocument ) createConfigDocumentWithoutAdditionalTags();

        try {
            savedoc.getDocumentElement().normalize();
            savedoc.write(filename);
        }
        catch (Exception e) {
            System.err.println("Fehler beim Schreiben der Datei \"" + filename + "\".");
        }
    }// ende save

    /**
     * Builds a new tree on each call. Edits to the returned document do not reach this object
     * unless it is passed back through setConfigDocument.
     */
    public Document getConfigDocument() {
        return createConfigDocument();
    }

    /**
     * Runs the full parse, including the listener notification at its end and the process exit if
     * the password tags are unusable.
     */
    public void setConfigDocument(Document ConfigDocument) {
        parse(ConfigDocument);
    }

    /**
     * Adds a "serno" element whose name, company and key are passed through encode, while the
     * description is stored as plain text.
     */
    public Document createConfigDocument() {
        Document newdoc = createConfigDocumentWithoutAdditionalTags();

        try {
            Node ConfigNode = newdoc.getFirstChild(); // <config>
            Node SernoNode = newdoc.createElement("serno"); // <serno>

            ConfigNode.appendChild(SernoNode);
            SernoNode.appendChild(XmlDocument.createNode(newdoc, "name", encode(SernoName)));
            SernoNode.appendChild(XmlDocument.createNode(newdoc, "company", encode(SernoCompany)));
            SernoNode.appendChild(XmlDocument.createNode(newdoc, "key", encode(SernoKey)));
            SernoNode.appendChild(XmlDocument.createNode(newdoc, "description", SernoDescription));

            // The extra "titleDescription" child is written only when the serial number is not
            // valid or marks a test installation, and it repeats SernoDescription.
            if (!isSernoOK() || isTestInstallation()) {
                SernoNode.appendChild(XmlDocument.createNode(newdoc, "titleDescription", SernoDescription));
            }//ende if
        }
        catch (Exception e) {
        }//ende try

        return newdoc;
    }

    /**
     * Jede Preference ist ein Tag im XML-Dokument. Zum setzen neuer bzw.
     * anderer Preferences ist es nötig diese Methode zu erweitern. Eine
     * Preference besteht immer aus 3 Elementen: <br>
     * 1. NODE - Dies ist ein Objekt vom Typ Node. Es muss mit
     * newdoc.createElement("Preferencename") erzeugt werden. <br>
     * 2. TEXTNODE - Um einen Character zu erzeugen, muss ein Objekt der Klasse
     * Text verwendet werden. Es muss mit
     * newdoc.createTextNode("Preferencewert") erzeugt werden.<br>
     * 3. APPENDNODE - Da die Preferences in ein ConfigNode eingefügt werden,
     * muss der NODE und der TEXTNODE zusammengefügt werden.<br>
     * Mehr Informationen über die Bedeutung von NODE, CHARACTER, ... entnehmen
     * Sie bitte der Java Dokumentation.<br>
     */
    public Document createConfigDocumentWithoutAdditionalTags() {
        // XmlDocument is used so that save can later cast the result and call write on it.
        Document newdoc = new XmlDocument();
        Node ConfigNode = newdoc.createElement("config");
        Node InputNode = newdoc.createElement("input");
        Node OutputNode = newdoc.createElement("output");
        Node PrintersNode = newdoc.createElement("printers");
        Node spoolerDirsNode = newdoc.createElement("spoolerDirectorys");
        Node spoolJobsDirNode = newdoc.createElement("spoolJobsDirectory");
        Node spoolInputNode = newdoc.createElement("spoolInDirectory");
        Node directoryScanNode = newdoc.createElement("directoryScan");
        Node LPDNode = newdoc.createElement("LPD");
        Node SAPNode = newdoc.createElement("SAP");
        Element BCXOMNode = newdoc.createElement("BCXOM");
        Node scanNode = newdoc.createElement("scan");
        // Booleans and ints become text through string concatenation, e.g. false gives "false" and
        // 5 gives "5"; parse reads them back with Boolean and Integer.parseInt.
        Text scanData = newdoc.createTextNode("" + directoryScan);
        Node scanTimeNode = newdoc.createElement("scanTime");
        Text scanTimeData = newdoc.createTextNode("" + scanTime);

        // DATA-Nodes
        Text spoolJobsDirData = null;
        Text spoolInputData = null;

        // PRINTER-Nodes
        Node LPRNode = newdoc.createElement("LPR");

        OutputNode.appendChild(LPRNode);

        LPRNode.appendChild(XmlDocument.createNode(newdoc, "printerErrorStopOn", "" + printerErrorStopOn));
        // The config element becomes the document root before its children are filled in. parse
        // looks tags up by name anywhere in the tree, so the order of the children does not matter
        // when reading.
        newdoc.appendChild(ConfigNode);

        ConfigNode.appendChild(XmlDocument.createNode(newdoc, "LocalAddress", localAddress));
        ConfigNode.appendChild(InputNode);
        ConfigNode.appendChild(PrintersNode);
        ConfigNode.appendChild(OutputNode);
        ConfigNode.appendChild(spoolerDirsNode);
        ConfigNode.appendChild(SAPNode);
        ConfigNode.appendChild(BCXOMNode);
        ConfigNode.appendChild(getUPSNode(newdoc));
        spoolerDirsNode.appendChild(spoolJobsDirNode);
        spoolerDirsNode.appendChild(spoolInputNode);
        spoolerDirsNode.appendChild(XmlDocument.createNode(newdoc, "SAPDirectory", SAPDirectory));

        spoolJobsDirData = newdoc.createTextNode(spoolJobsDirectory);
        spoolInputData = newdoc.createTextNode(spoolInputDirectory);

        spoolJobsDirNode.appendChild(spoolJobsDirData);
        spoolInputNode.appendChild(spoolInputData);
        InputNode.appendChild(directoryScanNode);
        InputNode.appendChild(LPDNode);

        Element singularNode = newdoc.createElement("singular");
        // Stored as attributes, not child elements, which is why parse reads them with
        // getAttribute.
        singularNode.setAttribute("activ",""+singularActiv);
        singularNode.setAttribute("singularAll",""+singularAll);
        singularNode.appendChild(XmlDocument.createNode(newdoc, "singularQueues", ""+singularQueues));
        singularNode.appendChild(XmlDocument.createNode(newdoc, "singularVars", ""+sortVarsString));
        InputNode.appendChild(singularNode);

        LPDNode.appendChild(XmlDocument.createNode(newdoc, "Port", ""+ LPDPort));
        LPDNode.appendChild(XmlDocument.createNode(newdoc, "activ", ""+ LPDactiv));
        LPDNode.appendChild(XmlDocument.createNode(newdoc, "Timeout", ""+ LPDTimeout));
        SAPNode.appendChild(XmlDocument.createNode(newdoc, "activ", "" + SAPactiv));
        SAPNode.appendChild(XmlDocument.createNode(newdoc, "HostName", SAPHostName));
        SAPNode.appendChild(XmlDocument.createNode(newdoc, "SystemNo", SAPSystemNo));
        SAPNode.appendChild(XmlDocument.createNode(newdoc, "Mandant", SAPMandant));
        SAPNode.appendChild(XmlDocument.createNode(newdoc, "User", SAPUser));
        // Only the password is stored through encode; host, system number, client and user go in
        // as plain text.
        SAPNode.appendChild(XmlDocument.createNode(newdoc, "Password", encode(SAPPassword)));
        SAPNode.appendChild(XmlDocument.createNode(newdoc, "ROMS", ROMS));
        BCXOMNode.setAttribute("acceptNewJobs", String.valueOf(getIsBCXOMAcceptingNewJobs()));

        // Cast to Element so that the language list can be attached as an attribute.
        Element langNode = (Element) XmlDocument.createNode(newdoc, "serverlanguage", serverlanguage);
        langNode.setAttribute("avaibleServerLanguages", avaibleServerLanguages);

        ConfigNode.appendChild(langNode);

        ConfigNode.appendChild(XmlDocument.createNode(newdoc, "PictureType", passwordHash));
        ConfigNode.appendChild(createJobPreviewNode(newdoc));

        // scanNode
        directoryScanNode.appendChild(scanNode);
        scanNode.appendChild(scanData);
        directoryScanNode.appendChild(scanTimeNode);
        scanTimeNode.appendChild(scanTimeData);

        // One "directory" element per row. Each row must hold two non-null entries, because
        // toString is called on both.
        for (int i = 0; i < directory.length; i++) {
            Node directoryNode = newdoc.createElement("directory");
            directoryScanNode.appendChild(directoryNode);
            Node pathNode = newdoc.createElement("path");
            directoryNode.appendChild(pathNode);
            Text pathData = newdoc.createTextNode(directory[i][0].toString());
            pathNode.appendChild(pathData);
            Node fileTypNode = newdoc.createElement("fileTyp");
            directoryNode.appendChild(fileTypNode);
            Text fileTypData = newdoc.createTextNode(directory[i][1].toString());
            fileTypNode.appendChild(fileTypData);
        }// ende for

        // Iterates a copy from getPrinters, so the synchronized map is not locked while each
        // Printer builds its own element with getElementNode.
        Iterator it = getPrinters().values().iterator();

        while (it.hasNext()) {
            Printer printer = (Printer)it.next();

            PrintersNode.appendChild(printer.getElementNode(newdoc));
        }

        return newdoc;
    }

    /**
     * Kopie aller Drucker-Namen mit den dazu gehörigen Drucker-Objekten.
     */
    public Map getPrinters() {
        // A shallow copy sorted by name. Adding or removing entries does not affect the
        // configuration, but the Printer objects are the same instances held inside.
        return new TreeMap(printersMap);
    }

    /**
     * Lookups use getElementsByTagName, which searches the whole tree and takes the first match. A
     * missing "scan", "spoolerDirectorys" or "singular" element causes a NullPointerException,
     * which the outer catch reports; fields after the failing step keep their previous values.
     */
    private void parse(Document ConfigDocument) {
        NodeList printersNL;
        Node LPDNode; // Alle LPD-Daten
        Node SAPNode; // Alle SAP-Daten
        // Cleared first, so it ends up empty unless the "serno" element carries a
        // "titleDescription" child.
        titleDescription = "";

        try {
            ConfigDocument.getDocumentElement().normalize();

            Node LocalAddressNode = ConfigDocument.getElementsByTagName("LocalAddress").item(0);

            if ((LocalAddressNode != null) && (LocalAddressNode.getFirstChild() != null)) {
                localAddress = LocalAddressNode.getFirstChild().getNodeValue().toString().trim();
            }

            // scanNode
            Node scanNode = ConfigDocument.getElementsByTagName("scan").item(0);
            // Boolean's String constructor gives true only for "true" in any letter case, so "yes"
            // or "1" turn scanning off.
            Boolean dSBoolean = new Boolean(scanNode.getFirstChild().getNodeValue().toString().trim());
            directoryScan = dSBoolean.booleanValue();

            Node scanTimeNode = ConfigDocument.getElementsByTagName("scanTime").item(0);

            if (scanTimeNode != null) {
                // Non-numeric text throws NumberFormatException, which aborts the rest of parse
                // through the outer catch.
                scanTime = Integer.parseInt(scanTimeNode.getFirstChild().getNodeValue().toString().trim());
            }

            NodeList directoryNL = ConfigDocument.getElementsByTagName("directory");

            // Sized to the number of "directory" elements, so zero elements give an empty array.
            // Entries whose "path" or "fileTyp" child is missing or empty stay null.
            directory = new Object[directoryNL.getLength()][2];

            for (int i = 0; i < directoryNL.getLength(); i++) {
            	Object[] arr = new Object[2];
            	directory[i] = arr;
                Node runNode = directoryNL.item(i).getFirstChild();

                while (runNode != null) {
                    if (runNode.getNodeName().equals("path")) {
                        Node pathNode = runNode.getFirstChild();

                        if (pathNode != null) {
                            directory[i][0] = pathNode.getNodeValue().toString().trim();
                        }
                    }
                    else if (runNode.getNodeName().equals("fileTyp")) {
                        Node fileNode = runNode.getFirstChild();

                        if (fileNode != null) {
                            directory[i][1] = fileNode.getNodeValue().toString().trim();
                        }
                    }

                    runNode = runNode.getNextSibling();
                }
            }

            /**
             * Parse des PRINTERS-Nodes incl. aller Attribute
             */
            printersNL = ConfigDocument.getElementsByTagName("printer");

            // A Printer already known by name is reused and updated in place through
            // setElementNode, so code holding that object sees the new values; unknown names get a
            // new Printer.
            Map oldPrinters = getPrinters();
            Map new_printers = Collections.synchronizedMap(new TreeMap());

            boolean hasOldPrinters = (oldPrinters != null &&  oldPrinters.size() > 0);

            int length = printersNL.getLength();

            if (log.isDebugEnabled()) {
                log.debug("starteDrucker setzen" + new Date());
            }

            for (int i = 0; i < length; i++) {
                Element newElementNode = (Element)printersNL.item(i);
                String printerName = newElementNode.getAttribute("Name");
                Printer oldPrinter = null;
                int oldPrinterType = -1;

                if (hasOldPrinters) {
                    oldPrinter = (Printer)oldPrinters.get(printerName);

                    if (oldPrinter != null) {
                        oldPrinterType = oldPrinter.getTyp();
                    }
                }

                Printer iPrinter;

                if (oldPrinter == null) {
                    iPrinter = new Printer();
                } else {
                    iPrinter = oldPrinter;
                }

                iPrinter.setElementNode((Element)printersNL.item(i));

                // Printers whose name is null or blank after reading the element are dropped. For
                // duplicate names, the later element wins in new_printers.
                if ((iPrinter.getName() != null) && (iPrinter.getName().trim().length() > 0)) {
                    addPrinter(iPrinter, new_printers);
                }//ende if

                // Logs at the 0th, 100th, 200th… printer to show progress on large lists.
                if (i % 100 == 0) {
                    log.info(i + ". Drucker gesetzt");
                }//ende if
            }//ende for

            // Swaps in the new map, so printers not present in this document disappear from the
            // configuration.
            printersMap = new_printers;

            Iterator it = getPrinters().values().iterator();

            while (it.hasNext()) {
                Printer printer = (Printer)it.next();
            }

            if (log.isDebugEnabled()) {
                log.debug("Ende Drucker setzen/jetzt Umleitung setzen ende" + new Date());
            }

            // SpoolerDirectorys
            Node spoolerDirsNode = ConfigDocument.getElementsByTagName("spoolerDirectorys").item(0);
            // Only direct children are checked, matched by name, so their order and any whitespace
            // text nodes in between do not matter.
            Node runNode = spoolerDirsNode.getFirstChild();

            while (runNode != null) {
                if (runNode.getNodeName().equals("spoolJobsDirectory") && (runNode.getFirstChild() != null)) {
                    spoolJobsDirectory = runNode.getFirstChild().getNodeValue().toString().trim();

                    // Example: "/data/Jobs" becomes "/data/Jobs/"; a value that already ends with
                    // the separator is left as it is.
                    if (isServer && (!spoolJobsDirectory.endsWith(File.separator))) {
                        spoolJobsDirectory += File.separator;
                    }
                }
                else if (runNode.getNodeName().equals("spoolInDirectory") && (runNode.getFirstChild() != null)) {
                    spoolInputDirectory = runNode.getFirstChild().getNodeValue().toString().trim();

                    if (isServer && (!spoolInputDirectory.endsWith(File.separator))) {
                        spoolInputDirectory += File.separator;
                    }
                }
                else if (runNode.getNodeName().equals("SAPDirectory") && (runNode.getFirstChild() != null)) {
                    SAPDirectory = runNode.getFirstChild().getNodeValue().toString().trim();

                    if (isServer && (!SAPDirectory.endsWith(File.separator))) {
                        SAPDirectory += File.separator;
                    }
                }

                runNode = runNode.getNextSibling();
            }

            // LPD-Node (in InputNode)
            LPDNode = ConfigDocument.getElementsByTagName("LPD").item(0);

            // The whole "LPD" block is optional, but inside it "Port", "activ" and "Timeout" must
            // each have text; an empty one throws and aborts parse.
            if (LPDNode != null) {
                runNode = LPDNode.getFirstChild();

                while (runNode != null) {
                    if (runNode.getNodeName().equals("Port")) {
                        LPDPort = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
                    }
                    else if (runNode.getNodeName().equals("activ")) {
                        Boolean LPDactivBool = new Boolean(runNode.getFirstChild().getNodeValue().toString().trim());
                        LPDactiv = LPDactivBool.booleanValue();
                    }
                    else if (runNode.getNodeName().equals("Timeout")) {
                        LPDTimeout = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
                    }

                    runNode = runNode.getNextSibling();
                }
            }

            // singular-Node (in InputNode)
            Element singularNode = (Element)ConfigDocument.getElementsByTagName("singular").item(0);

            // DOM getAttribute returns "" for a missing attribute, so an absent "activ" or
            // "singularAll" reads as false.
            String activStr = singularNode.getAttribute("activ");
            singularActiv = activStr != null && activStr.equalsIgnoreCase("true");

            activStr = singularNode.getAttribute("singularAll");
            singularAll = activStr != null && activStr.equalsIgnoreCase("true");

            Node QueuesNode = singularNode.getElementsByTagName("singularQueues").item(0);

            if ((QueuesNode != null) && (QueuesNode.getFirstChild() != null) && (QueuesNode.getFirstChild().getNodeValue() != null)) {
                singularQueues = QueuesNode.getFirstChild().getNodeValue().toString().trim();
            } else {
                singularQueues = "";
            }

            Node SortVarNode = singularNode.getElementsByTagName("singularVars").item(0);

            if ((SortVarNode !=  null) && (SortVarNode.getFirstChild() != null) && (SortVarNode.getFirstChild().getNodeValue() != null))
        	{
        		sortVarsString = SortVarNode.getFirstChild().getNodeValue().toString().trim();
        	} else {
                sortVarsString = "@SortVar";
        	}

            // Seriennummer-Node (in ConfigNode)
            Node SernoNode = ConfigDocument.getElementsByTagName("serno").item(0);

            // Name, company and key go through decode. A value that trims to empty reaches decode
            // with an empty string, which ends the process.
            if (SernoNode != null) {
                runNode = SernoNode.getFirstChild();

                while (runNode != null) {
                    if (runNode.getNodeName().equals("name") && (runNode.getFirstChild() != null) && (runNode.getFirstChild().getNodeValue() != null)) {
                        SernoName = decode(runNode.getFirstChild().getNodeValue().toString().trim());
                    }
                    else if (runNode.getNodeName().equals("company") && (runNode.getFirstChild() != null) && (runNode.getFirstChild().getNodeValue() != null)) {
                        SernoCompany = decode(runNode.getFirstChild().getNodeValue().toString().trim());
                    }
                    else if (runNode.getNodeName().equals("key") && (runNode.getFirstChild() != null) && (runNode.getFirstChild().getNodeValue() != null)) {
                        SernoKey = decode(runNode.getFirstChild().getNodeValue().toString().trim());
                    }
                    else if (runNode.getNodeName().equals("description") && (runNode.getFirstChild() != null) && (runNode.getFirstChild().getNodeValue() != null)) {
                        SernoDescription = runNode.getFirstChild().getNodeValue().toString().trim();
                    }
                    else if (runNode.getNodeName().equals("titleDescription") && (runNode.getFirstChild() != null) && (runNode.getFirstChild().getNodeValue() != null)) {
                        titleDescription = runNode.getFirstChild().getNodeValue().toString().trim();
                    }

                    runNode = runNode.getNextSibling();
                }
            }// ende if

            Node BCXOMNode = ConfigDocument.getElementsByTagName("BCXOM").item(0);
    
            if (BCXOMNode != null) {
            	Element BCXOMNodeElement = (Element)BCXOMNode;
                String isBCXOMActive = BCXOMNodeElement.getAttribute("acceptNewJobs");
    
                // An empty or missing "acceptNewJobs" means true; anything else goes through
                // Boolean.parseBoolean, so only "true" in any letter case is true.
                setIsBCXOMAcceptingNewJobs(StringUtils.isEmpty(isBCXOMActive) ? true : Boolean.parseBoolean(isBCXOMActive));
            }

            //Parse SAP
            SAPNode = ConfigDocument.getElementsByTagName("SAP").item(0);

            if (SAPNode != null) {
                runNode = SAPNode.getFirstChild();

                while (runNode != null) {
                    if (runNode.getNodeName().equals("activ")) {
                        // Unlike the other "SAP" children, "activ" is read without a null check on
                        // its text, so an empty element throws.
                        Boolean SAPactivBool = new Boolean(runNode.getFirstChild().getNodeValue().toString().trim());
                        SAPactiv = SAPactivBool.booleanValue();
                    }
                    else if (runNode.getNodeName().equals("HostName") && (runNode.getFirstChild() != null)) {
                        SAPHostName = runNode.getFirstChild().getNodeValue().toString().trim();
                    }
                    else if (runNode.getNodeName().equals("SystemNo") && (runNode.getFirstChild() != null)) {
                        SAPSystemNo = runNode.getFirstChild().getNodeValue().toString().trim();
                    }
                    else if (runNode.getNodeName().equals("Mandant") && (runNode.getFirstChild() != null)) {
                        SAPMandant = runNode.getFirstChild().getNodeValue().toString().trim();
                    }
                    else if (runNode.getNodeName().equals("User") && (runNode.getFirstChild() != null)) {
                        SAPUser = runNode.getFirstChild().getNodeValue().toString().trim();
                    }
                    else if (runNode.getNodeName().equals("Password") && (runNode.getFirstChild() != null)) {
                        SAPPassword = decode(runNode.getFirstChild().getNodeValue().toString().trim());
                    }
                    else if (runNode.getNodeName().equals("ROMS") && (runNode.getFirstChild() != null)) {
                        ROMS = runNode.getFirstChild().getNodeValue().toString().trim();
                    }

                    runNode = runNode.getNextSibling();
                }
            }

            // Optional; when it is absent the UPS fields keep their current values.
            Node UPSNode = ConfigDocument.getElementsByTagName("UPS").item(0);
            if (UPSNode != null) {
                parseUPSNode(UPSNode);
            }

            Node printerErrorStopOnNode = ConfigDocument.getElementsByTagName("printerErrorStopOn").item(0);

            if ((printerErrorStopOnNode != null) && (printerErrorStopOnNode.getFirstChild() != null)) {
                Boolean printerErrorStopOnBool = new Boolean(printerErrorStopOnNode.getFirstChild().getNodeValue().toString().trim());
                printerErrorStopOn = printerErrorStopOnBool.booleanValue();
            }

            Node serverlanguageNode = ConfigDocument.getElementsByTagName("serverlanguage").item(0);

            if ((serverlanguageNode != null) && (serverlanguageNode.getFirstChild() != null)) {
                Element serverlanguageElement = (Element)serverlanguageNode;

                // Read here but replaced again at the end of load, so after load this attribute
                // has no lasting effect.
                avaibleServerLanguages = serverlanguageElement.getAttribute("avaibleServerLanguages");

                setServerlanguage(serverlanguageElement.getFirstChild().getNodeValue().toString().trim());
            }

            readJobPreviewNode( ConfigDocument );
            //
            // passwordHash
            //
            try {
                // This inner try catches all of its own failures: a missing tag, empty text or a
                // decode failure prints a message and exits the process with -20 instead of
                // reaching the outer catch.
                Node passwdNode = ConfigDocument.getElementsByTagName("PictureType").item(0);

                if (passwdNode == null) {
                    passwdNode = ConfigDocument.getElementsByTagName("Picture").item(0);
                    // The older "Picture" tag is decoded and then passed through
                    // HashUtil.sha256Hex. The next save writes the result under "PictureType", so
                    // the older tag is not needed again.
                    passwordHash = HashUtil.sha256Hex(decode(passwdNode.getFirstChild().getNodeValue().toString().trim()));
                }
                else {
                    passwordHash = passwdNode.getFirstChild().getNodeValue().toString().trim();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                System.err.println("Passwort wurde manipuliert");

                System.exit( -20);
            }
        }//ende try
        catch (Exception e) {
            System.err.println("Es fehlt ein oder mehrere Tag(s) in der Datei \"" + filename + "\"");
            e.printStackTrace();
        }

        // Runs after the outer catch as well, so listeners are told of a change even when parsing
        // stopped partway through.
        fireDataChanged();
    }// ende parse

    private Element createJobPreviewNode(Document aParentDocument) {
        Element node = aParentDocument.createElement("jobPreview");
        // String.valueOf turns the flag into "true" or "false", the form Boolean.parseBoolean
        // reads back.
        node.setAttribute("useContentDisposition", String.valueOf(jobPreviewUseContentDisposition));

        return node;
    }

    private void readJobPreviewNode(Document aParentDocument) {
        Element node = (Element)aParentDocument.getElementsByTagName("jobPreview").item(0);
        
        if (node != null) {
            // An element with no attribute gives "" and therefore false. A missing element leaves
            // the current value unchanged.
            jobPreviewUseContentDisposition = Boolean.parseBoolean(node.getAttribute("useContentDisposition"));
        }
    }

    /**
     * These three setters notify listeners, while most other setters only store the value.
     */
    public void setDirectoryScan(boolean newDirectoryScan) {
        directoryScan = newDirectoryScan;
        fireDataChanged();
    }

    public boolean isDirectoryScan() {
        return directoryScan;
    }

    public void setDirectory(Object[][] newDirectory) {
        // Stores the caller's array itself without copying; later edits to it change the
        // configuration without any notification.
        directory = newDirectory;
        fireDataChanged();
    }

    public Object[][] getDirectory() {
        return directory;
    }

    public void setScanTime(int newScanTime) {
        scanTime = newScanTime;
        fireDataChanged();
    }

    public int getScanTime() {
        return scanTime;
    }

    public synchronized void removeDataChangedListener(DataChangedListener l) {
        if ((DataChangedListeners != null) && DataChangedListeners.contains(l)) {
            // Removes from a clone and swaps it in, so a fireDataChanged loop already running on
            // the old vector is not disturbed.
            Vector v = ( Vector ) DataChangedListeners.clone();
            v.removeElement(l);
            DataChangedListeners = v;
        }// ende if
    }// ende removeDataChangedListener

    public synchronized void addDataChangedListener(DataChangedListener l) {
        // The first registration creates a vector with capacity 2. Adding a listener that is
        // already present changes nothing.
        Vector v = (DataChangedListeners == null) ? new Vector(2) : ( Vector ) DataChangedListeners.clone();

        if (!v.contains(l)) {
            v.addElement(l);
            DataChangedListeners = v;
        }// ende if
    }// ende addDataChangedListener

    protected void fireDataChanged() {
        DataChangedEvent e = new DataChangedEvent(this);

        if (DataChangedListeners != null) {
            // The field is read once into a local, so listeners added or removed during
            // notification do not affect this pass.
            Vector listeners = DataChangedListeners;
            int count         = listeners.size();

            // Listeners run on the caller's thread in registration order. An exception from one of
            // them stops the rest and propagates to the caller.
            for (int i = 0; i < count; i++) {
                ( ( DataChangedListener ) listeners.elementAt(i)).dataChanged(e);
            }//ende for
        }//ende if
    }// ende fireDataChanged

    public String getSpoolJobsDirectory() {
        return spoolJobsDirectory;
    }

    public String getSpoolInputDirectory() {
        return spoolInputDirectory;
    }

    public void setSpoolJobsDirectory(String newSpoolJobsDirectory) {
        spoolJobsDirectory = newSpoolJobsDirectory;
    }

    public void setSpoolInputDirectory(String newSpoolInputDirectory) {
        spoolInputDirectory = newSpoolInputDirectory;
    }

    /**
     * Maps each character below 128 up by 128 and every other character down by 128. "Ab1" (65,
     * 98, 49) becomes characters 193, 226, 177. For characters below 256 the mapping is its own
     * inverse, which is why decode uses the same arithmetic.
     */
    public String encode(String pwd) {
        // Returned unchanged for null or empty input, so an empty setting is never written as
        // empty text.
        String returnString = "\u00ee\u00ef\u00d0\u00e1\u00f3\u00f3\u00f7\u00ef\u00f2\u00e4";

        if ((pwd != null) && (pwd.length() > 0)) {
            returnString = "";

            for (int i = 0; i < pwd.length(); i++) {
                if ( (int) (pwd.charAt(i)) < 128) {
                    returnString += (char) ((int) (pwd.charAt(i) + 128));
                }
                else {
                    returnString += (char) ((int) (pwd.charAt(i) - 128));
                }//ende if else
            }//ende for
        }//ende if

        return returnString;
    }

    /**
     * Applies the same per-character mapping as encode, e.g. 193, 226, 177 gives back "Ab1". Null
     * or empty input prints a message and exits the process with -20.
     */
    public String decode(String pwd) {
        if ((pwd == null) || (pwd.length() == 0)) {
            System.err.println("Passwort wurde manipuliert");
            System.exit( -20);
        }

        String returnString = "";

        for (int i = 0; i < pwd.length(); i++) {
            if ( (int) (pwd.charAt(i)) < 128) {
                returnString += (char) ((int) (pwd.charAt(i) + 128));
            }
            else {
                returnString += (char) ((int) (pwd.charAt(i) - 128));
            }//ende if else
        }//ende for

        // A result of exactly "noPassword" is turned into an empty string.
        if (returnString.equals("noPassword")) {
            return "";
        }//ende if

        return returnString;
    }

    public void setLPDactiv(boolean newLPDactiv) {
        LPDactiv = newLPDactiv;
    }

    public boolean isLPDactiv() {
        return LPDactiv;
    }

    public void setLPDPort(int newLPDPort) {
        LPDPort = newLPDPort;
    }

    public int getLPDPort() {
        return LPDPort;
    }

    public void setsingularActiv(boolean singularActiv) {
        this.singularActiv = singularActiv;
    }

    public boolean isLogicalQueueActive() {
        return this.singularActiv;
    }

    public void setLPDTimeout(int newLPDTimeout) {
        LPDTimeout = newLPDTimeout;
    }

    public int getLPDTimeout() {
        return LPDTimeout;
    }

    public void setPasswordHash(String newPasswordHash) {
        passwordHash = newPasswordHash;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setsingularQueues(String newsingularQueues) {
        singularQueues = newsingularQueues;
    }

    public String getValidQueueNames() {
        return singularQueues;
    }

    /**
     * Adds the directory only when filename contains no separator. "/etc/oms/" with "config.xml"
     * gives "/etc/oms/config.xml"; the directory must end with a separator because the two are
     * plainly concatenated. A second call does not prefix again.
     */
    public void setConfigdir(String newConfigdir) {
        configdir = newConfigdir;

        if (filename.indexOf(File.separator) == -1){
            filename = configdir + filename;
        }
    }

    public String getConfigdir() 	{
        return configdir;
    }

    public void setsingularAll(boolean singularAll) {
        this.singularAll = singularAll;
    }

    public boolean isAllQueueNamesValid() {
        return this.singularAll;
    }

    /**
     * Puts the printer under its getName value, replacing any printer already stored under that
     * name; it does not notify listeners by itself.
     */
    public void addPrinter(Printer aPrinter, Map printers) {
        if (aPrinter == null) {
            throw new RuntimeException("printer can't be NULL");
        }

        String name = aPrinter.getName();

        if (name == null) {
            throw new RuntimeException("printer's name can't be NULL");
        }

        printers.put(name, aPrinter);
    }

    public void addPrinter(Printer newPrinter) {
        // Writes into the live synchronized map and then notifies listeners.
        addPrinter(newPrinter, printersMap);

        fireDataChanged();
    }

    public void setSAPUser(String newSAPUser) {
        SAPUser = newSAPUser;
    }

    public String getSAPUser() {
        return SAPUser;
    }

    public void setSAPPassword(String newSAPPassword) {
        SAPPassword = newSAPPassword;
    }

    public String getSAPPassword() {
        return SAPPassword;
    }

    public void setSAPHostName(String newSAPHostName) {
        SAPHostName = newSAPHostName;
    }

    public String getSAPHostName() {
        return SAPHostName;
    }

    public void setSAPSystemNo(String newSAPSystemNo) {
        SAPSystemNo = newSAPSystemNo;
    }

    public String getSAPSystemNo() {
        return SAPSystemNo;
    }

    public void setSAPMandant(String newSAPMandant) {
        SAPMandant = newSAPMandant;
    }

    public String getSAPMandant() {
        return SAPMandant;
    }

    public void setSAPactiv(boolean newSAPactiv) {
        SAPactiv = newSAPactiv;
    }

    public boolean isSAPactiv() {
        return SAPactiv;
    }

    public void setIsBCXOMAcceptingNewJobs(boolean aValue) {
        isBCXOMAcceptingNewJobs = aValue;
    }

    public boolean getIsBCXOMAcceptingNewJobs() {
        return isBCXOMAcceptingNewJobs;
    }
    
    public void setROMS(String newROMS) {
        ROMS = newROMS;
    }

    public String getROMS() {
        return ROMS;
    }

    public void setLocalAddress(String newLocalAddress) {
        localAddress = newLocalAddress;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public String getSernoName() {
        return SernoName;
    }

    public void setSernoName(String sernoname) {
        SernoName = sernoname;
    }

    public String getSernoCompany() {
        return SernoCompany;
    }

    public void setSernoCompany(String sernocompany) {
        SernoCompany = sernocompany;
    }

    public String getSernoKey() {
        return SernoKey;
    }

    public void setSernoKey(String sernokey) {
        SernoKey = sernokey;
    }

    public String getSernoDescription() {
        return SernoDescription;
    }

    public void setPrinterErrorStopOn(boolean newPrinterErrorStopOn) {
        printerErrorStopOn = newPrinterErrorStopOn;
    }

    public boolean isPrinterErrorStopOn() {
        return printerErrorStopOn;
    }

    public void removePrinter(String aName) {
        if (aName == null) {
            throw new RuntimeException("printer's name can't be NULL");
        }

        // An unknown name leaves the map unchanged, but listeners are still notified.
        printersMap.remove(aName);

        fireDataChanged();
    }

    public boolean isSernoOK() {
        return SernoIsOK;
    }

    public boolean isBC_XOM_ON() {
    	return SernoBC_XOM;
    }

    public boolean isBC_XOM_Load_Balancing() {
    	return SernoBC_XOM_Load_Balancing;
    }

    public boolean isBC_XOM_Fail_over() {
    	return SernoBC_XOM_Fail_over;
    }

    public boolean isTestInstallation() {
    	return SernoTestInstallation;
    }

    public void setServerlanguage(String newserverlanguage) {
        serverlanguage = newserverlanguage;
    }
    /**
     * @return the language of this server.
     */
    public String getServerlanguage() {
        return serverlanguage;
    }

    public String getAvailableServerlanguage() {
        return avaibleServerLanguages;
    }

    public Vector getAvailableLanguage() {
        // A non-null URL means the class's package resolves to a directory rather than an entry
        // inside a jar.
        URL urldir = getClass().getResource(".");

        Vector vec = new Vector(3,3);

        if (urldir != null) {
            // Lists the process working directory, not the class directory. "lang_de.properties"
            // yields "de" by taking the two characters after the "lang_" prefix.
            File dir = new File(".");
            String[] files = dir.list();

            for (int i = 0; i < files.length; i++) {
                if (files[i].startsWith("lang_") && files[i].endsWith(".properties")) {
                    String locale = files[i].substring(5, 7);
                    vec.add(locale);
                }
            }
        }else{
            //Aus Jar-Datei

            for (int i = 0; i < languages.length; i++) {
                // Each ISO code is tried as "lang_xx.properties" relative to this class's package,
                // so the order of the result follows Locale.getISOLanguages.
                if ( getClass().getResource("lang_"+languages[i]+".properties") != null ){
                    vec.add(languages[i]);
                }//ende if
            }//ende for

        }

        return vec;
    }

    public void setTitleDescription(String titleDescription) {
        this.titleDescription = titleDescription;
    }

    public String getTitleDescription() {
        return titleDescription;
    }


    /**
     * Creates a new DN for ConfigDir on each call and copies all of its serial-number values into
     * the Serno fields, replacing whatever parse or the setters stored there.
     */
    void checkDN() {
        // DevNullImplementation
        DN = new DevNullImplementation(ConfigDir);

        SernoIsOK = DN.getSerNoInformations("");

         {
            // Copied unconditionally, like the matching block in save, whatever
            // getSerNoInformations returned.
            SernoName = DN.getName();
            SernoCompany = DN.getCompany();
            SernoKey = DN.getKey();
            SernoDescription = DN.getDiscription();
            SernoBC_XOM = DN.getBC_XOM();
            SernoBC_XOM_Load_Balancing = DN.getBC_XOM_Load_balancing();
            SernoBC_XOM_Fail_over = DN.isBC_XOM_Fail_over();
            SernoTestInstallation = DN.getTestInstallation();
        }
    }

    public void setSAPDirectory(String aSAPDirectory) {
        SAPDirectory = aSAPDirectory;
    }

    public String getSAPDirectory() {
        return SAPDirectory;
    }

    public void setSortVarsString(String sortVarsString) {
        this.sortVarsString = sortVarsString;
    }

    public String getSortVarsString() {
        return sortVarsString;
    }

    public void setUPSIn_Port(int UPSIn_Port) {
        this.UPSIn_Port = UPSIn_Port;    
    }

    public int getUPSIn_Port() {
        return UPSIn_Port;    
    }

    public void setUPSOut_Port(int UPSOut_Port) {
        this.UPSOut_Port = UPSOut_Port;    
    }

    public int getUPSOut_Port() {
        return UPSOut_Port;    
    }

    public void setUPSInSSL(boolean UPSInSSL) {
        this.UPSInSSL = UPSInSSL;    
    }

    public boolean isUPSInSSL() {
        return UPSInSSL;    
    }

    public void setUPSOutSSL(boolean UPSOutSSL) {
        this.UPSOutSSL = UPSOutSSL;
    }
    
    public boolean isUPSOutSSL() {
        return UPSOutSSL;    
    }

    public void setUPSOutEncryptionMode(int UPSOutEncryptionMode) {
        this.UPSOutEncryptionMode = UPSOutEncryptionMode;
    }
    
    public int getUPSOutEncryptionMode() {
        return UPSOutEncryptionMode;  
    }
    
    
    public Node getUPSNode(Document newdoc) {
        // Each of the seven values is written as its String.valueOf text; parseUPSNode reads them
        // back by the same tag names.
        Node UPSNode = newdoc.createElement("UPS");
        UPSNode.appendChild(XmlDocument.createNode(newdoc, "UPSIn_activ", String.valueOf(UPSIn_activ)));
        UPSNode.appendChild(XmlDocument.createNode(newdoc, "UPSIn_Port", String.valueOf(UPSIn_Port)));
        UPSNode.appendChild(XmlDocument.createNode(newdoc, "UPSInSSL", String.valueOf(UPSInSSL)));
        UPSNode.appendChild(XmlDocument.createNode(newdoc, "UPSOut_activ", String.valueOf(UPSOut_activ)));
        UPSNode.appendChild(XmlDocument.createNode(newdoc, "UPSOut_Port", String.valueOf(UPSOut_Port)));
        UPSNode.appendChild(XmlDocument.createNode(newdoc, "UPSOutSSL", String.valueOf(UPSOutSSL)));
        UPSNode.appendChild(XmlDocument.createNode(newdoc, "UPSOutEncryptionMode", String.valueOf(UPSOutEncryptionMode)));
        return UPSNode;
    }


    /**
     * Children without text are skipped and keep their current value. A non-numeric port or mode
     * throws NumberFormatException out of this method, which inside parse ends in the outer catch.
     */
    public void parseUPSNode(Node UPSNode) {
        Node runNode;

        runNode = UPSNode.getFirstChild();

        while (runNode != null) {
            if (runNode.getNodeName().equals("UPSIn_activ") && (runNode.getFirstChild() != null)) {
                // "true" in any letter case counts as true; any other text gives false.
                UPSIn_activ = "true".equalsIgnoreCase(runNode.getFirstChild().getNodeValue().toString().trim());
            }else if (runNode.getNodeName().equals("UPSIn_Port") && (runNode.getFirstChild() != null)) {
                UPSIn_Port = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
            }else if (runNode.getNodeName().equals("UPSInSSL") && (runNode.getFirstChild() != null)) {
                UPSInSSL = "true".equalsIgnoreCase(runNode.getFirstChild().getNodeValue().toString().trim());
            }else if (runNode.getNodeName().equals("UPSOut_activ") && (runNode.getFirstChild() != null)) {
                UPSOut_activ = "true".equalsIgnoreCase(runNode.getFirstChild().getNodeValue().toString().trim());
            }else if (runNode.getNodeName().equals("UPSOut_Port") && (runNode.getFirstChild() != null)) {
                UPSOut_Port = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
            }else if (runNode.getNodeName().equals("UPSOutSSL") && (runNode.getFirstChild() != null)) {
                UPSOutSSL = "true".equalsIgnoreCase(runNode.getFirstChild().getNodeValue().toString().trim());
            }else if (runNode.getNodeName().equals("UPSOutEncryptionMode") && (runNode.getFirstChild() != null)) {
                UPSOutEncryptionMode = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
            }

            runNode = runNode.getNextSibling();
        }
    }

    public void setUPSIn_activ(boolean UPSIn_activ) {
        this.UPSIn_activ = UPSIn_activ;    
    }

    public boolean isUPSIn_activ() {
        return UPSIn_activ;    
    }

    public void setUPSOut_activ(boolean UPSOut_activ) {
        this.UPSOut_activ = UPSOut_activ;    
    }
    
    public boolean isUPSOut_activ() {
        return UPSOut_activ;    
    }
    
    public String getUPSDirectory() {
        return UPSDirectory;    
    }
 
    public void setUPSDirectory(String UPSDirectory) {
        this.UPSDirectory = UPSDirectory;
    }    
    
    private static DevNullImplementation getDN() {
        DevNullImplementation DNI = new DevNullImplementation();
        // Uses "spoolerinst.xml" in ConfigDir when that is set, otherwise "../etc/spoolerinst.xml"
        // relative to the working directory; the static init() calls this before ConfigDir is
        // assigned.
        String fileName = (ConfigDir != null && ConfigDir.length() > 0) ? (ConfigDir + "spoolerinst.xml") : (".."+File.separator+"etc"+File.separator+"spoolerinst.xml");

        DNI.readInstallXML(fileName);

        return DNI;
    }//ende getDN

    public static void traceOut() {
        System.out.println("InstallDir: " + InstallDir);
        System.out.println("SystemDir: " + SystemDir);
        System.out.println("DataDir: " + DataDir);
        System.out.println("ConfigDir: " + ConfigDir);
        System.out.println("LogDir: " + LogDir);
        System.out.println("WorkDir: " + WorkDir);
    }// ende traceOut

    /**
     * mkdirs also creates any missing parent directories; its return value is ignored, so a
     * directory that could not be created goes unnoticed here.
     */
    private static void initDir(File parentFile, String[] childs) {
        for (int i = 0; i < childs.length; i++) {
            File f = new File(parentFile, childs[i]);

            if (!f.exists()) {
                f.mkdirs();
            }//ende if
        }//ende for
    }// ende initDir

    public static String getWorkDir() {
        return WorkDir;
    }// ende getWorkDir

    public static String getSystemDir() {
        return SystemDir;
    }// ende getSystemDir

    public static String getSystemBinDir() {
        // SystemDir ends with a separator after init, so "/opt/oms/system/" gives
        // "/opt/oms/system/bin/".
        return SystemDir + "bin" + File.separator;
    }// ende getSystemBinDir

    /**
     * The data directory of the stores: "data" in the job-handler's home (spooler.job-handler.home,
     * else the working directory), where the job-handler keeps data/core and data/job and the start's
     * migrations write data/core and data/oms2oms.
     */
    public java.nio.file.Path getDataDirectory() {
        // A blank or whitespace-only home falls back to the working directory's absolute path;
        // "/srv/jh" gives "/srv/jh/data".
        String home = getProperties().getProperty("spooler.job-handler.home", "");
        return java.nio.file.Paths.get(home.trim().length() == 0 ? new File("").getAbsolutePath() : home, "data");
    }

    /**
     * The printers store lies in the config directory, where the start's printer migration
     * (Spooler.migratePrinters, ImportPrinters_3_2) writes it.
     */
    public java.nio.file.Path getPrintersDataDirectory() {
        return getInternalConfigDirectory().resolve("printers");
    }

    public java.nio.file.Path getInternalConfigDirectory() {
        // Depends on ConfigDir having been set by an init method; an empty ConfigDir gives the
        // empty relative path.
        return java.nio.file.Paths.get(ConfigDir);
    }

    public String getInternalConfigDirectoryStr() {
        return ConfigDir;
    }

    /**
     * Verzeichnis der Benutzer- und Client-Dateien (users/, client-filter-holidays.properties);
     * in dieser Installation das Konfigurationsverzeichnis selbst.
     */
    public java.nio.file.Path getConfigDirectory() {
        // Currently the same path as getInternalConfigDirectory.
        return getInternalConfigDirectory();
    }

    public java.nio.file.Path getLogsDirectory() {
        return java.nio.file.Paths.get(LogDir);
    }

    public java.nio.file.Path getWorkDirectory() {
        return java.nio.file.Paths.get(WorkDir);
    }

    public java.nio.file.Path getIPPConfigDirectory() {
        return getInternalConfigDirectory().resolve("ipp");
    }

    public java.nio.file.Path getIPPLogsDirectory() {
        // IPP logs share the general log directory instead of using a subdirectory.
        return getLogsDirectory();
    }

    public java.nio.file.Path getAPIKeysFile() {
        // With ConfigDir "/opt/oms/system/etc/" this gives
        // "/opt/oms/system/etc/users/api_keys.txt".
        return getInternalConfigDirectory().resolve("users").resolve("api_keys.txt");
    }

    public java.nio.file.Path getPDFDriverPath() {
        final String pathStr = getProperty("spooler.pdfdriver.path", "");
        // An unset or empty "spooler.pdfdriver.path" falls back to "pdfxout" inside InstallDir's
        // "bin" folder.
        return pathStr.isEmpty() ? java.nio.file.Paths.get(InstallDir, "bin", "pdfxout") : java.nio.file.Paths.get(pathStr);
    }

    /**
     * Creates any missing working directories and then sets every static path from homeDirName.
     * For "/opt/oms": InstallDir and DataDir become "/opt/oms/", SystemDir "/opt/oms/system/",
     * ConfigDir "/opt/oms/system/etc/", LogDir "/opt/oms/system/log/", WorkDir "/opt/oms/work/".
     */
    public static void init(String homeDirName) throws Exception {
        String[] systemChilds = new String[] {
                                     "bin", "etc", "help", "log", "tmp"
                                 };
        String[] rootChilds = new String[] {
                                   "spoolin", "system", "scan", "work"
                               };
        File homeDir = new File(homeDirName);
        // Root folders are created before "system" is used as a parent for its own children.
        Config.initDir(homeDir, rootChilds);

        File systemDir = new File(homeDir, "system");
        Config.initDir(systemDir, systemChilds);

        InstallDir = homeDir.getAbsolutePath() + File.separator;
        DataDir = homeDir.getAbsolutePath() + File.separator;
        SystemDir = systemDir.getAbsolutePath() + File.separator;
        LogDir = SystemDir + "log" + File.separator;
        ConfigDir = SystemDir + "etc" + File.separator;
        WorkDir = DataDir + "work" + File.separator;
        TEMP_DIR = SystemDir + "tmp"+File.separator;

        // Only when a database name is configured are the name and the URL rewritten to point into
        // SystemDir/bin. The change is made in the shared properties object, so later readers see
        // the new values.
        String dbName = spoolerProperties.getProperty("spooler.hsqldb_db_name");

        if (dbName != null) {
            String newDBName = SystemDir + "bin" + File.separator + dbName;

            String dbURL = spoolerProperties.getProperty("spooler.db_url");
            // replaceFirst treats dbName as a regular expression and removes its first match
            // before the absolute name is appended: "jdbc:hsqldb:file:spool" with name "spool"
            // gives "jdbc:hsqldb:file:/opt/oms/system/bin/spool". If "spooler.db_url" is unset,
            // this line throws.
            String newDBURL = dbURL.replaceFirst(dbName, "") + newDBName;

            spoolerProperties.setProperty("spooler.db_url", newDBURL);
            spoolerProperties.setProperty("spooler.hsqldb_db_name", newDBName);
        }// ende if
    }// ende init


    /**
     * Über die spoolerinst.xml
     */
    public static void init() throws Exception {
        // Reads the three base directories from spoolerinst.xml through getDN and derives the
        // others from them. No directories are created and TEMP_DIR is left as it was.
        DevNullImplementation DN = getDN();

        InstallDir = DN.getInstallDir();
        SystemDir = DN.getSystemDir();
        DataDir = DN.getDataDir();
        ConfigDir = SystemDir + "etc" + File.separator;
        LogDir = SystemDir + "log" + File.separator;
        WorkDir = DataDir + "work" + File.separator;
    }// ende init

   /**
    * Declared before the static block that loads it, so it is already constructed when that block
    * runs; the same object is shared by every caller of getProperties.
    */
   private static Properties spoolerProperties = new Properties();
   /**
    * Consulted only by the one-argument getBooleanProperty; every key that method may be asked for
    * needs an entry here.
    */
   private static Map<String, Object> propertiesDefaults;

   /**
    * The defaults map is wrapped as unmodifiable, so entries can only be added in this block.
    */
   static
   {
       Map<String, Object> defaults = new HashMap<String, Object>();

       defaults.put("spooler.http-service.accept-unsigned-request", false);
       propertiesDefaults = Collections.unmodifiableMap(defaults);
   }

   static {
       InputStream in = null;

       try {
           // The class loader resolves "spooler.properties" from the classpath root. A missing
           // file is only warned about, and every lookup then falls back to its default.
           ClassLoader loader = Config.class.getClassLoader();
           in = loader.getResourceAsStream("spooler.properties");

           if (in != null) {
               spoolerProperties.load(in);
           } else {
               log.warn("spooler.properties not found, all default values are used");
           }
       } catch(IOException e) {
           System.err.println("com.lh.spooler.Config: "+e.getMessage());
       } finally {
           // Errors while closing the stream are ignored, because the properties have already been
           // read or loading has failed.
           try {if (in != null) in.close();} catch(Throwable th) {}
       }

   }

   public static String getProperty(String name, String defaultValue) {
       return spoolerProperties.getProperty(name, defaultValue);
   }

   public static String getProperty(String aName, String aDefaultValue, String... aAllowedValues) {
       // The value is lowercased before checking, so "HTTPS" is accepted if "https" is allowed.
       // With allowed {"a","b"} and default "x", "c" throws and the message lists "a, b, x". A
       // default containing capitals only passes when its lowercase form is in the allowed list.
       String value = spoolerProperties.getProperty(aName, aDefaultValue).toLowerCase();

       if (value.equals(aDefaultValue) || ArrayUtils.contains(aAllowedValues, value)) {
           return value;
       } else {
           throw new RuntimeException("property["+aName+"] has unknown value ["+value+"], values ["+StringUtils.join(ArrayUtils.add(aAllowedValues, aDefaultValue), ", ")+"] are allowed only");
       }
   }

   public static boolean getBooleanProperty(String aName, boolean aDefaultValue) {
       // Only "true" in any letter case gives true. A stored "yes" gives false even when the
       // default is true.
       String value = spoolerProperties.getProperty(aName, String.valueOf(aDefaultValue));

       return "true".equalsIgnoreCase(value);
   }

   public static boolean getBooleanProperty(String aName) throws IllegalArgumentException {
       String value = spoolerProperties.getProperty(aName);

       if (value == null) {
           // An unset key falls back to the propertiesDefaults table.
           // "spooler.http-service.accept-unsigned-request" unset gives false, and a key with no
           // table entry throws IllegalArgumentException.
           Object defaultValue = propertiesDefaults.get(aName);

           if (defaultValue == null) {
               throw new IllegalArgumentException("property["+aName+"] should have default value defined in config class");
           } else {
               value = String.valueOf(defaultValue);
           }
       }

       return "true".equalsIgnoreCase(value);
   }

   public static int getIntProperty(String aName, int aDefaultValue) {
       int value;

       try {
           // An unset key makes parseInt fail on null, and non-numeric text or surrounding spaces
           // also fail; each of these returns aDefaultValue.
           value = Integer.parseInt(spoolerProperties.getProperty(aName));
       } catch(Exception e) {
           value = aDefaultValue;
       }

       return value;
   }

   public static String getHTTPProtocol() {
       // Whatever text is configured is returned as it is, with no check against allowed values.
       return getProperty("spooler.http-service.protocol", "http");
   }


   public static Properties getProperties() {
       // Returns the live shared object rather than a copy, so setProperty calls made here, as in
       // init(String), are seen by every reader.
       return spoolerProperties;
   }
}
