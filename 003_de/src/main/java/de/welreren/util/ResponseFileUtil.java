package de.welreren.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

@SuppressWarnings("unchecked")
public class ResponseFileUtil
{
	/* Response-Datei-Extension */
	private static final String RESPONSE_FILE_EXTENSION = ".response";
	
	/**
	 * 	Prüft, ob eine Datei eine Response-Datei ist
	 * 	@param aFile die zu prüfende Datei
	 * 	@return true={Response-Datei}, false = {keine Response-Datei}
	 */
	public static boolean isResponseFile(File aFile)
	{
		return isResponseFileName(aFile.getName());
	}

	/**
	 * 	Prüft, ob ein Dateiname eine Response-Datei ist
	 * 	@param aFileName der zu prüfende Dateiname
	 * 	@return true={Response-Datei}, false = {keine Response-Datei}
	 */
	public static boolean isResponseFileName(String aFileName)
	{
		// Case-insensitive, so "A.RESPONSE" also matches.
		return aFileName.toLowerCase().endsWith(RESPONSE_FILE_EXTENSION); 
	}
	
	/**
	 * 	Korrigiert die href-Attribute der file-Elemente einer Response-Datei, so dass sie 
	 *	auf die gleichnamigen Dateien im Ordner der Response-Datei zeigen. 
	 *
	 *	@param aFile die Response-Datei
	 */
	public static void fixFileLink(File aFile) throws Exception
	{
		if ( !isResponseFile(aFile) )
			throw new RuntimeException("can not fix not response-file: "+aFile.getAbsolutePath());
		
		// versuche Datei einzulesen (ohne externe Entities) ...
		SAXBuilder builder = new SAXBuilder();
		// External entities are switched off so parsing reads only the file itself.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(aFile);
		
		// hole file-Elemente und ersetze Pfade durch andere
		Element root = doc.getRootElement();
		Namespace ns = root.getNamespace();
		// Other roots, or a root without a files child in its namespace, leave the file untouched.
		if ( root.getName().equalsIgnoreCase("response") )
		{
			Element filesElement = root.getChild("files", ns);
			if (filesElement != null) {
				List<Element> elements = filesElement.getChildren("file", ns);
				if ((elements != null)) {
					for (Element next : elements) {
						String originalFileName = next.getAttributeValue("href", "");
						if (originalFileName != null && !originalFileName.trim().isEmpty()) {
							File originalFile = new File(originalFileName);
							// Only the name is kept: href "/x/y/a.pdf" in a response file inside
							// /in becomes "/in/a.pdf". Blank hrefs stay as they are.
							File fixedFile = new File(aFile.getAbsoluteFile().getParentFile(), originalFile.getName());
							next.setAttribute("href", fixedFile.getAbsolutePath());
						}
					}
				}

				OutputStream out = null;
				try {
					// The document is fully parsed before the source file is truncated and
					// rewritten here.
					out = new FileOutputStream(aFile);
					XMLOutputter outputter = new XMLOutputter();
					outputter.output(doc, out);
				} finally {
					if (out != null)
						out.close();
				}
			}
		}	
	}
}
