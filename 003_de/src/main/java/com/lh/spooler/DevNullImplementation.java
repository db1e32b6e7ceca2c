/*
 * Reads the installation XML file, checks its license key with DevNull and exposes the outcome
 * through fields and getters. By default the file is spoolerinst.xml under etc, or the same file
 * inside a given config directory. getSerNoInformations is the entry point: readInstallXML fills
 * Name, Company, Key and the three paths, DevNull validates the key, and the feature flags and the
 * Discription text are set from the result. writeInstallXML rebuilds the file from the current
 * fields. setSerNoInformation stores new values, writes them and validates again. Until
 * getSerNoInformations has run, the getters return the empty or false defaults.
 */
package com.lh.spooler;

import com.lh.serno.DevNull;
import com.lh.util.XmlDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

import javax.annotation.Nonnull;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DevNullImplementation
{
    private static final String DEFAULT_XML_FILE_NAME = "spoolerinst.xml";
    /**
     * Relative path built with the platform separator, used when no config directory is given.
     */
    public static final String DEFAULT_XML_FILE = "etc" + File.separator + DEFAULT_XML_FILE_NAME;

    String Name = "";
    String Company = "";
    String Key = "";
    /**
     * File read and written by default; set by the constructors and replaced whenever a non-empty
     * filename is passed in.
     */
    String FileName;
    /**
     * Message text built by getSerNoInformations or set by displayErrorText; it stays empty when
     * validation succeeds with nothing to report.
     */
    String Discription = "";
    /**
     * Written out as the Locale element by writeInstallXML.
     */
    String InstallerLocale = "de";
    /**
     * Set from the key; a test installation always counts as a free version, which skips the
     * version check.
     */
    boolean TestInstallation = false;
    boolean FreeVersionNumber = false;
    /**
     * Filled from key features 3, 4 and 5 in this order.
     */
    boolean BC_XOM = false;                     //!< Automatisches Setzen der Variablen
    boolean BC_XOM_Load_balancing = false;      //!< Automatisches Setzen der Variablen
    boolean BC_XOM_Fail_over = false;           //!< Automatisches Setzen der Variablen
    /**
     * Read from the InstallPath, SystemPath and DataPath elements; the getters add a trailing
     * separator.
     */
    String InstallDir = "";
    String SystemDir  = "";
    String DataDir    = "";

	public DevNullImplementation()
	{
      FileName = DEFAULT_XML_FILE;
    }

    public DevNullImplementation(@Nonnull String aConfigDir)
    {
      // The directory is joined without a separator, so it must end with one: "conf/" gives
      // "conf/spoolerinst.xml". An empty string falls back to the default path.
      FileName = aConfigDir.length()>0?aConfigDir+DEFAULT_XML_FILE_NAME:DEFAULT_XML_FILE;
    }

   /**
    * <p>Methode zum lesen der XML-Installations-Datei unter spoolerinst.xml
    * <p>Die evtl. in der Datei enthaltene  Versions-Nummer wird nicht ausgewertet!
    */
    void readInstallXML(String FileName)
    {
       // All fields read here are reset first, so any value not reached because of an early return
       // stays empty.
       Name = "";
       Company = "";
       Key = "";
       InstallDir ="";
       SystemDir  ="";
       DataDir    ="";
       try
       {
           // Einlesen des XML Dokumentes
           XmlDocument XMLD = new XmlDocument(FileName);
           XMLD.getDocumentElement().normalize();
           // Name aus <Name> lesen
           try
           {
             // item(0) takes the first Name element anywhere under the root; an exception here
             // returns and leaves every later field empty.
             Node NameNode = XMLD.getDocumentElement().getElementsByTagName("Name").item(0);
             Name= XmlDocument.getCDATAContent(NameNode);
             if (Name == null)
               Name = "";
           }catch(Exception e)
           {
              return;
           }
           // Company aus <Company> lesen
           try
           {
             Node CompanyNode = XMLD.getDocumentElement().getElementsByTagName("Company").item(0);
             Company= XmlDocument.getCDATAContent(CompanyNode);
             if (Company == null)
               Company = "";
           }catch(Exception e)
           {
              return;
           }
           // Key aus <Key> lesen
           try
           {
             // Key is searched only inside the first OMSSpooler element; if that element is
             // missing, the lookup on null throws and the method returns with Key empty.
             Element ServerNode = (Element)XMLD.getDocumentElement().getElementsByTagName("OMSSpooler").item(0);
             try
             {
               Node KeyNode = ServerNode.getElementsByTagName("Key").item(0);
               Key= XmlDocument.getCDATAContent(KeyNode);
               if (Key == null)
                 Key = "";
             }catch(Exception e)
             {
                return;
             }
           }catch(Exception e)
           {
              return;
           }
           // InstallDir aus <InstallPath> lesen
           try
           {
             // getElementsByTagName searches the whole tree, so InstallPath is found inside the
             // Paths element that writeInstallXML creates.
             Node InstallPathNode = XMLD.getDocumentElement().getElementsByTagName("InstallPath").item(0);
             // Only the element's first child node supplies the value, which is then trimmed; a
             // missing element or missing text leaves InstallDir empty.
             if (InstallPathNode!=null && InstallPathNode.getFirstChild()!=null && InstallPathNode.getFirstChild().getNodeValue()!=null)
                InstallDir = InstallPathNode.getFirstChild().getNodeValue();
             if (InstallDir == null)
               InstallDir = "";
             else
               InstallDir = InstallDir.trim();
          }catch(Exception e)
          {
             return;
          }
          // SystemDir aus <SystemPath> lesen
          try
          {
            Node SystemPathNode = XMLD.getDocumentElement().getElementsByTagName("SystemPath").item(0);
            if (SystemPathNode!=null && SystemPathNode.getFirstChild()!=null && SystemPathNode.getFirstChild().getNodeValue()!=null)
               SystemDir = SystemPathNode.getFirstChild().getNodeValue();
            if (SystemDir == null)
              SystemDir = "";
            else
              SystemDir = SystemDir.trim();
          }catch(Exception e)
          {
             return;
          }
          // DataDir aus <DataPath> lesen
          try
          {
            // Unlike the blocks above, an exception here is ignored, and nothing is read after it
            // anyway.
            Node DataPathNode = XMLD.getDocumentElement().getElementsByTagName("DataPath").item(0);
            if (DataPathNode!=null && DataPathNode.getFirstChild()!=null && DataPathNode.getFirstChild().getNodeValue()!=null)
               DataDir = DataPathNode.getFirstChild().getNodeValue();
            if (DataDir == null)
              DataDir = "";
            else
              DataDir = DataDir.trim();
         }catch(Exception e){}
       }
       catch(Exception e)
       {
          // A file that is missing or cannot be parsed returns with all fields empty.
          return;
       }
    }

   /**
    * Schreibt die Installationsdaten
    * in eine XML-Datei
    */
    public boolean writeInstallXML(String FileName)
    {
        // These locals first take values from the existing file; only XmlClientVersion reaches the
        // output unchanged, and the others are overwritten from fields below.
        String XmlName = "";
        String XmlCompany = "";
        String XmlKey = "";
        String XmlServerVersion = "";
        String XmlClientVersion = "";
        try
        {
          // The existing file must parse, otherwise false is returned and nothing is written.
          XmlDocument XMLD = new XmlDocument(FileName);
          XMLD.getDocumentElement().normalize();
          try
          {
            Node NameNode = XMLD.getDocumentElement().getElementsByTagName("Name").item(0);
            XmlName= XmlDocument.getCDATAContent(NameNode);
          }catch(Exception e){}
          try
          {
            Node CompanyNode = XMLD.getDocumentElement().getElementsByTagName("Company").item(0);
            XmlCompany= XmlDocument.getCDATAContent(CompanyNode);
          }catch(Exception e){}
          try
          {
              Element ServerNode = (Element)XMLD.getDocumentElement().getElementsByTagName("OMSSpooler").item(0);
              try
              {
                Node KeyNode = ServerNode.getElementsByTagName("Key").item(0);
                XmlKey = XmlDocument.getCDATAContent(KeyNode);
              }catch(Exception e)
              {
                 // Unlike the other lookups, an exception while reading Key, including one from a
                 // missing OMSSpooler element, returns false without writing.
                 return false;
              }
              try
              {
                Node VersionNode = ServerNode.getElementsByTagName("Version").item(0);
                XmlServerVersion = VersionNode.getFirstChild().getNodeValue().trim();
              }catch(Exception e){}
          }catch(Exception e){}
          try
          {
              Element ServerNode = (Element)XMLD.getDocumentElement().getElementsByTagName("OMSClient").item(0);
              try
              {
                Node VersionNode = ServerNode.getElementsByTagName("Version").item(0);
                XmlClientVersion = VersionNode.getFirstChild().getNodeValue().trim();
              }catch(Exception e){}
          }catch(Exception e){}
        }
        catch(Exception e)
        {
           return false;
        }

        /* ein neuer XML Baum wird aufgebaut */
        /* alle Nodes werden erzeugt */
        XmlName = this.Name;
        XmlCompany = this.Company;
        XmlKey = this.Key;
        // The server version always comes from the running code as major.minor, e.g. 3 and 2 give
        // "3.2", replacing whatever version the file held.
        XmlServerVersion = ""+OMSSpoolerVersion.getMajorVersion()+"."+OMSSpoolerVersion.getMiniorVersion();
        try
        {
          XmlDocument XMLD = new XmlDocument();
          /* InstallSet Node */
          Node InstallSet = XMLD.createElement("InstallSet");
          XMLD.appendChild(InstallSet);                       // ein neuer InstallSet Node als Kind vom Haupt Node

          // Empty Name, Company, Locale, Key and version values get no element, while OMSSpooler
          // and Paths are always written, even when empty.
          if (XmlName.length() != 0)
          {
            Node    Name     = XMLD.createElement("Name");
            CDATASection  NameData = XMLD.createCDATASection(XmlName);
            Name.appendChild(NameData);
            InstallSet.appendChild(Name);   // ein neuer Name Node als Kind vom InstallSet Node
          }
          // Nur bei bedarf
          if (XmlCompany.length() != 0)
          {
            Node    Company = XMLD.createElement("Company");
            CDATASection  CompanyData = XMLD.createCDATASection(XmlCompany);
            Company.appendChild(CompanyData);
            InstallSet.appendChild(Company);   // ein neuer Company Node als Kind vom InstallSet Node
          }
          // Installer-Lokalisierung
          if (InstallerLocale.length() != 0)
          {
            Node    Locale     = XMLD.createElement("Locale");
            Text LocaleData = XMLD.createTextNode(InstallerLocale);
            Locale.appendChild(LocaleData);
            InstallSet.appendChild(Locale);   // ein neuer Locale Node als Kind vom InstallSet Node
          }
          // hier Node Server anlegen
          Node Server = XMLD.createElement("OMSSpooler");
          if (XmlKey.length() != 0)
          {
            Node    Key     = XMLD.createElement("Key");
            CDATASection  KeyData = XMLD.createCDATASection(XmlKey);
            Key.appendChild(KeyData);
            Server.appendChild(Key);   // ein neuer Key Node als Kind vom Node Server
          }
          if (XmlServerVersion.length() != 0)          {
            Node    Version     = XMLD.createElement("Version");
            Text VersionData = XMLD.createTextNode(XmlServerVersion);
            Version.appendChild(VersionData);
            Server.appendChild(Version);   // ein neuer Version Node als Kind vom Node Server
          }
          InstallSet.appendChild(Server);
          // hier Node Client anlegen
          if (XmlClientVersion.length() != 0)
          {
            Node Client = XMLD.createElement("OMSClient");
            if (XmlClientVersion.length() != 0)
            {
              Node    Version     = XMLD.createElement("Version");
              Text VersionData = XMLD.createTextNode(XmlClientVersion);
              Version.appendChild(VersionData);
              Client.appendChild(Version);   // ein neuer Version Node als Kind vom Node Client
            }
            InstallSet.appendChild(Client);
          }
          // hier Node <Paths> anlegen
          Node Paths = XMLD.createElement("Paths");
          // den Node "InstallPath" anlegen
          Paths.appendChild(XmlDocument.createNode(XMLD, "InstallPath", InstallDir) );
          // den Node "SystemPath" anlegen
          Paths.appendChild(XmlDocument.createNode(XMLD, "SystemPath", SystemDir) );
          // den Node "DataPath" anlegen
          Paths.appendChild(XmlDocument.createNode(XMLD, "DataPath", DataDir) );
          // Paths always gets all three children, so empty directories become empty elements.
          InstallSet.appendChild(Paths);

          // The file is overwritten; an exception while building or writing is printed and false
          // is returned.
          File out = new File(FileName);
          FileOutputStream FOS = new FileOutputStream( out );
          XMLD.write(FOS);          //  Document und OutputStream uebergeben
          FOS.close();              //  Datei schliessen
          return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public void displayErrorText(int No,String InstallerLocale)
    {
      // Each code selects one resource text and replaces Discription; codes other than 1 to 4 get
      // the same text as code 2.
      switch (No)
      {
        case 1 :
          Discription = Config.res.getString("PAC_PAC_is_time_limited");
          return;
        case 2 :
          Discription = Config.res.getString("PAC_PAC_is_not_valide");
          return;
        case 3 :
          Discription = Config.res.getString("PAC_PAC_not_support_version");
          return;
        case 4 :
          Discription = Config.res.getString("PAC_PAC_expired");
          return;
        default : Discription = Config.res.getString("PAC_PAC_is_not_valide");
      }
    }




    public boolean getSerNoInformations(String filename)
    {
      // An empty filename keeps the current FileName.
      if (filename.length() != 0)
        FileName = filename;
      Discription = "";
      readInstallXML(FileName);
      // Key stays empty when the file is missing, cannot be read or has no Key, and each of these
      // cases is reported as a missing key.
      if (Key.length() == 0)
      {
        Discription= Config.res.getString("PAC_PAC_is_missing");
        return false;
      }
      DevNull DN = new DevNull();        // ein neues DevNull objekt anlegen
                                         // die Extrakte aus dem Schlüssel holen
      switch (DN.set(Key,""))            // Key mit einer leeren tabelle vergleichen
      {
      // Only result 0 continues to the checks below; 3 and 4 pick their own texts, and every other
      // result picks the invalid-key text.
      case 0:            // o.k.
        // Only product IDs 2 and 0 are accepted; any other ID is reported as an invalid key.
        if(DN.getProductID() != 2 && DN.getProductID() != 0)  // Spooler Schlüssel, Generelle Key
        {
          displayErrorText(2,InstallerLocale);
          return false;
        }
        else
        { // Key konsistent, lese wichtige Daten aus
          // Key is replaced by the serial number form, and a later writeInstallXML stores this
          // form in the file.
          Key = DN.getSerialNumber();    // den Key aufbereitet übernehmen
          BC_XOM = DN.getFeature(3);
          BC_XOM_Load_balancing = DN.getFeature(4);
          BC_XOM_Fail_over = DN.getFeature(5);
          TestInstallation =  DN.getFeature(1);     // TestInstallation
          // A test key always counts as a free version; otherwise feature 2 or 16 is needed. Only
          // a key without this flag must match the running major and minor version exactly.
          if (!TestInstallation)                    // kein TestSchlüssel
            FreeVersionNumber =  DN.getFeature(2) || DN.getFeature(16);
          else
            FreeVersionNumber =  true;              // TestInstallation
          if (!FreeVersionNumber)                   // Versionsnummer muss passen
          {
            if(OMSSpoolerVersion.getMajorVersion() != DN.getMajorVersion() ||  OMSSpoolerVersion.getMiniorVersion() != DN.getMinorVersion())
            {
              displayErrorText(3,InstallerLocale);
              return false;
            }
          }
          // Discription is built by appending: a test key with an expiration date and feature 3
          // gives the test text, then the expiration text, then the feature text.
          if (TestInstallation)                          // TestInstallation
             Discription = Config.res.getString("PAC_This_is_only_a_test_version");
          if (DN.getExpirationDate() != 0)
          {
             // The expiration value is taken as milliseconds since the epoch and formatted in the
             // default locale's date style.
             String EDate= DateFormat.getDateInstance().format(new Date(DN.getExpirationDate()));
             Discription += Config.res.getString("PAC_Expiration_date_is", new String[] {EDate});
          }
          if (BC_XOM)
             Discription += Config.res.getString("PAC_BC_XOM_is_included");
          // The two suffixes are appended only when BC_XOM itself is set.
          if (BC_XOM && BC_XOM_Load_balancing)
             Discription += " (Load Balancing)";
          if (BC_XOM && BC_XOM_Fail_over)
             Discription += " (Fail Over)";
          // With an expiration date the file is rewritten, and the success of that write becomes
          // the result; without one nothing is written.
          if (DN.getExpirationDate() != 0)
          {
            return writeInstallXML(FileName);
          }
          return true;
        }
      case 3:           // Expired
        displayErrorText(4,InstallerLocale);
        return false;
      case 4:           // zeitlich begrenzt
        displayErrorText(1,InstallerLocale);
        return false;
      default :         // alle anderen Fehler
        displayErrorText(2,InstallerLocale);
        return false;
      }
    }

    public boolean setSerNoInformation(String name, String company, String key,String filename)
    {
      // The new values are kept in fields, written to the file, then read back and validated.
      Name = name;
      Company = company;
      Key = key;
      if (filename.length() != 0)
        FileName = filename;
      // The write's result is not checked, and validation re-reads whatever the file holds
      // afterwards.
      writeInstallXML(FileName);
      return getSerNoInformations(FileName);
    }

    public String getName()
    {
      return Name;
    }

    public String getCompany()
    {
      return Company;
    }

    public String getKey()
    {
      return Key;
    }

    public String getDiscription()
    {
      return Discription;
    }

    public boolean getTestInstallation()
    {
       return TestInstallation;
    }

    /**
     * Liefert true wenn BC_XOM in der Lizenz enthalten ist.
     */
    public boolean getBC_XOM()
    {
      return BC_XOM;
    }

    /**
     * Returns true if load balancing for XOM active
     */
    public boolean getBC_XOM_Load_balancing()
    {
      return BC_XOM_Load_balancing;
    }

    /**
     * Liefert true wenn das Fail-Over-Flag in der Lizenz aktiv ist.
     */
    public boolean isBC_XOM_Fail_over()
    {
      return BC_XOM_Fail_over;
    }

    /**
     * Adds a trailing separator unless one is already there, so an empty InstallDir yields just
     * the separator; with "/" as separator, "/opt/app" becomes "/opt/app/".
     */
    public String getInstallDir()
    {
       if (InstallDir.endsWith(File.separator))
         return InstallDir;
       return InstallDir + File.separator;
    }

    /**
     * Follows the same trailing-separator rule as getInstallDir.
     */
    public String getSystemDir()
    {
       if (SystemDir.endsWith(File.separator))
         return SystemDir;
       return SystemDir + File.separator;
    }

    public String getDataDir()
    {
       if (DataDir.endsWith(File.separator))
         return DataDir;
       return DataDir + File.separator;
    }

    /**
     * Each setter stores its value unchanged, and the value reaches the file only on the next
     * writeInstallXML.
     */
    public void setInstallDir(String installDir)
    {
       InstallDir = installDir;
    }

    public void setSystemDir(String systemDir)
    {
       SystemDir = systemDir;
    }

    public void setDataDir(String dataDir)
    {
       DataDir = dataDir;
    }

}
