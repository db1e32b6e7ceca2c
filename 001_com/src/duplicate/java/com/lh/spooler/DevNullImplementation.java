/*
 * Keeps the spooler's license and installation data in fields and syncs it with an XML file.
 * readInstallXML fills Name, Company, Key and the three directories from the file.
 * getSerNoInformations then checks the key with DevNull, sets the feature flags and builds the
 * user text in Discription. writeInstallXML rebuilds the file from the fields. setSerNoInformation
 * writes new values first and then reads them back and checks them, and the getters only report
 * what the last read or check left in the fields.
 */
package com.lh.spooler;

import com.lh.serno.DevNull;
import com.lh.util.XmlDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DevNullImplementation {

	static ResourceBundleWrapper res = Config.res;
	String Name = "";				//!< Name aus Datei lesen
	String Company = "";			//!< Firma aus Datei lesen
	String Key = "";				//!< S/N aus Datei lesen
	/**
	 * Default path, relative to the working directory. The constructor replaces it when
	 * Config.ConfigDir is set, and a non-empty filename passed to getSerNoInformations or
	 * setSerNoInformation replaces it for all later calls.
	 */
	String FileName = ".." + File.separator + "etc" + File.separator + "spoolerinst.xml";
	String Discription = "";        //!< Diese variable enth? R?ckgabeinformationen
	String InstallerLocale = "de";  // default Sprache
	/**
	 * These five flags are set by getSerNoInformations from the DevNull features once the product
	 * ID is accepted; checks that fail before that point leave them unchanged.
	 */
	boolean TestInstallation = false;           //!< Automatisches Setzen der Variablen
	boolean FreeVersionNumber = false;          //!< Automatisches Setzen der Variablen
	boolean BC_XOM = false;                     //!< Automatisches Setzen der Variablen
	boolean BC_XOM_Load_balancing = false;      //!< Automatisches Setzen der Variablen
	boolean BC_XOM_Fail_over = false;           //!< Automatisches Setzen der Variablen
	String InstallDir = "";
	String SystemDir = "";
	String DataDir = "";

	/**
	 * Information zur Seriennummer beziehen.<br>
	 * Diese Methode wertet die Felder aus der XML-Datei aus und liest diese ein.<br>
	 * Interne Variablen werden auf ihren relevanten Zustand gesetzt.
	 * @param FileName
	 */
	void readInstallXML(String FileName) {

		// All six fields are cleared first so a missing or unreadable section never leaves values
		// from an earlier file. Each section below returns on its first exception, so every field
		// after a failing section stays empty.
		Name = "";
		Company = "";
		Key = "";
		InstallDir = "";
		SystemDir = "";
		DataDir = "";

		try {

			XmlDocument XMLD = new XmlDocument(FileName);
			XMLD.getDocumentElement().normalize();

			// **************************
			// get info from the XML file
			try {
				// getElementsByTagName searches all descendants, so the first Name element
				// anywhere in the document is used; a null CDATA result is stored as an empty
				// string.
				Node NameNode = XMLD.getDocumentElement().getElementsByTagName("Name").item(0);
				Name = XmlDocument.getCDATAContent(NameNode);
				if (Name == null) {
					Name = "";
				}
			} catch (Exception e) {
				return;
			}

			try {
				Node CompanyNode = XMLD.getDocumentElement().getElementsByTagName("Company").item(0);
				Company = XmlDocument.getCDATAContent(CompanyNode);
				if (Company == null) {
					Company = "";
				}
			} catch (Exception e) {
				return;
			}

			try {
				// Without an OMSSpooler element the cast yields null and the inner lookup throws,
				// so the method returns with Key and all three paths still empty.
				Element ServerNode = ((Element) XMLD.getDocumentElement().getElementsByTagName("OMSSpooler").item(0));
				try {
					Node KeyNode = ServerNode.getElementsByTagName("Key").item(0);
					Key = XmlDocument.getCDATAContent(KeyNode);
					if (Key == null) {
						Key = "";
					}
				} catch (Exception e) {
					return;
				}
			} catch (Exception e) {
				return;
			}

			try {
				// The path comes from the first child node's value and is trimmed; when the
				// element or its text is absent, InstallDir keeps the empty string set above.
				Node InstallPathNode = XMLD.getDocumentElement().getElementsByTagName("InstallPath").item(0);
				if (InstallPathNode != null && InstallPathNode.getFirstChild() != null && InstallPathNode.getFirstChild().getNodeValue() != null) {
					InstallDir = InstallPathNode.getFirstChild().getNodeValue();
					if (InstallDir == null) {
						InstallDir = "";
					} else {
						InstallDir = InstallDir.trim();
					}
				}
			} catch (Exception e) {
				return;
			}

			try {
				// As with InstallPath, the lookup searches the whole document, so SystemPath need
				// not sit inside Paths even though writeInstallXML puts it there.
				Node SystemPathNode = XMLD.getDocumentElement().getElementsByTagName("SystemPath").item(0);
				if (SystemPathNode != null && SystemPathNode.getFirstChild() != null && SystemPathNode.getFirstChild().getNodeValue() != null) {
					SystemDir = SystemPathNode.getFirstChild().getNodeValue();
				}
				if (SystemDir == null) {
					SystemDir = "";
				} else {
					SystemDir = SystemDir.trim();
				}
			} catch (Exception e) {
				return;
			}

			try {
				Node DataPathNode = XMLD.getDocumentElement().getElementsByTagName("DataPath").item(0);
				if (DataPathNode != null && DataPathNode.getFirstChild() != null && DataPathNode.getFirstChild().getNodeValue() != null) {
					DataDir = DataPathNode.getFirstChild().getNodeValue();
				}
				if (DataDir == null) {
					DataDir = "";
				} else {
					DataDir = DataDir.trim();
				}
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Settings schreiben
	 */
	public boolean writeInstallXML(String FileName) {

		// Values read from the old file. Only XmlClientVersion survives into the new file; the
		// other four are replaced below from the fields and from the running spooler version.
		String XmlName = "";
		String XmlCompany = "";
		String XmlKey = "";
		String XmlServerVersion = "";
		String XmlClientVersion = "";

		// alte Version auslesen
		try {

			// The existing file must parse. If it cannot be read at all, the method returns false
			// and writes nothing.
			XmlDocument XMLD = new XmlDocument(FileName);
			XMLD.getDocumentElement().normalize();

			// **************************
			// get info from the XML file
			try {
				Node NameNode = XMLD.getDocumentElement().getElementsByTagName("Name").item(0);
				XmlName = XmlDocument.getCDATAContent(NameNode);
			} catch (Exception e) {
			}

			try {
				Node CompanyNode = XMLD.getDocumentElement().getElementsByTagName("Company").item(0);
				XmlCompany = XmlDocument.getCDATAContent(CompanyNode);
			} catch (Exception e) {
			}

			try {
				Element ServerNode = ((Element) XMLD.getDocumentElement().getElementsByTagName("OMSSpooler").item(0));
				try {
					Node KeyNode = ServerNode.getElementsByTagName("Key").item(0);
					XmlKey = XmlDocument.getCDATAContent(KeyNode);
				} catch (Exception e) {
					// The key is read inside the OMSSpooler element. When that element is missing,
					// this lookup throws and the method returns false before writing, so a file
					// lacking OMSSpooler is not rewritten here.
					return false;
				}
				try {
					Node VersionNode = ServerNode.getElementsByTagName("Version").item(0);
					XmlServerVersion = VersionNode.getFirstChild().getNodeValue().trim();
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}

			try {
				Element ServerNode = ((Element) XMLD.getDocumentElement().getElementsByTagName("OMSClient").item(0));
				try {
					Node VersionNode = ServerNode.getElementsByTagName("Version").item(0);
					XmlClientVersion = VersionNode.getFirstChild().getNodeValue().trim();
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}

		} catch (Exception e) {
			return false;
		}

		// the new settings
		XmlName = Name;
		// Together with the line above, the in-memory fields replace what was read from the file,
		// so a Company changed in memory overwrites the stored one.
		XmlCompany = Company;
		XmlKey = Key;
		// The server version always belongs to the running spooler, e.g. major 3 and minor 2 give
		// "3.2". This string is therefore never empty, and a Version element is always written.
		XmlServerVersion = "" + OMSSpoolerVersion.getMajorVersion() + "." + OMSSpoolerVersion.getMiniorVersion();

		// create new xml to write into file
		try {
			// A fresh document is built instead of editing the parsed one, so any elements of the
			// old file other than those written below are dropped.
			XmlDocument XMLD = new XmlDocument();
			Node InstallSet = XMLD.createElement("InstallSet");
			XMLD.appendChild(InstallSet);

			// Name
			if (XmlName.length() != 0) {
				Node Name = XMLD.createElement("Name");
				CDATASection NameData = XMLD.createCDATASection(XmlName);
				Name.appendChild(NameData);
				InstallSet.appendChild(Name);
			}

			// Company
			if (XmlCompany.length() != 0) {
				Node Company = XMLD.createElement("Company");
				CDATASection CompanyData = XMLD.createCDATASection(XmlCompany);
				Company.appendChild(CompanyData);
				InstallSet.appendChild(Company);
			}

			// Locale
			if (InstallerLocale.length() != 0) {
				Node Locale = XMLD.createElement("Locale");
				Text LocaleData = XMLD.createTextNode(InstallerLocale);
				Locale.appendChild(LocaleData);
				InstallSet.appendChild(Locale);
			}

			// Key, Version
			Node ServerNode = XMLD.createElement("OMSSpooler");
			// An empty key is left out. The OMSSpooler element is always appended and always holds
			// at least the Version child.
			if (XmlKey.length() != 0) {
				Node Key = XMLD.createElement("Key");
				CDATASection KeyData = XMLD.createCDATASection(XmlKey);
				Key.appendChild(KeyData);
				ServerNode.appendChild(Key);
			}
			if (XmlServerVersion.length() != 0) {
				Node Version = XMLD.createElement("Version");
				Text VersionData = XMLD.createTextNode(XmlServerVersion);
				Version.appendChild(VersionData);
				ServerNode.appendChild(Version);
			}
			InstallSet.appendChild(ServerNode);

			if (XmlClientVersion.length() != 0) {
				Node ClientNode = XMLD.createElement("OMSClient");
				if (XmlClientVersion.length() != 0) {
					Node Version = XMLD.createElement("Version");
					Text VersionData = XMLD.createTextNode(XmlClientVersion);
					Version.appendChild(VersionData);
					ClientNode.appendChild(Version);
				}
				InstallSet.appendChild(ClientNode);
			}

			// Path
			Node PathsNode = XMLD.createElement("Paths");
			// The three paths are written even when empty, unlike Name, Company and Key above.
			PathsNode.appendChild(XmlDocument.createNode(XMLD, "InstallPath", InstallDir));
			PathsNode.appendChild(XmlDocument.createNode(XMLD, "SystemPath", SystemDir));
			PathsNode.appendChild(XmlDocument.createNode(XMLD, "DataPath", DataDir));
			InstallSet.appendChild(PathsNode);

			// write the document to a file
			File out = new File(FileName);
			// FileOutputStream replaces the old file's content. Any exception while building or
			// writing prints its stack trace and yields false.
			FileOutputStream FOS = new FileOutputStream(out);
			XMLD.write(FOS);
			FOS.close();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Fehleranzeigen
	 */
	public void displayErrorText(int No, String InstallerLocale) {

		// verschiedene Fehlertexte
		switch (No) {
			// Maps an error number to a resource text in Discription: 1 time limited, 2 not valid,
			// 3 unsupported version, 4 expired. Any other number falls back to the not-valid text.
			case 1:
				Discription = Config.res.getString("PAC_PAC_is_time_limited");
				break;
			case 2:
				Discription = Config.res.getString("PAC_PAC_is_not_valide");
				break;
			case 3:
				Discription = Config.res.getString("PAC_PAC_not_support_version");
				break;
			case 4:
				Discription = Config.res.getString("PAC_PAC_expired");
				break;
			default:
				Discription = Config.res.getString("PAC_PAC_is_not_valide");
				break;
		}
	}

	public DevNullImplementation() {
		// ConfigDir is prefixed without adding a separator, so it has to end with one. A null or
		// empty ConfigDir keeps the default relative path.
		FileName = (Config.ConfigDir != null && Config.ConfigDir.length() > 0) ? Config.ConfigDir + "spoolerinst.xml" : FileName;
	}

	/**
	 * Information zur Seriennummer beziehen
	 */
	public boolean getSerNoInformations(String filename) {

		// An empty filename keeps the path set earlier, and that path persists across calls.
		if (filename.length() != 0) {
			FileName = filename;
		}

		Discription = "";

		readInstallXML(FileName); // try to read all informations

		// An empty key covers both a missing element and a file that failed to parse, because
		// readInstallXML leaves Key empty in both cases.
		if (Key.length() == 0) {
			Discription = Config.res.getString("PAC_PAC_is_missing");
			return false;
		}

		// check key
		DevNull DN = new DevNull();
		// Result 0 continues with the checks below. 3 maps to text 4 (expired), 4 maps to text 1
		// (time limited), and any other value maps to text 2 (not valid).
		switch (DN.set(Key, "")) {
			case 0:
				if (DN.getProductID() != 2 && DN.getProductID() != 0) {
					// nur Produkt-IDs 0 und 2 werden akzeptiert
					displayErrorText(2, InstallerLocale);
					return false;
				}
				// The field is replaced with the serial number DevNull returns, so getKey and a
				// later write use that value instead of the text that was entered.
				Key = DN.getSerialNumber();

				// The flags are stored before the version check, so they stay set even when that
				// check then fails.
				BC_XOM = DN.getFeature(3);
				BC_XOM_Load_balancing = DN.getFeature(4);
				BC_XOM_Fail_over = DN.getFeature(5);

				TestInstallation = DN.getFeature(1);

				// Example: a non-test key with features 2 and 16 both false and version 3.1,
				// checked against a running 3.2, is rejected with text 3. The same key with
				// feature 16 set passes.
				if (!TestInstallation) {
					FreeVersionNumber = DN.getFeature(2) || DN.getFeature(16);        //Feature 2 und 16 bestimmen die Freiheit der Versionsnummer
				} else {
					FreeVersionNumber = true; //Bei Testversionen auf jeden Fall frei.
				}

				if (!FreeVersionNumber &&  // sonst nur mit passender Versionsnummer
						(OMSSpoolerVersion.getMajorVersion() != DN.getMajorVersion() ||
								OMSSpoolerVersion.getMiniorVersion() != DN.getMinorVersion())) {
					displayErrorText(3, InstallerLocale);
					return false;
				}

				if (TestInstallation) {
					Discription = Config.res.getString("PAC_This_is_only_a_test_version");
				}

				// A non-zero expiration date is taken as milliseconds since the epoch and
				// formatted in the default locale's date style. Discription collects its parts in
				// this order: test, expiry, BC_XOM, load balancing, fail over.
				if (DN.getExpirationDate() != 0) {
					String EDate = DateFormat.getDateInstance().format(new Date(DN.getExpirationDate()));
					Discription = Discription +
							Config.res.getString("PAC_Expiration_date_is", new String[]{EDate});
				}

				if (BC_XOM) {
					Discription = Discription + Config.res.getString("PAC_BC_XOM_is_included");
				}

				// The two suffixes only appear when BC_XOM is also set, so a license with load
				// balancing but no BC_XOM adds no text.
				if (BC_XOM & BC_XOM_Load_balancing) {
					Discription = Discription + " (Load Balancing)";
				}

				if (BC_XOM & BC_XOM_Fail_over) {
					Discription = Discription + " (Fail Over)";
				}

				// The file is rewritten only for keys with an expiration date; other valid keys
				// return true without touching it.
				if (DN.getExpirationDate() != 0) {
					return writeInstallXML(FileName);    // write data to file
				} else {
					return true;
				}
			case 3:
				// abgelaufene Seriennummer
				displayErrorText(4, InstallerLocale);
				return false;
			case 4:
				// zeitlich begrenzte Seriennummer
				displayErrorText(1, InstallerLocale);
				return false;
			default:
				// Seriennummer ungueltig
				displayErrorText(2, InstallerLocale);
				return false;
		}
	}

	/**
	 * Information zur Seriennummer setzen
	 */
	public boolean setSerNoInformation(String name, String company, String key, String filename) {

		// The fields are set before writing because writeInstallXML takes Name, Company and Key
		// from them.
		Name = name;
		Company = company;
		Key = key;

		if (filename.length() != 0) {
			FileName = filename;
		}

		// The write result is ignored. The return value comes from reading the file back and
		// checking the key, so if the write fails, the check runs on whatever the file then holds.
		writeInstallXML(FileName);  // alle werte in Datei schreiben
		return getSerNoInformations(FileName);  // Infos beziehen und Pruefen
	}

	/**
	 * Liefert den Namen des Kunden
	 */
	public String getName() {
		return Name;
	}

	/**
	 * Liefert den Fimennamen des Kunden
	 */
	public String getCompany() {
		return Company;
	}

	/**
	 * Liefert die Seriennummer.
	 */
	public String getKey() {
		return Key;
	}

	/**
	 * Liefert eine Beschereibung des Fehlers
	 */
	public String getDiscription() {
		return Discription;
	}

	/**
	 * Liefert true bei einem Testkey
	 */
	public boolean getTestInstallation() {
		return TestInstallation;
	}

	/**
	 * Liefert true wenn BC_XOM in der Lizenz enthalten ist.
	 */
	public boolean getBC_XOM() {
		return BC_XOM;
	}

	/**
	 * Returns true if load balancing for XOM active
	 */
	public boolean getBC_XOM_Load_balancing() {
		return BC_XOM_Load_balancing;
	}

	/**
	 * Installationsverzeichnis
	 */
	public String getInstallDir() {
		// A trailing separator is added when missing, e.g. "/opt/app" becomes "/opt/app/", and an
		// empty InstallDir yields just the separator. The two directory getters below work the
		// same way.
		if (InstallDir.endsWith(File.separator)) {
			return InstallDir;
		} else {
			return InstallDir + File.separator;
		}
	}

	/**
	 * Systemverzeichnis/bin
	 */
	public String getSystemDir() {
		if (SystemDir.endsWith(File.separator)) {
			return SystemDir;
		} else {
			return SystemDir + File.separator;
		}
	}

	/**
	 * Aktuelles Datenverzeichnis
	 */
	public String getDataDir() {
		if (DataDir.endsWith(File.separator)) {
			return DataDir;
		} else {
			return DataDir + File.separator;
		}
	}

	/**
	 * Liefert true wenn das Fail-Over-Flag in der Lizenz aktiv ist.
	 */
	public boolean isBC_XOM_Fail_over() {
		return BC_XOM_Fail_over;
	}

	/**
	 * Setzen des Installationsverzeichnis f?r die Konfigurationsdatei
	 * @param installDir
	 */
	public void setInstallDir(String installDir) {
		InstallDir = installDir;
	}

	/**
	 * Setzen des Systemverzeichnis
	 * @param systemDir
	 */
	public void setSystemDir(String systemDir) {
		SystemDir = systemDir;
	}

	/**
	 * Setzen des Datenverzeichnis
	 * @param dataDir
	 */
	public void setDataDir(String dataDir) {
		DataDir = dataDir;
	}

}
