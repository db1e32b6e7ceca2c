/*
 * Holds the spooler's runtime configuration: the constructor takes the install, system and data
 * directories from the install XML read through DevNullImplementation, then load reads config.xml
 * into the fields, writing a fresh file from the defaults first when none exists.
 * createConfigDocumentWithoutAdditionalTags and parse are mirror images, so a setting added to one
 * must be added to the other for it to survive a save and reload. Printers live in a synchronized
 * TreeMap keyed by printer name, and parse, the printer methods and some setters notify registered
 * DataChangedListeners. A static block fills a Properties object shared by all instances from
 * spooler.properties, overridden for three keys by system properties or environment variables, and
 * the static getProperty helpers read from it.
 */
package com.lh.spooler;

import com.lh.util.XmlDocument;

import de.welreren.util.HashUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXParseException;

public class Config {

    /** Property switching the HTTP upload by parts into test mode. */
    public final static String HTTP_UPLOAD_PARTS_TEST_MODE_PROPERTY = "spooler.http.upload-by-parts.test-mode";
    //************************Loggers******************************************/
 /*Keine weiteren Loggger anlegen!!!!*/
    private final static Logger log = Logger.getLogger("spooler.config");

    //*************************************************************************/
 /*Konstanten*/
    private static final String DEFAULT_ADMIN_PASSWORD = "oms";

    // Subdirectory for user configuration
    private static final String FILE_SYSTEM_USERS_FOLDER = "users";
    /**
     * These names are resolved inside configDirectory/users by getUsersAuthoritiesFile,
     * getUsersPoliciesFile and getAPIKeysFile, not inside internalConfigDirectory.
     */
    private static final String FILE_SYSTEM_USERS_AUTHORITIES = "spooler.users";
    private static final String FILE_SYSTEM_USERS_POLICIES = "spooler.policy";
    private static final String API_KEYS_FILENAME = "api_keys.txt";

    /*Variablendeklarationen*/
    public static ResourceBundleWrapper res;

    /**
     * The final directory fields are set once in the constructor: InstallDir, SystemDir and
     * DataDir come from the install XML and the rest are resolved beneath them; only
     * spoolInputDirectory can change later, through setSpoolInputDirectory or the spoolInDirectory
     * tag.
     */
    private final Path SystemDir;
    private final Path InstallDir;
    private final Path DataDir;
    private final Path WorkDir;
    /**
     * Holds config.xml by default and the ipp subfolder; a directory passed to the constructor
     * replaces the default SystemDir/etc.
     */
    private final Path internalConfigDirectory;
    /**
     * Always SystemDir/config, whatever the constructor receives; the users folder with
     * authorities, policies and API keys sits under it.
     */
    private final Path configDirectory;
    private Path spoolInputDirectory;
    private final Path LogDir;

    /**
     * Kept as a String built by plain concatenation, e.g. DataDir /data gives WorkDir /data/work,
     * pathAsString adds the separator, and the result is /data/work/O2O.
     */
    private String UPSDirectory;

    //#################################################################
    // Directory Scan
    private boolean directoryScan = false;
    /**
     * parse rebuilds this array from the <directory> tags and leaves an entry null when its <path>
     * or <fileTyp> child has no text, while createConfigDocumentWithoutAdditionalTags calls
     * toString on both entries of every row.
     */
    private Object[][] directory; // [X][0]: Path to directory to scan; [X][1]: kind of file to print (xml/dat)
    /**
     * Package-private; the constructor turns it into a full path, and both load and save use it as
     * the config.xml location.
     */
    String filename;
    /**
     * Keeps its value of 5 when config.xml has no <scanTime> tag, since parse only assigns it when
     * the tag exists.
     */
    private int scanTime = 5;
    //#################################################################

    //#################################################################
    // LPD
    private int LPDPort = 515;
    /**
     * The LPD defaults stay in force unless parse finds an <LPD> tag with the matching Port, activ
     * or Timeout child.
     */
    private boolean LPDactiv = true;
    /**
     * Stored as 1200 and written to and read from the <Timeout> tag as a plain integer.
     */
    private int LPDTimeout = 20 * 60; // Default: 20 min
    //#################################################################

    //singular
    private boolean singularActiv = false;

    // #################################################################
    /*Hash des Admin-Passworts*/
    private String passwordHash;

    //#################################################################
    // DataChange
    private transient Vector DataChangedListeners;

    //singular
    private String singularQueues = "";
    /**
     * Comes from the singularAll attribute of <singular> and is reported by isAllQueueNamesValid.
     */
    private boolean singularAll = false;

    //**********************************************************************/
 /*BCXOM: neue Jobs annehmen*/
    private boolean isBCXOMAcceptingNewJobs = true;

    //**********************************************************************/
 /*Variablen für den LocalAddressName in der config.xml*/
    private String localAddress;

    /*Fehlerbehandlung der Drucker*/
    private boolean printerErrorStopOn = false;

    /*Variablen für die Seriennummer*/
    private String SernoName = "";
    /**
     * The Serno values are overwritten by checkDN at the end of every load, and by save whenever
     * SernoKey is non-empty, so what parse reads from <serno> does not outlive load.
     */
    private String SernoCompany = "";
    private String SernoKey = "";
    private String SernoDescription = "";
    private boolean SernoIsOK = false;
    private boolean SernoTestInstallation = false;
    /*Variablen für die Serverlanguage*/
    private String serverlanguage = Locale.getDefault().getLanguage();
    /**
     * Comma-separated language codes with a trailing comma, e.g. en,de, for two bundles; load
     * rebuilds it after parsing and it is written as an attribute of <serverlanguage>.
     */
    private String avaibleServerLanguages = "en";
    /**
     * The ISO language codes that getAvailableLanguage probes as class-relative resources when the
     * class directory cannot be resolved.
     */
    String[] languages = Locale.getISOLanguages();

    /*Variablen für die Dialogtitel Description*/
    private String titleDescription = "";

    /*Variablen für die SortVar String*/
    private String sortVarsString = "@Sortvar";
    /*Variablen für UPS Port, Activ und SSL Option*/
    private int UPSIn_Port = 12100;
    private int UPSOut_Port = 12101;
    private boolean UPSInSSL = false;
    private boolean UPSOutSSL = false;
    /**
     * Has no initializer, so it is 0 until parseUPSNode or setUPSOutEncryptionMode assigns it.
     */
    private int UPSOutEncryptionMode;
    private boolean UPSIn_activ = true;
    private boolean UPSOut_activ = false;

    /**
     * Assigned by checkDN on every load, and by save if still null before use; the constructor
     * works with its own local variable of the same type instead.
     */
    private DevNullImplementation DN;

    /**
     * Written as the useContentDisposition attribute of <jobPreview>; readJobPreviewNode turns any
     * text other than true, ignoring case, into false.
     */
    private boolean jobPreviewUseContentDisposition = true;
    /**
     * Creates the config; file name and config directory are optional
     *
     * @param aFilename optional filename for config
     * @param aConfigDirectory optional directory for config
     */
    public Config(@Nullable String aFilename, @Nullable Path aConfigDirectory) {
        // res is filled with the English bundle first so it is usable even if the language switch
        // below fails; any exception here is only logged and construction continues.
        try {
            // res is static, so each new Config replaces the bundle that every user of Config.res
            // sees.
            res = new ResourceBundleWrapper(
                    ResourceBundle.getBundle(
                            this.getClass().getPackage().getName() + ".lang", new Locale("en", "", "")));
            // Runs before load, so the language check sees the field default taken from
            // Locale.getDefault rather than the serverlanguage stored in config.xml.
            setLanguageResource();
        } catch (Exception e) {
            log.error("Configuration cannot be loaded", e);
        }

        // Reads the install XML to get the install, system and data directories that all other
        // paths are derived from.
        DevNullImplementation DN = new DevNullImplementation();
        DN.readInstallXML(DevNullImplementation.DEFAULT_XML_FILE);
        InstallDir = Paths.get(DN.getInstallDir());
        SystemDir = Paths.get(DN.getSystemDir());
        DataDir = Paths.get(DN.getDataDir());
        // E.g. SystemDir /opt/sp gives the internal config directory /opt/sp/etc unless the caller
        // passes one.
        internalConfigDirectory = (aConfigDirectory != null) ? aConfigDirectory : SystemDir.resolve("etc");
        configDirectory = SystemDir.resolve("config");
        LogDir = SystemDir.resolve("log");
        WorkDir = DataDir.resolve("work");

        spoolInputDirectory = DataDir.resolve("SpoolIn");
        UPSDirectory = pathAsString(WorkDir) + "O2O";
        // One default scan entry, the scan folder under the install directory with pattern *.dat;
        // parse replaces the whole array with the <directory> tags it finds, even when there are
        // none.
        directory = new Object[][]{{getInstallDirectoryStr() + "scan", "*.dat"}};
        // With no name given and an internal config directory of /opt/sp/etc, this yields
        // /opt/sp/etc/config.xml, because pathAsString supplies the trailing separator.
        filename = (aFilename == null) ? pathAsString(getInternalConfigDirectory()) + "config.xml" : aFilename;
        // Если имя файла не содержит разделитель пути (/), то берем его из internalConfigDirectory
        if (!filename.contains(File.separator)) {
            filename = pathAsString(getInternalConfigDirectory()) + filename;
        }
        // Must run last, because reading config.xml needs filename and checkDN needs the internal
        // config directory, both set above.
        load();
    }

    /**
     * Checks the current server language against the lang_ bundles found, falls back to en and
     * persists that when there is no match, then sets the JVM default locale and reloads res for
     * it.
     */
    public void setLanguageResource() {
        String lang = this.getServerlanguage();
        java.util.Vector aLangs = this.getAvailableLanguage();
        boolean found = false;
        // The loop has no break; found only records whether any entry matches the language
        // exactly, case included.
        for (int i = 0; i < aLangs.size(); i++) {
            if (aLangs.get(i).toString().equals(lang)) {
                found = true;
            }
        }
        if (!found) {
            this.setServerlanguage("en");
            // Rewrites the config file from the current fields so the fallback to en is kept.
            this.save();
        }

        // E.g. serverlanguage de gives locale de_DE, while fr or en gives fr_US or en_US.
        String country = "DE";
        if (!this.getServerlanguage().equalsIgnoreCase("de")) {
            country = "US";
        }

        // Changes the default locale of the whole JVM; the getBundle call below has no locale
        // argument and so picks up this one.
        java.util.Locale.setDefault(new java.util.Locale(this.getServerlanguage(), country));
        this.res = new ResourceBundleWrapper(ResourceBundle.getBundle(
                this.getClass().getPackage().getName() + ".lang"));

    }

    /**
     * Loads config properties from file
     */
    private void load() {
        // Lade LocalAdresse
        try {
            // Sets the local host address before parsing; a <LocalAddress> tag with text in
            // config.xml then overrides it. A failed lookup leaves the field unchanged.
            localAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            System.err.println("Keinen LocalHost gefunden");
            e.printStackTrace();
        }

        // A missing file is first written from the field defaults, so the parse below normally has
        // a file to read.
        File f = new File(filename);
        if (!f.exists()) {
            System.err.println("Configuration file \"" + filename + "\" is not found, new one will be created");
            save();
        }

        try {
            // Read XML-Input File
            Document loaddoc = new XmlDocument(f);
            loaddoc.getDocumentElement().normalize();
            // Only the first child's node name is checked; when it is not config the document is
            // not parsed and all fields keep their defaults.
            if (!loaddoc.getFirstChild().getNodeName().equals("config")) {
                System.err.println(" Der erste <Tag> ist nicht \"config\"");
            } else {
                parse(loaddoc);
            }

        } catch (SAXParseException err) {
            System.err.println("Xml-Syntax-Fehler in Konfigurationsdatei");
            System.err.println("** Parsing error, column " + err.getColumnNumber()
                    + ", line " + err.getLineNumber()
                    + ", uri " + err.getSystemId());
            System.err.println("   " + err.getMessage());
        } catch (Exception e) {
            System.err.println("Die Datei \"" + filename + "\" konnte ge\u00ef\u00bf\u00bdffnet werden");
        }
        // Runs after parse on every load, so the Serno fields end up with the values of the
        // DevNullImplementation created here rather than those of the <serno> tag.
        checkDN();

        // Replaces any avaibleServerLanguages value parse read from the file with the bundles
        // found now, e.g. en,de, with a trailing comma.
        StringBuilder buf = new StringBuilder();
        for (Object lang : this.getAvailableLanguage()) {
            buf.append(lang.toString());
            buf.append(',');
        }
        avaibleServerLanguages = buf.toString();
    }

    /**
     * Saves config properties to file
     */
    public synchronized void save() {
        // Only a non-empty key is handed to the DevNullImplementation, whose results then replace
        // all Serno fields and SernoIsOK before the file is written.
        if (SernoKey.length() > 0) {
            if (DN == null) {
                DN = new DevNullImplementation(pathAsString(getInternalConfigDirectory()));
            }
            DN.setInstallDir( getInstallDirectoryStr());
            DN.setSystemDir( pathAsString(SystemDir));
            DN.setDataDir( pathAsString(DataDir));
            DN.setSerNoInformation(SernoName, SernoCompany, SernoKey, "");
            SernoIsOK = DN.getSerNoInformations("");
            SernoName = DN.getName();
            SernoCompany = DN.getCompany();
            SernoKey = DN.getKey();
            SernoDescription = DN.getDiscription();
            SernoTestInstallation = DN.getTestInstallation();
        }

        // Speichere Konfigurationsdatei
        XmlDocument savedoc = (XmlDocument) createConfigDocumentWithoutAdditionalTags();
        // Write failures are reported on stderr and not rethrown; synchronized only keeps two save
        // calls on the same instance from writing the file at the same time.
        try {
            savedoc.getDocumentElement().normalize();
            savedoc.write(filename);
        } catch (Exception e) {
            System.err.println("Fehler beim Schreiben der Datei \"" + filename + "\".");
        }
    }

    //##################################################################
    /**
     * Getter and Setter for the ConfigDocument
     */
    public Document getConfigDocument() {
        // Builds a new document on every call, including the <serno> block with the name, company
        // and key encoded.
        return createConfigDocument();
    }

    public void setConfigDocument(Document ConfigDocument) {
        // Applies the document to the fields through parse, which also notifies listeners; nothing
        // is written to disk until save is called.
        parse(ConfigDocument);
    }

    //##################################################################
    /**
     * creates the ConfigDocument
     */
    public Document createConfigDocument() {
        // Relies on <config> being the first child of the new document, as
        // createConfigDocumentWithoutAdditionalTags builds it.
        Document newdoc = createConfigDocumentWithoutAdditionalTags();
        try {
            Node ConfigNode = newdoc.getFirstChild(); // <config>
            Node SernoNode = newdoc.createElement("serno"); // <serno>
            ConfigNode.appendChild(SernoNode);
            // Name, company and key go through encode, which parse reverses with decode; the
            // description is written as plain text.
            SernoNode.appendChild(XmlDocument.createNode(newdoc, "name", encode(SernoName)));
            SernoNode.appendChild(XmlDocument.createNode(newdoc, "company", encode(SernoCompany)));
            SernoNode.appendChild(XmlDocument.createNode(newdoc, "key", encode(SernoKey)));
            SernoNode.appendChild(XmlDocument.createNode(newdoc, "description", SernoDescription));

            // titleDescription is emitted only for an invalid or test installation, and it carries
            // SernoDescription rather than the titleDescription field.
            if (!this.isSernoOK() || this.isTestInstallation()) {
                SernoNode.appendChild(XmlDocument.createNode(newdoc, "titleDescription", SernoDescription));
            }

        } catch (Exception e) {
        }
        return newdoc;
    }

    /**
     * Creates config XMLDocument
     *
     * @return document
     */
    public Document createConfigDocumentWithoutAdditionalTags() {
        //##################################################################
        // Create XML-Document
        Document newdoc = new XmlDocument();
        // The element order here decides the layout of config.xml; parse finds most tags with
        // getElementsByTagName and only walks children inside directory, spoolerDirectorys, LPD,
        // serno and UPS.
        Node ConfigNode = newdoc.createElement("config");
        Node InputNode = newdoc.createElement("input");	// <input>
        Node OutputNode = newdoc.createElement("output");	// <output>
        Node PrintersNode = newdoc.createElement("printers");	// <printers>

        Node spoolerDirsNode = newdoc.createElement("spoolerDirectorys");	// <spoolerDirectorys>
        // spoolJobsDirectory is written empty; parse reads only the spoolInDirectory child of
        // spoolerDirectorys.
        Node spoolJobsDirNode = newdoc.createElement("spoolJobsDirectory");
        Node spoolInputNode = newdoc.createElement("spoolInDirectory");	// <spoolInDirectory>
        Node directoryScanNode = newdoc.createElement("directoryScan");	// <directoryScan>
        Node LPDNode = newdoc.createElement("LPD");	// <LPD>
        Element BCXOMNode = newdoc.createElement("BCXOM");	// <BCXOM>

        Node scanNode = newdoc.createElement("scan");	// <scan>
        Text scanData = newdoc.createTextNode("" + directoryScan);

        Node scanTimeNode = newdoc.createElement("scanTime"); // <scanTime>
        Text scanTimeData = newdoc.createTextNode("" + scanTime);

        Node LPRNode = newdoc.createElement("LPR");	// <LPR>
        OutputNode.appendChild(LPRNode);
        // printerErrorStopOn sits under output/LPR, and parse finds it by tag name anywhere in the
        // document.
        LPRNode.appendChild(XmlDocument.createNode(newdoc, "printerErrorStopOn", "" + printerErrorStopOn));

        newdoc.appendChild(ConfigNode);
        // localAddress is still the field default when the local host lookup failed and config.xml
        // had no address.
        ConfigNode.appendChild(XmlDocument.createNode(newdoc, "LocalAddress", localAddress));
        ConfigNode.appendChild(InputNode);	// <input> im <config>
        ConfigNode.appendChild(PrintersNode);  // <printers> im <config>
        ConfigNode.appendChild(OutputNode);	// <output> im <config>
        ConfigNode.appendChild(spoolerDirsNode);	// <spoolerDirectorys> im <config>
        ConfigNode.appendChild(BCXOMNode);	// <BCXOM> im <config>
        ConfigNode.appendChild(getUPSNode(newdoc));

        spoolerDirsNode.appendChild(spoolJobsDirNode);
        spoolerDirsNode.appendChild(spoolInputNode);
        Text spoolInputData = newdoc.createTextNode(pathAsString(spoolInputDirectory));
        spoolInputNode.appendChild(spoolInputData);

        InputNode.appendChild(directoryScanNode);	// <directoryScan>
        InputNode.appendChild(LPDNode);	// <LPD>

        Element singularNode = newdoc.createElement("singular");	// <singular>
        // The singular flags become attributes while queues and sort vars become child elements;
        // parse treats an attribute as true only when it equals true, ignoring case.
        singularNode.setAttribute("activ", "" + singularActiv);
        singularNode.setAttribute("singularAll", "" + singularAll);

        singularNode.appendChild(XmlDocument.createNode(newdoc, "singularQueues", "" + singularQueues));
        // sortVarsString is stored under the tag name singularVars, which is the name parse looks
        // for.
        singularNode.appendChild(XmlDocument.createNode(newdoc, "singularVars", "" + sortVarsString));
        InputNode.appendChild(singularNode);

        LPDNode.appendChild(XmlDocument.createNode(newdoc, "Port", "" + LPDPort));
        LPDNode.appendChild(XmlDocument.createNode(newdoc, "activ", "" + LPDactiv));
        LPDNode.appendChild(XmlDocument.createNode(newdoc, "Timeout", "" + LPDTimeout));

        // Written as an attribute; parse treats a missing or empty acceptNewJobs as true.
        BCXOMNode.setAttribute("acceptNewJobs", String.valueOf(getIsBCXOMAcceptingNewJobs()));

        Element langNode = (Element) XmlDocument.createNode(newdoc, "serverlanguage", serverlanguage);
        langNode.setAttribute("avaibleServerLanguages", avaibleServerLanguages);
        ConfigNode.appendChild(langNode);

        // The admin password hash is stored under the tag PictureType; calling getPasswordHash
        // here also fills in the default hash when none was set or parsed.
        ConfigNode.appendChild(XmlDocument.createNode(newdoc, "PictureType", getPasswordHash())); // <PictureType>
        ConfigNode.appendChild(createJobPreviewNode(newdoc));

        //################################################################
        directoryScanNode.appendChild(scanNode);
        scanNode.appendChild(scanData);
        directoryScanNode.appendChild(scanTimeNode);
        scanTimeNode.appendChild(scanTimeData);

        // Each row becomes <directory> with <path> and <fileTyp>; both entries of every row must
        // be non-null, since toString is called on each.
        for (int i = 0; i < directory.length; i++) {
            Node directoryNode = newdoc.createElement("directory"); // <directory>
            directoryScanNode.appendChild(directoryNode);

            Node pathNode = newdoc.createElement("path"); // <path>
            directoryNode.appendChild(pathNode);
            Text pathData = newdoc.createTextNode(directory[i][0].toString());
            pathNode.appendChild(pathData);

            Node fileTypNode = newdoc.createElement("fileTyp"); // <fileTyp>
            directoryNode.appendChild(fileTypNode);
            Text fileTypData = newdoc.createTextNode(directory[i][1].toString());
            fileTypNode.appendChild(fileTypData);
        }

        //*************************************************************/
        for (Iterator it = getPrinters().values().iterator(); it.hasNext();) {
            Printer printer = (Printer) it.next();
            PrintersNode.appendChild(printer.getElementNode(newdoc));

        }
        return newdoc;
    }

    /**
     * Copies printersMap into a new TreeMap; adding or removing entries in the copy does not reach
     * printersMap, but the Printer objects themselves are shared.
     */
    public Map getPrinters() {
        return new TreeMap(printersMap);
    }

    /**
     * One outer try covers all settings, so the first missing required tag, such as scan,
     * spoolerDirectorys or singular, stops everything after it, leaving those fields at their
     * previous values; listeners are still notified at the end.
     */
    private void parse(Document ConfigDocument) {

        // Cleared first so that a document without a <titleDescription> tag resets it instead of
        // keeping the old text.
        titleDescription = "";

        //##################################################################
        try {
            /*setzt den neuen Document*/
            ConfigDocument.getDocumentElement().normalize();

            /*setzt die neue LocalAdresse*/
            Node LocalAddressNode = ConfigDocument.getElementsByTagName("LocalAddress").item(0);
            if (LocalAddressNode != null && LocalAddressNode.getFirstChild() != null) {
                localAddress = LocalAddressNode.getFirstChild().getNodeValue().toString().trim();
            }

            /*setzt die neuen Daten fuer DirektoryScan*/
            Node scanNode = ConfigDocument.getElementsByTagName("scan").item(0);

            // The Boolean(String) constructor yields true only for the text true ignoring case;
            // any other text, such as yes, gives false.
            Boolean dSBoolean = new Boolean(scanNode.getFirstChild().getNodeValue().toString().trim());
            directoryScan = dSBoolean;

            Node scanTimeNode = ConfigDocument.getElementsByTagName("scanTime").item(0);
            if (scanTimeNode != null) {
                // A non-numeric scanTime throws NumberFormatException, which the outer catch
                // handles, so none of the later settings are applied.
                scanTime = Integer.parseInt(scanTimeNode.getFirstChild().getNodeValue().toString().trim());
            }
            /*setzt  new Directorys for the DirektoryScan*/
            NodeList directoryNL = ConfigDocument.getElementsByTagName("directory");
            // Sized by the number of <directory> tags anywhere in the document, so a file without
            // them leaves an empty scan list and the default entry is lost.
            directory = new Object[directoryNL.getLength()][2];
            for (int i = 0; i < directoryNL.getLength(); i++) {
                Object[] arr = new Object[2];
                directory[i] = arr;
                // Only the path and fileTyp children are read; whitespace text nodes and any other
                // children are skipped.
                for (Node runNode = directoryNL.item(i).getFirstChild(); runNode != null; runNode = runNode.getNextSibling()) {
                    if (runNode.getNodeName().equals("path")) {
                        Node pathNode = runNode.getFirstChild();
                        if (pathNode != null) {
                            directory[i][0] = pathNode.getNodeValue().toString().trim();
                        }
                    } else if (runNode.getNodeName().equals("fileTyp")) {
                        Node fileNode = runNode.getFirstChild();
                        if (fileNode != null) {
                            directory[i][1] = fileNode.getNodeValue().toString().trim();
                        }
                    }
                }
            }

            NodeList printersNL = ConfigDocument.getElementsByTagName("printer");
            // Printers already known by name are reused and updated in place, so any holder of
            // such an instance sees the new settings; printers missing from the document are
            // dropped with the old map.
            Map oldPrinters = getPrinters();
            Map new_printers = Collections.synchronizedMap(new TreeMap());
            boolean hasOldPrinters = (oldPrinters != null) && (oldPrinters.size() > 0);

            int length = printersNL.getLength();

            if (log.isDebugEnabled()) {
                log.debug("starteDrucker setzen" + new Date());
            }

            for (int i = 0; i < length; i++) {

                Printer iPrinter;
                Element newElementNode = (Element) printersNL.item(i);
                String printerName = newElementNode.getAttribute("Name");

                Printer oldPrinter = null;
                int oldPrinterType = -1;

                if (hasOldPrinters) {
                    oldPrinter = (Printer) oldPrinters.get(printerName);
                    if (oldPrinter != null) {
                        oldPrinterType = oldPrinter.getTyp();
                    }
                }
                if (oldPrinter == null) {
                    iPrinter = new Printer();
                } else {
                    iPrinter = oldPrinter;
                }
                // setElementNode applies the tag's content to the printer, and only a printer
                // whose name is non-blank afterwards enters the new map.
                iPrinter.setElementNode((Element) printersNL.item(i));
                if (iPrinter.getName() != null && iPrinter.getName().trim().length() > 0) {
                    addPrinter(iPrinter, new_printers);
                }
                // Logs progress at info level for printers 0, 100, 200 and so on.
                if (i % 100 == 0) {
                    log.info(i + ". Drucker gesetzt");
                }
            }
            // printersMap is replaced as a whole rather than cleared and refilled, and no listener
            // event is sent per printer.
            printersMap = new_printers;
            Iterator iterator = getPrinters().values().iterator();
            while (iterator.hasNext()) {
                Printer printer = (Printer) iterator.next();
            }
            if (log.isDebugEnabled()) {
                log.debug("Ende Drucker setzen/jetzt Umleitung setzen ende" + new Date());
            }

            /*spoolInputDirectory*/
            Node spoolerDirsNode = ConfigDocument.getElementsByTagName("spoolerDirectorys").item(0);
            /*Lauf ueber alle Nodes der spoolerDirectorys*/
            for (Node runNode = spoolerDirsNode.getFirstChild(); runNode != null; runNode = runNode.getNextSibling()) {
                /*Inhalt des Nodes spoolInDirectory uebernehmen*/
                if (runNode.getNodeName().equals("spoolInDirectory")) {
                    // The trimmed text goes through Paths.get, so text the file system cannot
                    // represent throws and stops the rest of parse.
                    if (runNode.getFirstChild() != null) {
                        setSpoolInputDirectory(runNode.getFirstChild().getNodeValue().trim());
                    }
                }
            }

            /*setzt die neuen Daten für LPD*/
            Node LPDNode = ConfigDocument.getElementsByTagName("LPD").item(0);
            Boolean LPDactivBool;

            // Without an <LPD> tag the LPD fields keep their values; inside it, a Port, activ or
            // Timeout child with no text throws when its first child is read and stops the rest of
            // parse.
            if (LPDNode != null) {
                for (Node runNode = LPDNode.getFirstChild(); runNode != null; runNode = runNode.getNextSibling()) {
                    if (runNode.getNodeName().equals("Port")) {
                        LPDPort = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
                    } else if (runNode.getNodeName().equals("activ")) {
                        LPDactivBool = new Boolean(runNode.getFirstChild().getNodeValue().toString().trim());
                        LPDactiv = LPDactivBool;
                    } else if (runNode.getNodeName().equals("Timeout")) {
                        LPDTimeout = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
                    }
                }
            }

            /*setzt die neuen Daten fuer singular*/
            Element singularNode = (Element) ConfigDocument.getElementsByTagName("singular").item(0);
            // Under the DOM rules getAttribute returns an empty string for an absent attribute, so
            // a missing activ leaves singularActiv false.
            String activStr = singularNode.getAttribute("activ");

            singularActiv = activStr != null && activStr.equalsIgnoreCase("true");

            activStr = singularNode.getAttribute("singularAll");
            singularAll = activStr != null && activStr.equalsIgnoreCase("true");

            // getElementsByTagName on the element searches only the descendants of <singular>.
            Node QueuesNode = singularNode.getElementsByTagName("singularQueues").item(0);
            if (QueuesNode != null && QueuesNode.getFirstChild() != null) {
                if (QueuesNode.getFirstChild().getNodeValue() != null) {
                    singularQueues = QueuesNode.getFirstChild().getNodeValue().toString().trim();
                } else {
                    singularQueues = "";
                }
            } else {
                singularQueues = "";
            }

            Node SortVarNode = singularNode.getElementsByTagName("singularVars").item(0);
            if (SortVarNode != null && SortVarNode.getFirstChild() != null) {
                if (SortVarNode.getFirstChild().getNodeValue() != null) {
                    sortVarsString = SortVarNode.getFirstChild().getNodeValue().toString().trim();
                } else {
                    sortVarsString = "@SortVar";
                }
            } else {
                // A missing or empty singularVars tag falls back to @SortVar.
                sortVarsString = "@SortVar";
            }

            /*Get the Seriennummer*/
            Node SernoNode = ConfigDocument.getElementsByTagName("serno").item(0);

            /*Lauf ueber alle Nodes der serno*/
            if (SernoNode != null) {
                // Name, company and key are decoded, and decode exits the JVM on empty input, so a
                // value that is only whitespace, trimmed to empty, ends the process.
                for (Node runNode = SernoNode.getFirstChild(); runNode != null; runNode = runNode.getNextSibling()) {
                    if (runNode.getNodeName().equals("name")) {
                        if (runNode.getFirstChild() != null && runNode.getFirstChild().getNodeValue() != null) {
                            SernoName = decode(runNode.getFirstChild().getNodeValue().toString().trim());
                        }
                    } else if (runNode.getNodeName().equals("company")) {
                        if (runNode.getFirstChild() != null && runNode.getFirstChild().getNodeValue() != null) {
                            SernoCompany = decode(runNode.getFirstChild().getNodeValue().toString().trim());
                        }
                    } else if (runNode.getNodeName().equals("key")) {
                        if (runNode.getFirstChild() != null && runNode.getFirstChild().getNodeValue() != null) {
                            SernoKey = decode(runNode.getFirstChild().getNodeValue().toString().trim());
                        }
                    } else if (runNode.getNodeName().equals("description")) {
                        if (runNode.getFirstChild() != null && runNode.getFirstChild().getNodeValue() != null) {
                            SernoDescription = runNode.getFirstChild().getNodeValue().toString().trim();
                        }
                    } else if (runNode.getNodeName().equals("titleDescription")) {
                        if (runNode.getFirstChild() != null && runNode.getFirstChild().getNodeValue() != null) {
                            titleDescription = runNode.getFirstChild().getNodeValue().toString().trim();
                        }
                    }
                }
            }

            //##################################################################################
            // Lade BCXOM Tag
            Node BCXOMNode = ConfigDocument.getElementsByTagName("BCXOM").item(0);
            if (BCXOMNode != null) {
                Element BCXOMNodeElement = (Element) BCXOMNode;

                // A missing or empty attribute value defaults to true.
                String isBCXOMActive = BCXOMNodeElement.getAttribute("acceptNewJobs");
                setIsBCXOMAcceptingNewJobs(isBCXOMActive == null || isBCXOMActive.isEmpty() ? true : Boolean.parseBoolean(isBCXOMActive));
            }

            /*setzt die neuen Daten fuer UPS*/
            Node UPSNode = ConfigDocument.getElementsByTagName("UPS").item(0);
            if (UPSNode != null) {
                // <UPS> is optional; without it the UPS fields keep their current values.
                parseUPSNode(UPSNode);
            }

            /*setzt die Fehlerbehandlungs Option*/
            Node printerErrorStopOnNode = ConfigDocument.getElementsByTagName("printerErrorStopOn").item(0);
            if (printerErrorStopOnNode != null) {
                if (printerErrorStopOnNode.getFirstChild() != null) {
                    // A present but empty tag leaves printerErrorStopOn unchanged; any text other
                    // than true, ignoring case, sets it to false.
                    Boolean printerErrorStopOnBool = new Boolean(printerErrorStopOnNode.getFirstChild().getNodeValue().toString().trim());
                    printerErrorStopOn = printerErrorStopOnBool;
                }
            }

            // Serverlanguage
            Node serverlanguageNode = ConfigDocument.getElementsByTagName("serverlanguage").item(0);
            if (serverlanguageNode != null) {
                if (serverlanguageNode.getFirstChild() != null) {
                    Element serverlanguageElement = (Element) serverlanguageNode;
                    avaibleServerLanguages = serverlanguageElement.getAttribute("avaibleServerLanguages");
                    // setServerlanguage only stores the code; the JVM locale and res change only
                    // when setLanguageResource runs.
                    setServerlanguage(serverlanguageElement.getFirstChild().getNodeValue().toString().trim());
                }
            }

            /*setzt die neuen Daten für die Einstellungen der Vorschau-Option*/
            readJobPreviewNode(ConfigDocument);

            /*setzt das Admin Passwort*/
            try {
                // A PictureType tag holds the stored hash as it is; without it, the Picture tag is
                // decoded and hashed with SHA-256, and a decoded noPassword becomes the hash of an
                // empty string. Any failure, including neither tag being present, exits the JVM
                // with status -20.
                Node passwdNode = ConfigDocument.getElementsByTagName("PictureType").item(0);
                if (passwdNode == null) {
                    passwdNode = ConfigDocument.getElementsByTagName("Picture").item(0);
                    setPasswordHash(HashUtil.sha256Hex(decode(passwdNode.getFirstChild().getNodeValue().trim())));
                } else {
                    setPasswordHash(passwdNode.getFirstChild().getNodeValue().trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Passwort wurde manipuliert");
                System.exit(-20);
            }

        } catch (Exception e) {
            // Reached by the first exception outside the password block; the settings already
            // applied stay and the remaining ones keep their old values.
            System.err.println("Es fehlt ein oder mehrere Tag(s) in der Datei \"" + filename + "\"");
            e.printStackTrace();
        }

        //##################################################################
        // Listener informieren, dass sich die Daten geändert haben
        fireDataChanged();
    }

    /**
     * createJobPreviewNode
     *
     * @param aParentDocument Document
     * @return Element
     */
    private Element createJobPreviewNode(Document aParentDocument) {

        // Produces only the attribute; readJobPreviewNode reads it back by the same tag and
        // attribute name.
        Element node = aParentDocument.createElement("jobPreview");
        node.setAttribute("useContentDisposition", String.valueOf(jobPreviewUseContentDisposition));
        return node;
    }

    /**
     * readJobPreviewNode
     *
     * @param aParentDocument Document
     */
    private void readJobPreviewNode(Document aParentDocument) {
        // An absent <jobPreview> keeps the current value; when it is present, only
        // useContentDisposition equal to true, ignoring case, enables it.
        Element node = (Element) aParentDocument.getElementsByTagName("jobPreview").item(0);

        if (node != null) {
            jobPreviewUseContentDisposition =
                    Boolean.parseBoolean(node.getAttribute("useContentDisposition"));
        }
    }

    public void setDirectoryScan(boolean newDirectoryScan) {
        // Listeners are notified after the field is assigned, so they see the new value
        // when they query the config.
        directoryScan = newDirectoryScan;
        fireDataChanged();
    }

    public boolean isDirectoryScan() {
        return directoryScan;
    }

    /**
     * Stores the caller's array itself, not a copy, and notifies listeners; every row must hold
     * two non-null entries for the next save to work.
     */
    public void setDirectory(Object[][] newDirectory) {
        directory = newDirectory;
        fireDataChanged();
    }

    /**
     * Returns the live array, so changes made through it reach save without any listener event.
     */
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

    //##################################################################
    // DataChange
    public synchronized void removeDataChangedListener(DataChangedListener l) {
        // Copy-on-write: the Vector is cloned, edited and swapped in, so a fireDataChanged already
        // iterating the old Vector is not affected.
        if (DataChangedListeners != null && DataChangedListeners.contains(l)) {
            Vector v = (Vector) DataChangedListeners.clone();
            v.removeElement(l);
            DataChangedListeners = v;
        }
    }

    public synchronized void addDataChangedListener(DataChangedListener l) {
        // A listener that is already registered is ignored; the field is only replaced when the
        // listener is new, and that replacement Vector is never changed afterwards.
        Vector v = (DataChangedListeners == null) ? new Vector(2) : (Vector) DataChangedListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            DataChangedListeners = v;
        }
    }

    /**
     * Not synchronized: it reads the Vector reference once and iterates that snapshot, so
     * listeners added or removed during dispatch take effect on the next event. A listener that
     * throws stops delivery to those after it.
     */
    protected void fireDataChanged() {
        DataChangedEvent e = new DataChangedEvent(this);
        if (DataChangedListeners != null) {
            Vector listeners = DataChangedListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((DataChangedListener) listeners.elementAt(i)).dataChanged(e);
            }
        }
    }

    //##################################################################
    /**
     * spoolInputDirectory
     */
    public String getSpoolInputDirectory() {
        // Returns the path with a trailing separator, e.g. /data/SpoolIn/ on Unix.
        return pathAsString(spoolInputDirectory);
    }

    public void setSpoolInputDirectory(String newSpoolInputDirectory) {
        // Paths.get throws InvalidPathException for text the file system cannot represent.
        spoolInputDirectory = Paths.get(newSpoolInputDirectory);
    }

    //##################################################################
    /**
     * workDirectory
     */
    @Nonnull
    public Path getWorkDirectory() {
        return WorkDir;
    }

    /**
     * installDirectory
     */
    @Nonnull
    public Path getInstallDirectory() {
        return InstallDir;
    }

    @Nonnull
    public String getInstallDirectoryStr() {
        return pathAsString(getInstallDirectory());
    }

    /**
     * systemDirectory
     */
    @Nonnull
    public Path getSystemDirectory() {
        return SystemDir;
    }

    /**
     * internalConfigDirectory
     */
    @Nonnull
    public Path getInternalConfigDirectory() {
        return internalConfigDirectory;
    }

    @Nonnull
    public String getInternalConfigDirectoryStr() {
        return pathAsString(getInternalConfigDirectory());
    }

    /**
     * configDirectory
     */
    @Nonnull
    public Path getConfigDirectory() {
        return configDirectory;
    }

    /**
     * users directory
     */
    @Nonnull
    private Path getUsersDirectory() {
        // Resolved under configDirectory, e.g. /opt/sp/config/users, and not under
        // internalConfigDirectory.
        return getConfigDirectory().resolve(FILE_SYSTEM_USERS_FOLDER);
    }

    /**
     * Returns path to user authorities file
     *
     * @return not null reference on file path
     */
    @Nonnull
    public Path getUsersAuthoritiesFile() {
        // E.g. SystemDir /opt/sp gives /opt/sp/config/users/spooler.users.
        return getUsersDirectory().resolve(FILE_SYSTEM_USERS_AUTHORITIES);
    }

    /**
     * Returns path to user policies file
     *
     * @return not null reference on file path
     */
    @Nonnull
    public Path getUsersPoliciesFile() {
        return getUsersDirectory().resolve(FILE_SYSTEM_USERS_POLICIES);
    }

    /**
     * Returns path to API keys file
     *
     * @return not null reference on file path
     */
    @Nonnull
    public Path getAPIKeysFile() {
        return getUsersDirectory().resolve(API_KEYS_FILENAME);
    }

    /**
     * logsDirectory
     */
    @Nonnull
    public Path getLogsDirectory() {
        return LogDir;
    }

    /**
     * dataDirectory
     */
    @Nonnull
    public Path getDataDirectory() {
        return DataDir;
    }

    /**
     * JobHandler's data folder
     * <p>
     * This dir is only used by JobHandler to store all its data. By default it refers to spooler's data dir.
     * </p>
     *
     * <pre> spooler.job-handler.home = {path/to/dir} | </pre>
     *
     * @return reference on actual data directory
     */
    @Nonnull
    public Path getJobHandlerDataDirectory() {
        // An empty or absent spooler.job-handler.home property falls back to DataDir; any other
        // value is turned into a Path as given.
        final String homeDirName = getProperty("spooler.job-handler.home", "");
        return homeDirName.isEmpty() ? getDataDirectory() : Paths.get(homeDirName);
    }

    /**
     * real printers' data folder
     *
     * @return reference to printers' data dir
     */
    @Nonnull
    public Path getPrintersDataDirectory() {
        // E.g. DataDir /data gives /data/printers.
        return getDataDirectory().resolve("printers");
    }

    /**
     * IPP config directory
     *
     * @return reference to IPP configurations
     */
    @Nonnull
    public Path getIPPConfigDirectory() {
        // Follows the internal config directory, so a directory passed to the constructor moves
        // the IPP configuration too.
        return getInternalConfigDirectory().resolve("ipp");
    }

    /**
     * IPP logs directory
     *
     * @return reference to IPP logs
     */
    @Nonnull
    public Path getIPPLogsDirectory() {
        return getLogsDirectory();
    }

    /**
     * system prevayler data directory
     *
     * @return reference to system prevayler data directory
     */
    @Nonnull
    public Path getSystemPrevaylerDataDirectory() {
        return getDataDirectory().resolve("system");
    }

    @Nonnull
    public Path getPDFDriverPath() {
        final String pathStr = getProperty("spooler.pdfdriver.path", "");
        // E.g. InstallDir /opt/sp without the spooler.pdfdriver.path property gives
        // /opt/sp/bin/pdfxout.
        return pathStr.isEmpty() ? InstallDir.resolve("bin").resolve("pdfxout") : Paths.get(pathStr);
    }

    /**
     * Verschlüsseln
     */
    public String encode(String pwd) {
        // Null or empty input returns a fixed non-empty string; otherwise each char below 0x80 is
        // moved up by 0x80 and every other char down by 0x80, e.g. A (0x41) becomes 0xC1. For
        // chars up to 0xFF this mapping undoes itself, which is why decode applies the same rule.
        String returnString = "\u00ee\u00ef\u00d0\u00e1\u00f3\u00f3\u00f7\u00ef\u00f2\u00e4";
        if (pwd != null && pwd.length() > 0) {
            returnString = "";
            for (int i = 0; i < pwd.length(); i++) {
                // E.g. 0xC1 is not below 0x80, so it goes down to 0x41 and A is restored.
                if (pwd.charAt(i) < '\200') {
                    returnString = returnString + (char) (pwd.charAt(i) + '\200');
                } else {
                    returnString = returnString + (char) (pwd.charAt(i) - '\200');
                }
            }
        }
        return returnString;
    }

    //##################################################################
    /**
     * Entschlüsseln
     */
    public String decode(String pwd) {
        // Null or empty input ends the JVM with status -20 instead of returning a value.
        if (pwd == null || pwd.length() == 0) {
            System.err.println("Passwort wurde manipuliert");
            System.exit(-20);
        }
        String returnString = "";
        for (int i = 0; i < pwd.length(); i++) {
            if (pwd.charAt(i) < '\200') {
                returnString = returnString + (char) (pwd.charAt(i) + '\200');
            } else {
                returnString = returnString + (char) (pwd.charAt(i) - '\200');
            }
        }
        // A decoded value of noPassword is returned as the empty string.
        if (returnString.equals("noPassword")) {
            return "";
        }
        return returnString;
    }

    //##################################################################
    /**
     * set LPDactiv
     */
    public void setLPDactiv(boolean newLPDactiv) {
        // Unlike setDirectoryScan and setScanTime, the LPD, singular, UPS and other simple setters
        // below do not fire DataChanged, so listeners hear of those changes only through parse.
        LPDactiv = newLPDactiv;
    }

    /**
     * get LPDactiv
     */
    public boolean isLPDactiv() {
        return LPDactiv;
    }

    //##################################################################
    /**
     * set LPDPort
     */
    public void setLPDPort(int newLPDPort) {
        LPDPort = newLPDPort;
    }

    /**
     * get LPDPort
     */
    public int getLPDPort() {
        return LPDPort;
    }
    /*singular Property*/

    public void setsingularActiv(boolean singularActiv) {
        this.singularActiv = singularActiv;
    }

    /**
     * Reports singularActiv, the activ attribute of <singular>; isAllQueueNamesValid below reports
     * singularAll in the same way.
     */
    public boolean isLogicalQueueActive() {
        return singularActiv;
    }

    //#################################################################
    /**
     * set LPDTimeout
     */
    public void setLPDTimeout(int newLPDTimeout) {
        LPDTimeout = newLPDTimeout;
    }

    /**
     * get LPDTimeout
     */
    public int getLPDTimeout() {
        return LPDTimeout;
    }

    /**
     * Passwort SHA-256 Hash für Admin-Benutzer
     *
     * @param newPasswordHash - Hash-Wert für Admin-Benutzer
     */
    public void setPasswordHash(String newPasswordHash) {
        passwordHash = newPasswordHash;
    }

    /**
     * Passwort SHA-256 Hash für Admin-Benutzer
     *
     * @return String
     */
    public String getPasswordHash() {
        // Falls back lazily to the SHA-256 hex of the default admin password constant when no hash
        // was set or parsed; a hashing failure becomes an IllegalArgumentException.
        if (passwordHash == null) {
            try {
                passwordHash = HashUtil.sha256Hex(DEFAULT_ADMIN_PASSWORD);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }

        }
        return passwordHash;
    }

    public void setsingularQueues(String newsingularQueues) {
        this.singularQueues = newsingularQueues;
    }

    /**
     * Returns singularQueues as stored: the trimmed text of <singularQueues>, or empty when that
     * tag had no text.
     */
    public String getValidQueueNames() {
        return singularQueues;
    }

    public void setsingularAll(boolean singularAll) {
        this.singularAll = singularAll;
    }

    public boolean isAllQueueNamesValid() {
        return singularAll;
    }

    /**
     * Static initializers run in textual order, so this object exists before the static block
     * below fills it; it is shared by all Config instances.
     */
    private static Properties spoolerProperties = new Properties();
    /**
     * As an instance initializer it runs before the constructor body, so the map is ready when
     * load calls parse.
     */
    private Map printersMap = Collections.synchronizedMap(new TreeMap());

    //*******************************************************
    /**
     * addPrinter (called repeatedly for each Printer)
     *
     * @param aPrinter printer added to the map
     * @param printers map to be contain the printer added
     */
    public void addPrinter(Printer aPrinter, Map printers) {
        // Throws for a null printer or a null name; a printer with a name already in the map
        // replaces the earlier entry.
        if (aPrinter == null) {
            throw new RuntimeException("printer can't be NULL");
        }
        String name = aPrinter.getName();
        if (name == null) {
            throw new RuntimeException("printer's name can't be NULL");
        }
        printers.put(name, aPrinter);
    }

    /**
     * Adds to the live map and notifies listeners; parse uses the two-argument form to fill a
     * fresh map without an event per printer.
     */
    public void addPrinter(Printer newPrinter) {
        addPrinter(newPrinter, printersMap);
        fireDataChanged();
    }

    //#################################################################
    /**
     * setIsBCXOMAcceptingNewJobs
     *
     * @param aValue [true|false]
     */
    public void setIsBCXOMAcceptingNewJobs(boolean aValue) {
        isBCXOMAcceptingNewJobs = aValue;
    }

    /**
     * isBCXOMAcceptingNewJobs
     *
     * @return [true|false]
     */
    public boolean getIsBCXOMAcceptingNewJobs() {
        return isBCXOMAcceptingNewJobs;
    }

    //#################################################################
    /**
     * set LocalAddress
     */
    public void setLocalAddress(String newLocalAddress) {
        localAddress = newLocalAddress;
    }

    /**
     * get LocalAddress
     */
    public String getLocalAddress() {
        return localAddress;
    }

    // #################################################################
    public String getSernoName() {
        return this.SernoName;
    }

    /**
     * The Serno setters affect save only when SernoKey is non-empty, and checkDN overwrites all of
     * them on the next load.
     */
    public void setSernoName(String sernoname) {
        SernoName = sernoname;
    }

    public String getSernoCompany() {
        return this.SernoCompany;
    }

    public void setSernoCompany(String sernocompany) {
        SernoCompany = sernocompany;
    }

    public String getSernoKey() {
        return this.SernoKey;
    }

    public void setSernoKey(String sernokey) {
        SernoKey = sernokey;
    }

    public String getSernoDescription() {
        return this.SernoDescription;
    }

    // #################################################################
    public void setPrinterErrorStopOn(boolean newPrinterErrorStopOn) {
        printerErrorStopOn = newPrinterErrorStopOn;
    }

    /* Boolean-Option: Drucker bei Fehlern anhalten (wahr/falsch) */
    public boolean isPrinterErrorStopOn() {
        return printerErrorStopOn;
    }

    /**
     * Removing a name that is not in the map changes nothing, yet listeners are still notified.
     */
    public void removePrinter(String aName) {
        if (aName == null) {
            throw new RuntimeException("printer's name can't be NULL");
        }
        printersMap.remove(aName);
        fireDataChanged();
    }

    //******************************************************************/
    public boolean isSernoOK() {
        return this.SernoIsOK;
    }

    public boolean isTestInstallation() {
        return this.SernoTestInstallation;
    }

    //##################################################################
    /**
     * setServerlanguage
     */
    public void setServerlanguage(String newserverlanguage) {
        serverlanguage = newserverlanguage;
    }

    /**
     * getServerlanguage
     */
    public String getServerlanguage() {
        return serverlanguage;
    }

    /**
     * getAvailableServerlanguage
     */
    public String getAvailableServerlanguage() {
        return avaibleServerLanguages;
    }

    /**
     * When the class's own package directory resolves as a resource, lists the files in the
     * working directory for lang_ properties files; otherwise it probes every ISO language code as
     * a class-relative resource. An empty result makes setLanguageResource fall back to en.
     */
    public Vector getAvailableLanguage() {
        URL urldir = this.getClass().getResource(".");
        java.util.Vector vec = new java.util.Vector(3, 3);

        if (urldir != null) {
            File dir = new File(".");
            String[] files = dir.list();
            for (int i = 0; i < files.length; i++) {
                if (files[i].startsWith("lang_") && files[i].endsWith(".properties")) {
                    // Only the two characters after lang_ are kept, e.g. lang_de.properties and
                    // lang_de_CH.properties both yield de.
                    String locale = files[i].substring(5, 7);
                    vec.add(locale);
                }
            }
        } else {
            // E.g. a lang_en.properties resource next to this class adds en; the base
            // lang.properties never matches this pattern.
            for (int i = 0; i < languages.length; i++) {
                if (this.getClass().getResource("lang_" + languages[i] + ".properties") != null) {
                    vec.add(languages[i]);
                }
            }
        }

        return vec;
    }

    //##################################################################
    /**
     * setTitleDescription
     */
    public void setTitleDescription(String titleDescription) {
        this.titleDescription = titleDescription;
    }

    /**
     * getTitleDescription
     */
    public String getTitleDescription() {
        return titleDescription;
    }

    // ********************************************************
    void checkDN() {
        // DN wird bei jedem Aufruf neu angelegt
        DN = new DevNullImplementation(pathAsString(getInternalConfigDirectory()));
        // Overwrites SernoIsOK and all Serno fields from the DevNullImplementation, discarding
        // whatever parse read from <serno>.
        SernoIsOK = DN.getSerNoInformations("");
        SernoName = DN.getName();
        SernoCompany = DN.getCompany();
        SernoKey = DN.getKey();
        SernoDescription = DN.getDiscription();
        SernoTestInstallation = DN.getTestInstallation();
    } // end checkDN

    // *********************************************************
    // *********************************************************
    public void setSortVarsString(String sortVarsString) {
        this.sortVarsString = sortVarsString;
    }

    public String getSortVarsString() {
        return sortVarsString;
    }

    // *********************************************************
    // *********************************************************
    public void setUPSIn_Port(int UPSIn_Port) {
        this.UPSIn_Port = UPSIn_Port;
    }

    public int getUPSIn_Port() {
        return UPSIn_Port;
    }

    // *********************************************************
    public void setUPSOut_Port(int UPSOut_Port) {
        this.UPSOut_Port = UPSOut_Port;
    }

    public int getUPSOut_Port() {
        return UPSOut_Port;
    }

    // *********************************************************
    public void setUPSInSSL(boolean UPSInSSL) {
        this.UPSInSSL = UPSInSSL;
    }

    public boolean isUPSInSSL() {
        return UPSInSSL;
    }

    // *********************************************************
    public void setUPSOutSSL(boolean UPSOutSSL) {
        this.UPSOutSSL = UPSOutSSL;
    }

    public boolean isUPSOutSSL() {
        return UPSOutSSL;
    }

    // *********************************************************
    public void setUPSOutEncryptionMode(int UPSOutEncryptionMode) {
        this.UPSOutEncryptionMode = UPSOutEncryptionMode;
    }

    public int getUPSOutEncryptionMode() {
        return UPSOutEncryptionMode;
    }

    // *********************************************************
    // *********************************************************
    public Node getUPSNode(Document newdoc) {
        // Writes each UPS setting as a child element in text form; parseUPSNode reads the same tag
        // names back.
        Node UPSNode = newdoc.createElement("UPS");	// <UPS>
        UPSNode.appendChild(XmlDocument.createNode(newdoc, "UPSIn_activ", String.valueOf(UPSIn_activ)));
        UPSNode.appendChild(XmlDocument.createNode(newdoc, "UPSIn_Port", String.valueOf(UPSIn_Port)));
        UPSNode.appendChild(XmlDocument.createNode(newdoc, "UPSInSSL", String.valueOf(UPSInSSL)));

        UPSNode.appendChild(XmlDocument.createNode(newdoc, "UPSOut_activ", String.valueOf(UPSOut_activ)));
        UPSNode.appendChild(XmlDocument.createNode(newdoc, "UPSOut_Port", String.valueOf(UPSOut_Port)));
        UPSNode.appendChild(XmlDocument.createNode(newdoc, "UPSOutSSL", String.valueOf(UPSOutSSL)));
        UPSNode.appendChild(XmlDocument.createNode(newdoc, "UPSOutEncryptionMode", String.valueOf(UPSOutEncryptionMode)));
        return UPSNode;
    }

    // *********************************************************
    public void parseUPSNode(Node UPSNode) {
        // Unknown and empty children are skipped, and flags are true only for the text true
        // ignoring case; a non-numeric port or mode throws NumberFormatException to the caller,
        // which in parse stops the remaining settings.
        for (Node runNode = UPSNode.getFirstChild(); runNode != null; runNode = runNode.getNextSibling()) {
            if (runNode.getNodeName().equals("UPSIn_activ") && runNode.getFirstChild() != null) {
                UPSIn_activ = "true"
                        .equalsIgnoreCase(runNode.getFirstChild().getNodeValue().toString().trim());
            } else if (runNode.getNodeName().equals("UPSIn_Port") && runNode.getFirstChild() != null) {
                UPSIn_Port = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
            } else if (runNode.getNodeName().equals("UPSInSSL") && runNode.getFirstChild() != null) {
                UPSInSSL = "true"
                        .equalsIgnoreCase(runNode.getFirstChild().getNodeValue().toString().trim());
            } else if (runNode.getNodeName().equals("UPSOut_activ") && runNode.getFirstChild() != null) {
                UPSOut_activ = "true"
                        .equalsIgnoreCase(runNode.getFirstChild().getNodeValue().toString().trim());
            } else if (runNode.getNodeName().equals("UPSOut_Port") && runNode.getFirstChild() != null) {
                UPSOut_Port = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
            } else if (runNode.getNodeName().equals("UPSOutSSL") && runNode.getFirstChild() != null) {
                UPSOutSSL = "true"
                        .equalsIgnoreCase(runNode.getFirstChild().getNodeValue().toString().trim());
            } else if (runNode.getNodeName().equals("UPSOutEncryptionMode") && runNode.getFirstChild() != null) {
                UPSOutEncryptionMode = Integer.parseInt(runNode.getFirstChild().getNodeValue().toString().trim());
            }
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

    /**
     * Holds the value built in the constructor, WorkDir plus O2O, until setUPSDirectory replaces
     * it; it is not written to config.xml.
     */
    public String getUPSDirectory() {
        return UPSDirectory;
    }

    public void setUPSDirectory(String UPSDirectory) {
        this.UPSDirectory = UPSDirectory;
    }

    /**
     * Логируем все пути используемые в спулере
     *
     * @param aLog Logger
     */
    public void logPaths(@Nonnull Logger aLog) {
        // Logs five directories; WorkDir and the spool input directory are not among them.
        aLog.info("InstallDir: " + getInstallDirectory());
        aLog.info("SystemDir: " + SystemDir);
        aLog.info("DataDir: " + DataDir);
        aLog.info("ConfigDir: " + getInternalConfigDirectory());
        aLog.info("LogDir: " + LogDir);
    }

    private static Map<String, Object> propertiesDefaults;

    static {
        // These defaults are used only by getBooleanProperty(String) and are wrapped unmodifiable
        // so lookups cannot change them.
        Map<String, Object> defaults = new HashMap<String, Object>();
        defaults.put("spooler.http-service.accept-unsigned-request", false);
        propertiesDefaults = Collections.unmodifiableMap(defaults);
        // Loads spooler.properties through the context class loader and trims each value;
        // try-with-resources closes the stream, and a missing file only logs a warning.
        try (final InputStream in =
                     Thread.currentThread().getContextClassLoader().getResourceAsStream("spooler.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                for (String k : p.stringPropertyNames()) {
                    spoolerProperties.setProperty(k, p.getProperty(k).trim());
                }
            } else {
                log.warn("spooler.properties not found, all default values are used");
            }
        } catch (IOException e) {
            System.err.println("com.lh.spooler.Config: " + e.getMessage());
        }

        // Runs after the file has been loaded, so a system property or environment variable for
        // these three keys overrides the file's value.
        putEnvSystemVariable(spoolerProperties, "spooler.http-service.host");
        putEnvSystemVariable(spoolerProperties, "spooler.http-service.port");
        putEnvSystemVariable(spoolerProperties, HTTP_UPLOAD_PARTS_TEST_MODE_PROPERTY);
    }

    /**
     * If the key is defined as system property or, failing that, as environment variable then we will add it to properties
     *
     * @param aProperties   Properties where we will add parameters
     * @param aKey          system property's key for putting
     */
    private static void putEnvSystemVariable(Properties aProperties, String aKey) {
        try {
            // A system property wins over an environment variable of the same name, e.g.
            // -Dspooler.http-service.port=8080 beats an exported variable; values from either
            // source are stored untrimmed.
            String value = System.getProperty(aKey);
            if (value == null) {
                value = System.getenv(aKey);
            }
            if (value != null) {
                aProperties.put(aKey, value);
            }
        } catch (Throwable e) {
            // оставляем то, что есть в config файле
        }
    }


    public static String getProperty(String aName, String aDefaultValue) {
        return spoolerProperties.getProperty(aName, aDefaultValue);
    }

    /**
     * Lowercases the value and accepts it only if it equals aDefaultValue or one of
     * aAllowedValues, e.g. HTTPS with allowed https returns https while ftp throws
     * RuntimeException. The comparison with aDefaultValue uses it as given, so defaults should be
     * passed in lower case.
     */
    public static String getProperty(String aName, String aDefaultValue, String... aAllowedValues) {
        String result = spoolerProperties.getProperty(aName, aDefaultValue).toLowerCase();
        if (!result.equals(aDefaultValue) && !ArrayUtils.contains(aAllowedValues, result))
            throw new RuntimeException("property[" + aName + "] has unknown value [" + result
                    + "], values [" + StringUtils.join(ArrayUtils.add(aAllowedValues, aDefaultValue), ", ")
                    + "] are allowed only");
        return result;
    }

    @Nonnull
    public static String getStringProperty(@Nonnull String aName) {
        // Empty when unset; the trim matters for values from system properties or environment
        // variables, which are stored untrimmed.
        return getProperty(aName, "").trim();
    }

    public static boolean getBooleanProperty(String aName, boolean aDefaultValue) {
        // Only the text true, ignoring case, counts as true, e.g. yes or 1 give false even when
        // aDefaultValue is true.
        String value = spoolerProperties.getProperty(aName, String.valueOf(aDefaultValue));
        return "true".equalsIgnoreCase(value);
    }

    /**
     * An unset property must have an entry in propertiesDefaults, which holds one key, or an
     * IllegalArgumentException is thrown.
     */
    public static boolean getBooleanProperty(String aName) throws IllegalArgumentException {
        String value = spoolerProperties.getProperty(aName);
        if (value == null) {
            Object defaultValue = propertiesDefaults.get(aName);
            if (defaultValue == null) {
                throw new IllegalArgumentException("property[" + aName
                        + "] should have default value defined in config class");
            }
            value = String.valueOf(defaultValue);
        }
        return "true".equalsIgnoreCase(value);
    }

    public static int getIntProperty(String aName, int aDefaultValue) {
        int value;
        try {
            // Any failure yields aDefaultValue, including an absent property, since parseInt(null)
            // throws NumberFormatException, or an untrimmed environment value such as " 8080".
            value = Integer.parseInt(spoolerProperties.getProperty(aName));
        } catch (Exception e) {
            value = aDefaultValue;
        }
        return value;
    }

    public static String getHTTPProtocol() {
        return getProperty("spooler.http-service.protocol", "http");
    }

    public static Properties getProperties() {
        // Returns the shared live Properties object, so changes made through it are seen by every
        // getProperty call.
        return spoolerProperties;
    }

    /**
     * Returns a path as a string ending with <tt>File.separator</tt>; an empty path stays empty
     *
     * @param aPath checking path
     * @return File's path
     */
    @Nonnull
    private static String pathAsString(@Nonnull Path aPath) {
        // E.g. on Unix /opt/sp becomes /opt/sp/ and /opt/sp/ is left as is, which lets callers
        // append a file name directly, as the constructor does with config.xml.
        String path = aPath.toString();
        return !path.isEmpty() && !path.endsWith(File.separator) ? path + File.separator : path;
    }
}
