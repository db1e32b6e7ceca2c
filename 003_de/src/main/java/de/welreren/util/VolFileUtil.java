package de.welreren.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class VolFileUtil
{
	/* Vol-Datei-Extension */
	private static final String VOL_FILE_EXTENSION = ".vol";
	
	private static final String VOL_ELEMENT = "vol";
	private static final String FILE_LINK_ATTRIBUTE = "FileLink";
	
	/**
	 * 	Prüft, ob eine Datei eine Vol-Datei ist
	 * 	@param aFile die zu prüfende Datei
	 * 	@return true={Vol-Datei}, false = {keine Vol-Datei}
	 */
	public static boolean isVolFile(File aFile)
	{
		return isVolFileName(aFile.getName());
	}

	/**
	 * 	Prüft, ob ein Dateiname eine Vol-Datei ist
	 * 	@param aFileName der zu prüfende Dateiname
	 * 	@return true={Vol-Datei}, false = {keine Vol-Datei}
	 */
	public static boolean isVolFileName(String aFileName)
	{
		// Case-insensitive, so "DATA.VOL" also matches.
		return aFileName.toLowerCase().endsWith(VOL_FILE_EXTENSION); 
	}
	
	/**
	 * 	Prüft, ob VOL-Datei auf die FileLink-Datei zeigt. 
	 *
	 *	@param aVolFile die VOL-Datei
	 *	@param aFileLink FileLink
	 *
	 *	@return true={ja}, false={nein}
	 */
	public static boolean isVolFileForFileLink(File aVolFile, File aFileLink) throws Exception
	{
		// Files without the .vol extension give false without being read.
		if ( !isVolFile(aVolFile) )
			return false; 			// return silently
		
		// versuche Datei einzulesen (ohne externe Entities) ...
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(aVolFile);
		
		// hole FileLink und jage durch den Prüfer ......
		Element root = doc.getRootElement();
		if ( root.getName().equalsIgnoreCase(VOL_ELEMENT) )
		{
			// FileLink is read as a child element of the root, looked up without namespace.
			Element linkElement = root.getChild(FILE_LINK_ATTRIBUTE);
			// Suffix comparison: a link text "/x/a.pdf" matches a file named a.pdf.
			if ( linkElement != null )
				return linkElement.getText().endsWith(aFileLink.getName());
		}
		
		return false; 		// Fehler => nicht prüfbar => Vol-Datei nicht ok.
	}
	
 	/**
	 * 	Korrigiert den FileLink einer Vol-Datei, so dass er auf die gleichnamige Datei 
	 *	im Ordner der Vol-Datei zeigt. 
	 *
	 *	@param aFile die Vol-Datei
	 */
	public static void fixFileLink(File aFile) throws Exception
	{
		if ( !isVolFile(aFile) )
			throw new RuntimeException("can not fix not vol-file: "+aFile.getAbsolutePath());
		
		// versuche Datei einzulesen (ohne externe Entities) ...
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(aFile);
		
		// hole FileLink und ersterzte Pfad durch anderen
		Element root = doc.getRootElement();
		// Without a vol root or a FileLink element the file is left unchanged.
		if ( root.getName().equalsIgnoreCase(VOL_ELEMENT) )
		{
			Element linkElement = root.getChild(FILE_LINK_ATTRIBUTE);
			if ( linkElement != null )
			{ 
				// Only the file name of the link is kept and resolved against the folder of the
				// vol file: "/x/a.pdf" in /in/b.vol becomes "/in/a.pdf".
				String linkFileName = new File(linkElement.getText()).getName();
				File linkFile = new File(aFile.getAbsoluteFile().getParentFile(), linkFileName);
				linkElement.setText( linkFile.getAbsoluteFile().getAbsolutePath() );
				
				OutputStream out = null;
				try 
				{
					// Parsing is complete at this point, so the source file can be truncated and
					// rewritten.
					out = new FileOutputStream(aFile);
					XMLOutputter outputter = new XMLOutputter();
					outputter.output(doc, out);
				}
				finally
				{
					if ( out != null )
						out.close();
				}
			}
		}	
	}
}
