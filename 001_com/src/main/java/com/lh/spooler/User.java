/*
 * Holds one client user's display and filter preferences and round-trips them through an XML file:
 * load reads the file, or copies a default one in its place, and hands the DOM to parse, while
 * save and getUserDocument serialize the same fields back through createDocument. Table columns
 * are kept as six-element String arrays in a Vector, and every column mutator clears a cached set
 * of requested field names that getRequestedFields rebuilds on demand. Filters live in a Vector of
 * ClientFilter objects; the selected one is looked up by case-insensitive name, and that name is
 * what selection state parse reads back. A separate selected-filter ID is stored in its own
 * element. Column, parse and serialize methods synchronize on the instance, but most plain getters
 * and setters do not.
 */
package com.lh.spooler;

import com.lh.spooler.util.SpoolerUtil;
import com.lh.util.XmlDocument;
import com.lh.util.osutil;

import de.welreren.spooler.remote.json.ColorUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class User
{
	private static final Logger log = Logger.getLogger("spooler.user");

	private static final String DEFAULT_CUSTOM_WINDOW_TITLE				= "";

	/**
	 * Default is 2*1024*1024 = 2,097,152; a parseable maxViewSize element replaces it, and save
	 * writes it back.
	 */
	long maxViewSize = 2*1024*1024;
	/**
	 * Each element is a String[6]: name, variable string, standard string, size (may be null),
	 * sort pattern and sort-as-string flag; initial capacity 10, growing by 5.
	 */
	private Vector columns				= new Vector(10,5);
	private String PCLViewer				= "";
	private String PDFViewer				= "";
	private String PSViewer				= "";
	private String XMLViewer				= "";
	private String AFPViewer				= "";
	private String standardViewer		= "";
	/**
	 * Kept as strings so they round-trip unchanged as attributes of the Columns element; null
	 * means the attribute is left out on save.
	 */
	private String NameWidth 			= null;
	private String Namepos 				= null;

	/**
	 * Same path is used for loading and saving; load copies the default client file here when it
	 * is missing.
	 */
	String fileName						= "unknownUser.xml";
	/**
	 * Defaults to the JVM's default locale language until a Language element overrides it.
	 */
	private String lang					= Locale.getDefault().getLanguage();
	private boolean compressCommunication	= true;

	private int[] frameRec				= null;

	private String customWindowTitle						= DEFAULT_CUSTOM_WINDOW_TITLE;
	private boolean showCustomWindowTitle					= false;
	/**
	 * Null means no user colour; this is separate from the enabled flag, so a colour can be kept
	 * while disabled.
	 */
	private Integer customColorAccent						= null;
	private boolean isCustomColorAccentEnabled				= false;
	private String customPrinterFilter						= null;
	private String customJobFilterID						= null;

	/**
	 * The literal "none" makes getSelectedFilter return null whatever the selectedFilter field
	 * holds.
	 */
	private String selectedFilterName					= "none";
	private Vector filters = new Vector(10);
	/**
	 * Fallback filter: the constructor adds it to the list, and parse puts it back when a document
	 * defines no Filter elements.
	 */
	private ClientFilter selectedFilter 	= new ClientFilter();
	/**
	 * Persisted apart from selectedFilterName, as the ID attribute of a selectedFilter element.
	 */
	private Object selectedFilterID = null;

	/**
	 * Element and attribute names shared by createDocument when writing and by parse when reading
	 * the selected ID.
	 */
	private static final String SELECTED_FILTER_NODE	= "selectedFilter";
	private static final String SELECTED_FILTER_ATTR	= "ID";

	public User(String filename)
	{
		super();
		fileName = filename;

		// The initial filter takes its ID from the spooler's system service; any Throwable here is
		// only logged, and construction still completes.
		try {
			selectedFilter.setID(String.valueOf(Spooler.getSpoolerInstance().getSystemService().getNext()));
		} catch (Throwable t) {
			log.error("can't get next system id", t);
		}

		filters.add(selectedFilter);
	}

	/**
	 * Returns the live Vector, not a copy; changing it directly does not clear the
	 * requested-fields cache, so call resetRequestedFieldsCache afterwards.
	 */
	public synchronized Vector getColumns()
	{
		return columns;
	}

	/**
	 * Null means stale and forces a rebuild on the next getRequestedFields call; only the keys
	 * matter.
	 */
	private Map requestedFieldsCache = null;
	
	public void resetRequestedFieldsCache() {
		requestedFieldsCache = null;
	}
	
	
	/**
	 * Builds the field names the client must request: four fixed fields, plus every variable
	 * SpoolerUtil.getVariables finds in each column's variable string (index 1) and sort pattern
	 * (index 4), uppercased. Values are always null. Example: a variable string yielding "name"
	 * and a sort pattern yielding "Name" add one key, NAME, because keys are uppercased and the
	 * map drops the duplicate.
	 */
	public synchronized Map getRequestedFields() {
		if (requestedFieldsCache == null) {
			requestedFieldsCache = new HashMap();
			requestedFieldsCache.put("JOBID", null);
			requestedFieldsCache.put("INFOJOBID", null);
			requestedFieldsCache.put("STATE", null);			
			requestedFieldsCache.put("DATATYPE", null);
			Iterator it = getColumns().iterator();
			while (it.hasNext()) {
				String column [] = (String[]) it.next();
				List vars = SpoolerUtil.getVariables(column[1]);
				Iterator itt = vars.iterator();
				while (itt.hasNext()) {
					String var = (String)itt.next();
					requestedFieldsCache.put(var.toUpperCase(), null);
				}
				vars = SpoolerUtil.getVariables(column[4]);
				itt = vars.iterator();
				while (itt.hasNext()) {
					String var = (String)itt.next();
					requestedFieldsCache.put(var.toUpperCase(), null);
				}
				
			}
			
		}
		
		
		// A copy, so callers that add or remove keys cannot alter the cache.
		return new HashMap(requestedFieldsCache);
	}
	
	
	public synchronized void setColumns(Vector newColumns)
	{
		this.columns = newColumns;

		resetRequestedFieldsCache();
	}

	/**
	 * Appends at the end, reusing the variable string as the sort pattern and "true" as the
	 * sort-as-string flag.
	 */
	public synchronized void addColumn(String cName, String cVarString, String standardString, String Size)
	{
		addColumn(columns.size(), cName, cVarString, standardString, Size, cVarString, "true");

		resetRequestedFieldsCache();
	}

	/**
	 * index follows Vector.add rules: 0 to size inclusive, otherwise
	 * ArrayIndexOutOfBoundsException.
	 */
	public synchronized void addColumn(int index, String cName, String cVarString, String StandardString,
									   String Size, String sortPattern, String sortAsString)
	{
		String arr[] = new String[6];
		arr[0] = cName;
		arr[1] = cVarString;
		arr[2] = StandardString;
		arr[3] = Size;
		arr[4] = sortPattern;
		arr[5] = sortAsString;
		columns.add(index, arr);

		resetRequestedFieldsCache();
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for an index outside 0 to size-1.
	 */
	public synchronized void removeColumn(int index)
	{
		columns.removeElementAt(index);

		resetRequestedFieldsCache();
	}

	/**
	 * Resets the filters and the selected name first, then reads Column elements from anywhere in
	 * the document, then walks only the direct children of the root. Any exception is logged and
	 * stops the rest of the pass, leaving the fields set so far in place.
	 */
	private synchronized void parse(Document doc)
	{
		try
		{
			// getElementsByTagName matches nested elements, which is how it finds the Column
			// elements that createDocument writes inside Columns.
			NodeList ColumnNL = doc.getElementsByTagName("Column");
			int i;
			Node runNode;
			Element ColsElement;

			Boolean compressBool;
			filters.clear();
			selectedFilterName = "none";

			for (i = 0; i < ColumnNL.getLength(); i++)
			{
				// Defaults for absent or empty children: empty strings, except Size, which stays
				// null, matching createDocument leaving Size out when it is null.
				String arr[] = { "", "", "", null, "", "" };

				runNode = ColumnNL.item(i).getFirstChild();
				while (runNode != null)
				{
					if (runNode.getNodeName().equals("cName") && runNode.getFirstChild() != null)
					{
						arr[0] =  runNode.getFirstChild().getNodeValue().toString().trim();
					}
					else if (runNode.getNodeName().equals("cVarString") && runNode.getFirstChild() != null)
					{
						arr[1] =  runNode.getFirstChild().getNodeValue().toString().trim();
					}
					else if (runNode.getNodeName().equals("StandardString") && runNode.getFirstChild() != null)
					{
						arr[2] =  runNode.getFirstChild().getNodeValue().toString().trim();
					}
					else if (runNode.getNodeName().equals("Size") && runNode.getFirstChild() != null)
					{
						arr[3] =  runNode.getFirstChild().getNodeValue().toString().trim();
					}
					else if (runNode.getNodeName().equals("sortPattern") && runNode.getFirstChild() != null)
					{
						arr[4] =  runNode.getFirstChild().getNodeValue().toString().trim();
					}
					else if (runNode.getNodeName().equals("sortAsString") && runNode.getFirstChild() != null)
					{
						arr[5] =  runNode.getFirstChild().getNodeValue().toString().trim();
					}

					runNode = runNode.getNextSibling();
				}
				columns.add(arr);
			}

			// The column list changed above, so the cached field names are stale.
			resetRequestedFieldsCache();

			runNode = doc.getDocumentElement().getFirstChild();
			while (runNode != null)
			{
				if (runNode.getNodeName().equals("PCLViewer") && runNode.getFirstChild() != null)
				{
				  PCLViewer = runNode.getFirstChild().getNodeValue().toString().trim();
				}
				else if (runNode.getNodeName().equals("Columns"))
				{
				  // getAttribute returns an empty string, not null, for a missing attribute.
				  ColsElement = (Element) runNode;
				  NameWidth = ColsElement.getAttribute("NameWidth");
				  Namepos = ColsElement.getAttribute("Namepos");
				}
				else if (runNode.getNodeName().equals("PSViewer") && runNode.getFirstChild() != null)
				{
				  PSViewer = runNode.getFirstChild().getNodeValue().toString().trim();
				}
				else if (runNode.getNodeName().equals("PDFViewer") && runNode.getFirstChild() != null)
				{
				  PDFViewer = runNode.getFirstChild().getNodeValue().toString().trim();
				}
				else if (runNode.getNodeName().equals("XMLViewer") && runNode.getFirstChild() != null)
				{
				  XMLViewer = runNode.getFirstChild().getNodeValue().toString().trim();
				}
				else if (runNode.getNodeName().equals("AFPViewer") && runNode.getFirstChild() != null)
				{
				  AFPViewer = runNode.getFirstChild().getNodeValue().toString().trim();
				}
				else if (runNode.getNodeName().equals("StandardViewer") && runNode.getFirstChild() != null)
				{
					standardViewer = runNode.getFirstChild().getNodeValue().toString().trim();
				}
				else if (runNode.getNodeName().equals("SelectedFilter") && runNode.getFirstChild() != null)
				{
					// Blank text keeps the "none" default set at the start of parsing.
					if (runNode.getFirstChild().getNodeValue().toString().trim().length() > 0) {
						selectedFilterName = runNode.getFirstChild().getNodeValue().toString().trim();
					}
				}
				else if (runNode.getNodeName().equals("CompressCom") && runNode.getFirstChild() != null)
				{
					// Boolean(String) gives true only for "true" ignoring case; any other text
					// gives false.
					compressBool = new Boolean(runNode.getFirstChild().getNodeValue().toString().trim());
					compressCommunication = compressBool.booleanValue();
				}
				else if (runNode.getNodeName().equals("Language") && runNode.getFirstChild() != null)
				{
					lang = runNode.getFirstChild().getNodeValue().toString().trim();
				}
				else if (runNode.getNodeName().equals("windowTitle") && runNode.getFirstChild() != null)
				{
					// Only showCustomText and customText children are read; other children, such
					// as whitespace text nodes, are skipped.
					NodeList list = runNode.getChildNodes();
					for (int j = 0; j < list.getLength(); ++j)
					{
						Node n = list.item(j);
						if (n != null)
						{
							if (n.getNodeName().equals("showCustomText"))
							{
								boolean value;
								try
								{
									// A showCustomText element without text throws here and is
									// treated as false.
									value = Boolean.valueOf(n.getFirstChild().getNodeValue());
								}
								catch (Exception e)
								{
									value = false;
								}
								setShowCustomWindowTitle(value);
							}
							else if (n.getNodeName().equals("customText"))
							{
								// An empty customText element yields null, which
								// setCustomWindowTitle turns into an empty title.
								String value = null;
								if (n.getFirstChild() != null)
								{
									value = n.getFirstChild().getNodeValue();
								}
								setCustomWindowTitle(value);
							}
						}
					}
				}
				else if (runNode.getNodeName().equals("colorAccent"))
				{
					try
					{
						// A missing isEnabled attribute gives "", which parses as false. Empty
						// colour text clears the colour; non-numeric text is printed and keeps the
						// previous colour.
						setIsCustomColorAccentEnabled(Boolean.parseBoolean(((Element)runNode).getAttribute("isEnabled")));
						if (runNode.getFirstChild() != null)
						{
							String colorStr = runNode.getFirstChild().getNodeValue().toString().trim();
							setCustomColorAccent(colorStr.isEmpty() ? null : Integer.parseInt(colorStr));
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if (runNode.getNodeName().equals("printerFilter") && runNode.getFirstChild() != null)
				{
					String filterStr = runNode.getFirstChild().getNodeValue().toString();
					// Empty text maps to null, matching the empty string createDocument writes for
					// null.
					setCustomPrinterFilter(filterStr.length() == 0 ? null : filterStr);
				}
				else if (runNode.getNodeName().equals("jobFilterID") && runNode.getFirstChild() != null)
				{
					String jobFilterID = runNode.getFirstChild().getNodeValue().toString();
					setCustomJobFilterID(jobFilterID.length() == 0 ? null : jobFilterID);
				}
				else if (runNode.getNodeName().equals("maxViewSize") && runNode.getFirstChild() != null)
				{
					try
					{
						// A non-numeric value is printed and keeps the current maxViewSize.
						maxViewSize = Long.parseLong(runNode.getFirstChild().getNodeValue().toString().trim());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					if (runNode.getNodeName().equals("FrameRec") && runNode.getFirstChild() != null)
					{
						// 0, 0, 640 and 480 apply to any missing coordinate element; a non-numeric
						// one throws, and the outer catch ends the whole parse.
						int x = 0;
						int y = 0;
						int width = 640;
						int height = 480;

						Node thisNode = runNode.getFirstChild();
						while (thisNode != null)
						{
							if (thisNode.getNodeName().equals("x") && thisNode.getFirstChild() != null)
								x = Integer.parseInt(thisNode.getFirstChild().getNodeValue().toString().trim());
							else if (thisNode.getNodeName().equals("y") && thisNode.getFirstChild() != null)
								y = Integer.parseInt(thisNode.getFirstChild().getNodeValue().toString().trim());
							else if (thisNode.getNodeName().equals("width") && thisNode.getFirstChild() != null)
								width = Integer.parseInt(thisNode.getFirstChild().getNodeValue().toString().trim());
							else if (thisNode.getNodeName().equals("height") && thisNode.getFirstChild() != null)
								height = Integer.parseInt(thisNode.getFirstChild().getNodeValue().toString().trim());

							thisNode = thisNode.getNextSibling();
						}

						setFrameRec(x,y,width,height);

					}
					if (runNode.getNodeName().equals("Filter") && runNode.getFirstChild() != null) {
						ClientFilter filter = new ClientFilter();
						filter.setElementNode((Element) runNode);
						filters.add(filter);
					}
					// Sorts by ClientFilter's natural ordering after each top-level node, so the
					// final list is sorted whatever the document order.
					Collections.sort(filters);

					if(runNode.getNodeName().equals(SELECTED_FILTER_NODE)) {
						// Kept as the attribute's string; if ID is absent, getAttributeNode
						// returns null, and the outer catch ends parsing.
						selectedFilterID = ((Element)runNode).getAttributeNode(SELECTED_FILTER_ATTR).getValue();
					}
				}

				runNode = runNode.getNextSibling();
			}
			// Ensures at least one filter: with no Filter elements, the filter held before parsing
			// is put back.
			if (filters.size() < 1)
			{
				filters.add(selectedFilter);
			}
			// Looks the saved name up among the parsed filters; if none matches, selectedFilter
			// becomes null.
			setSelectedFilter(selectedFilterName);
		}
		catch(Exception e)
		{
			log.error("can't parse document", e);
		}
	}

	public String getSelectedFilterName()
	{
		return selectedFilterName;
	}

	public String getNamepos()
	{
		return Namepos;
	}
	/**
	 * Stored as a decimal string so it is written as the Namepos attribute unchanged.
	 */
	public void setNamepos(int pos)
	{
		this.Namepos = ""+pos;
	}

	public String getNameWidth()
	{
		return NameWidth;
	}
	/**
	 * Stored as a decimal string for the NameWidth attribute.
	 */
	public void setNameWidth(int width)
	{
		this.NameWidth = ""+ width;
	}
	public void setXMLViewer(	String XMLViewer	)
	{
		this.XMLViewer = XMLViewer ;
	}
	public String getXMLViewer()
	{
		return XMLViewer;
	}

	public void setAFPViewer(	String AFPViewer	)
	{
		this.AFPViewer = AFPViewer ;
	}

	public String getAFPViewer()
	{
		return AFPViewer;
	}

	/**
	 * Mirrors parse. It writes the fields as children of a User root, with Column elements nested
	 * in Columns, then FrameRec when set, one element per filter, and selectedFilter when an ID
	 * exists.
	 */
	private synchronized Document createDocument()
	{
		Document doc = new XmlDocument();
		String arr[];
		Element columnsNode;
		Node ColumnNode;
		int i;

		Node userNode = doc.createElement("User");
		doc.appendChild(userNode);

		columnsNode = doc.createElement("Columns");
		if (NameWidth != null)
		{
			columnsNode.setAttribute("NameWidth",NameWidth);
		}
		if (Namepos != null)
		{
			columnsNode.setAttribute("Namepos",Namepos);
		}
		userNode.appendChild(columnsNode);

		userNode.appendChild(XmlDocument.createNode(doc,"PCLViewer",PCLViewer));
		userNode.appendChild(XmlDocument.createNode(doc,"PSViewer",PSViewer));
		userNode.appendChild(XmlDocument.createNode(doc,"PDFViewer",PDFViewer));
		userNode.appendChild(XmlDocument.createNode(doc,"XMLViewer",XMLViewer));
		userNode.appendChild(XmlDocument.createNode(doc,"AFPViewer",AFPViewer));
		userNode.appendChild(XmlDocument.createNode(doc,"StandardViewer",standardViewer));
		userNode.appendChild(XmlDocument.createNode(doc,"CompressCom",compressCommunication+""));
		userNode.appendChild(XmlDocument.createNode(doc,"maxViewSize",maxViewSize+""));
		userNode.appendChild(XmlDocument.createNode(doc,"Language",lang));

		Node windowTitleNode = doc.createElement("windowTitle");
		windowTitleNode.appendChild(XmlDocument.createNode(doc, "showCustomText", String.valueOf(isShowCustomWindowTitle())));
		windowTitleNode.appendChild(XmlDocument.createNode(doc, "customText", getCustomWindowTitle()));
		userNode.appendChild(windowTitleNode);

		// Passes true so the user's own colour is saved even when disabled, rather than the server
		// colour.
		Integer color = getCustomColorAccent(true);
		Element node = (Element)XmlDocument.createNode(doc, "colorAccent", color == null ? "" : String.valueOf(color));
		node.setAttribute("isEnabled", String.valueOf(isCustomColorAccentEnabled()));
		userNode.appendChild(node);

		String printerFilter = getCustomPrinterFilter();
		node = (Element)XmlDocument.createNode(doc, "printerFilter", printerFilter == null ? "" : printerFilter);
		userNode.appendChild(node);

		String jobFilterID = getCustomJobFilterID();
		node = (Element)XmlDocument.createNode(doc, "jobFilterID", jobFilterID == null ? "" : jobFilterID);
		userNode.appendChild(node);

		for (i = 0; i< columns.size(); i++)
		{
			ColumnNode = doc.createElement("Column");
			arr = (String[]) columns.elementAt(i);

			ColumnNode.appendChild(XmlDocument.createNode(doc,"cName",arr[0]));
			ColumnNode.appendChild(XmlDocument.createNode(doc,"cVarString",arr[1]));
			ColumnNode.appendChild(XmlDocument.createNode(doc,"StandardString",arr[2]));
			// Size is left out when null, and parse reads it back as null.
			if (arr[3] != null)
			{
				ColumnNode.appendChild(XmlDocument.createNode(doc,"Size",arr[3]));
			}
			ColumnNode.appendChild(XmlDocument.createNode(doc,"sortPattern",arr[4]));
			ColumnNode.appendChild(XmlDocument.createNode(doc,"sortAsString",arr[5]));

			columnsNode.appendChild(ColumnNode);
		}

		if (frameRec != null)
		{
			Element frameRecNode = doc.createElement("FrameRec");

			frameRecNode.appendChild(XmlDocument.createNode(doc,"x",frameRec[0]+""));
			frameRecNode.appendChild(XmlDocument.createNode(doc,"y",frameRec[1]+""));
			frameRecNode.appendChild(XmlDocument.createNode(doc,"width",frameRec[2]+""));
			frameRecNode.appendChild(XmlDocument.createNode(doc,"height",frameRec[3]+""));

			userNode.appendChild(frameRecNode);
		}

		for (i = 0; i< filters.size(); i++)
		{
			ClientFilter ifilter = (ClientFilter)filters.elementAt(i);
			// Each filter builds its own element for this document.
			userNode.appendChild(ifilter.getElementNode(doc));
		}

		if(selectedFilterID != null) {
			Element selectedNode = doc.createElement(SELECTED_FILTER_NODE);
			selectedNode.setAttribute(SELECTED_FILTER_ATTR, selectedFilterID.toString());
			userNode.appendChild(selectedNode);
		}

	   return doc;
	}

	public void setPCLViewer(		String newPCLViewer		) {
		PCLViewer = newPCLViewer;
	}
	public String getPCLViewer() {
		return PCLViewer;
	}

	public void setPDFViewer(		String newPDFViewer		) {
		PDFViewer = newPDFViewer;
	}
	public String getPDFViewer() {
		return PDFViewer;
	}

	public void setPSViewer(		String newPSViewer		) {
		PSViewer = newPSViewer;
	}
	public String getPSViewer() {
		return PSViewer;
	}

	/**
	 * Reads fileName. If that is not a readable file, it copies configdir + "defaultclient.xml" to
	 * fileName and parses the default instead; configdir is joined by plain concatenation, so it
	 * needs a trailing separator. Returns false when neither file is readable, on an XML syntax
	 * error, or on any other failure.
	 */
	public boolean load(SpoolerInt spooler, String configdir)
	{
		File f;

		f = new File(fileName);
		if (!f.exists() || !f.isFile() || !f.canRead())
		{
			f  = new File(configdir+"defaultclient.xml");
			if (!f.exists() || !f.isFile() || !f.canRead())
			{
				return false;
			}
			// The copy gives the user a personal file for later saves; the parse below still reads
			// the default file f.
			osutil.copyto(f.toString(),fileName);
		}
		try
		{
			XmlDocument loaddoc = new XmlDocument(f);

			loaddoc.getDocumentElement().normalize();

			if (!loaddoc.getFirstChild().getNodeName().equals("User"))
			{
				System.err.println(" Der erste <Tag>  ist nicht \"User\"");
				return true;
			}
			parse(loaddoc);
		}
		catch(SAXParseException err)
		{
			System.err.println("Xml-Syntax-Fehler Userdatei");
			System.err.println ("** Parsing error"
				+ ", column " + err.getColumnNumber()
				+ ", line " + err.getLineNumber()
				+ ", uri " + err.getSystemId());
			return false;
		}
		catch (Exception e)
		{
			if (f.exists())
			{
				System.err.println("Die Datei \""+fileName+"\" konnte ge\u00ef\u00bf\u00bdffnet werden");
			}
			else
			{
				System.err.println("Die Datei \""+fileName+"\" wurde nicht gefunden");
			}
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Builds a fresh document from the current fields and writes it to fileName; errors are
	 * printed, not thrown, so callers cannot tell whether the write happened.
	 */
	public void save()
	{

		XmlDocument savedoc = (XmlDocument)createDocument();
		try
		{
			savedoc.getDocumentElement().normalize();
			savedoc.write( fileName);

		}
		catch (Exception e
		)
		{
			System.err.println("Fehler beim Schreiben der Datei \""+fileName+"\".");
		}
	}
	/**
	 * Same parsing as load, for a document that did not come from the user's file.
	 */
	public void setUserDocument(Document newUserDocument)
	{
		parse(newUserDocument);
	}
	public Document getUserDocument()
	{
		return createDocument();
	}

	public void setStandardViewer(	String newStandardViewer) {
		standardViewer = newStandardViewer;
	}
	public String getStandardViewer() {
		return standardViewer;
	}

  public void setLang(String newLang)
  {
    lang = newLang;
  }
  public String getLang()
  {
    return lang;
  }

	public void setCompressCommunication(	boolean newCompressCommunication)
	{
	    compressCommunication = newCompressCommunication;
	}

	public boolean isCompressCommunication()
	{
	    return compressCommunication;
	}

	/**
	 * Returns the live array of the first column whose name matches ignoring case, or null when
	 * none does.
	 */
	public synchronized String[] getColumn(String cName)
	{
		int i;
		String[] iarr;
		for(i=0;i<columns.size();i++)
		{
			iarr = (String[]) columns.get(i);
			if( iarr[0].equalsIgnoreCase(cName ) ) return iarr;
		}

		return null;
	}


	/**
	 * Four-element array ordered x, y, width, height, the order createDocument writes.
	 */
	public void setFrameRec(int x, int y, int width, int height)
	{
		int [] newFrameRec = {x,y,width,height};
		frameRec = newFrameRec;
	}

	/**
	 * The array is stored, not copied; createDocument reads indexes 0 to 3, so it needs at least
	 * four elements.
	 */
	public void setFrameRec(int [] frameRec)
	{
		this.frameRec = frameRec;
	}

	public int [] getFrameRec()
	{
		return frameRec;
	}

	/**
	 * Matches ignoring case; the name is stored even when no filter matches, which leaves
	 * selectedFilter null.
	 */
	public void setSelectedFilter(String SelectedFilterName) {
		selectedFilter = getFilter(SelectedFilterName);
		this.selectedFilterName = SelectedFilterName;
	}

	public void setSelectedFilterID(Object filterID) {
		this.selectedFilterID = filterID;
	}
	public Object getSelectedFilterID() {
		return selectedFilterID;
	}

	/**
	 * A "none" name wins over any stored filter.
	 */
	public ClientFilter getSelectedFilter() {
		if (selectedFilterName.equalsIgnoreCase("none")) {
			return null;
		}

		return selectedFilter;
	}

	/**
	 * Compares the name with each filter's toString and returns the first match, or null; a null
	 * name throws NullPointerException.
	 */
	public ClientFilter getFilter(String FilterName) {

		ClientFilter f = null;
		for(int i=0;i<filters.size();i++) {
			if(FilterName.equalsIgnoreCase(filters.elementAt(i).toString())) {
				f = (ClientFilter)filters.elementAt(i);
				break;
			}
		}
		return f;
	}

	/**
	 * A null ID matches a filter whose ID is also null; otherwise equals decides, first match
	 * wins.
	 */
	public ClientFilter getFilterByID(Object filterID) {
		ClientFilter f;
		Object fID;

		for(int i=0; i<filters.size(); i++) {
			f = (ClientFilter)filters.get(i);
			fID = f.getID();
			if((fID == null && filterID == null) || (fID != null && fID.equals(filterID)))
				return f;
		}

		return null;
	}

	public void addClientFilter(ClientFilter filter) {
		filters.add(filter);
	}

	public void removeClientFilter(ClientFilter filter) {
		filters.remove(filter);
	}

	/**
	 * With an unknown name, getFilter returns null, and the Vector removal removes nothing unless
	 * a null entry was added.
	 */
	public void removeClientFilter(String Name) {
		ClientFilter filter = getFilter(Name);
		removeClientFilter(filter);
	}

	/**
	 * Live Vector; filters added through it or addClientFilter stay unsorted until the next parse.
	 */
	public Vector getFilters() {
		return filters;
	}

	public long getMaxViewSize()
	{
		return maxViewSize;
	}
	public void setMaxViewSize(long maxViewSize)
	{
		this.maxViewSize = maxViewSize;
	}

	/**
	 * Null becomes the empty string, so the getter and createDocument never see null.
	 */
	public void setCustomWindowTitle(@Nullable String aTitle)
	{
		customWindowTitle = (aTitle == null ? "" : aTitle);
	}

	public void setShowCustomWindowTitle(boolean aIsShown)
	{
		showCustomWindowTitle = aIsShown;
	}

	public String getCustomWindowTitle()
	{
		return customWindowTitle;
	}

	public boolean isShowCustomWindowTitle()
	{
		return showCustomWindowTitle;
	}

	public void setIsCustomColorAccentEnabled(boolean aIsEnabled)
	{
		isCustomColorAccentEnabled = aIsEnabled;
	}

	public boolean isCustomColorAccentEnabled()
	{
		return isCustomColorAccentEnabled;
	}

	public void setCustomColorAccent(@Nullable Integer aColor)
	{
		customColorAccent = aColor;
	}

	/**
	 * With aIgnoreEnabledFlag or the enabled flag set, returns a new Integer copy of the user's
	 * colour, or null. Otherwise it falls back to the server colour. Example: both false and the
	 * property unset gives null.
	 */
	public Integer getCustomColorAccent(boolean aIgnoreEnabledFlag)
	{
		return (aIgnoreEnabledFlag || isCustomColorAccentEnabled() ? customColorAccent == null ? null : new Integer(customColorAccent.intValue()) : getServerCustomColorAccent());
	}

	public Integer getServerCustomColorAccent()
	{
		// Reads the colour-accent property with a null default; only a present value reaches
		// ColorUtil.parseRGBColor.
		String colorStr = Config.getProperty("spooler.web-client.ui.color-accent", null);
		return (colorStr != null ? ColorUtil.parseRGBColor(colorStr) : null);
	}

	public void setCustomPrinterFilter(@Nullable String aFilter)
	{
		customPrinterFilter = aFilter;
	}

	@Nullable
	public String getCustomPrinterFilter()
	{
		return customPrinterFilter;
	}

	public void setCustomJobFilterID(@Nullable String aFilterID)
	{
		customJobFilterID = aFilterID;
	}

	@Nullable
	public String getCustomJobFilterID()
	{
		return customJobFilterID;
	}
}
