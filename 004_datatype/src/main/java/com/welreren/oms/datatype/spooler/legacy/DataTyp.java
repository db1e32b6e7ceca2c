package com.welreren.oms.datatype.spooler.legacy;

import com.welreren.oms.datatype.spooler.legacy.sapgof.SAPGOFDataTypeRecognizer;
import com.welreren.oms.datatype.spooler.legacy.sapxfp.SAPXFPDataTypeRecognizer;
import com.welreren.oms.datatype.util.ConverterUtil;
import com.welreren.oms.datatype.util.HeaderHintUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataTyp implements Serializable {

	private static final long serialVersionUID = 0;

	/* LOGGER -------------------------------------------------------------------------------------------------------- */
	private final static Logger log = Logger.getLogger("eoms.data-type.spooler.DataTyp");

	/* TYPES -------------------------------------------------------------------------------------------------------- */
	public static final int TYP_UNKNOWN = 0;
	public static final int TYP_PCL = 1;
	public static final int TYP_PDF = 2;
	public static final int TYP_PS = 3;
	public static final int TYP_RDI = 4;
	public static final int TYP_JETFORM = 5;
	public static final int TYP_TEXT = 6;
	public static final int TYP_PJL = 7;
	public static final int TYP_XML = 8;
	public static final int TYP_ZIP = 9;
	public static final int TYP_GZIP = 10;
	public static final int TYP_AFP = 11;
	public static final int TYP_ZPL = 12;
	public static final int TYP_XPS = 13;
	public static final int TYP_SAPGOF = 14;
	public static final int TYP_SAPXFP = 15;

	/* TYPE-STRINGS --------------------------------------------------------------------------------------------------- */
	final static String[] TypString = {
			"UNKNOWN",
			"PCL",
			"PDF",
			"POSTSCRIPT",
			"RDI", 
			"JETFORM", 
			"TEXT", 
			"PJL", 
			"XML", 
			"ZIP", 
			"GZIP", 
			"AFP", 
			"ZPL", 
			"XPS", 
			"SAPGOF", 
			"SAPXFP"
	};

	/* HEADERS ------------------------------------------------------------------------------------------------------- */
	final static String ps    = "%!";
	final static String xps =	"PK\u0003\u0004";
	final static String pcl_1 = "\u001BE";
	final static String pcl_2 = "\u001B%-12345X";
	final static String pjl   = "@PJL";
	final static String pdf   = "%PDF";
	final static String rdi_1 = "H046";
	final static String rdi_2 = "\uFEFFH046";
	final static String jetf  = "^JOB";
	final static String xml   = "<?xml";
	final static String zip   = "PK\u0007\u0008";
	final static String zip_tmp_spanning_marker = "PK00";
	final static String gzip = "\u001F\u008B\u0008";
	
	final static String[] ZPL_HEADERS = {
			"^XA",
			"~DG",
			"~DY",
			"~DB",
			"~DE",
			"~DS",
			"~DT",
			"~DU",
			"~JA",
			"~SD",
	};

	/* Fields -------------------------------------------------------------------------------------------------------- */
	private byte[] data;
	private int dataType = -1;

	private DataTypeRecognizer genericDataTypeRecognizer;

	public String getGenericDataTypeRecognizerName() {
		if(this.genericDataTypeRecognizer == null) {
			return null;
		}
		return this.genericDataTypeRecognizer.toString();
	}

	public Map<String, String> getVariables() throws Exception {
		if(this.genericDataTypeRecognizer != null) {
			return this.genericDataTypeRecognizer.getVariables();
		} else {
			return new HashMap<String, String>();
		}
	}

	/* PUBLIC ------------------------------------------------------------------------------------------------------- */

	public DataTyp() {
		super();
	}

	public String recognize(byte[] aHeader, URL aURL) throws Exception {
		this.init(aHeader, aURL);
		return DataTyp.getTypName(this.getTyp());
	}

	private void init(byte[] aHeader, URL aURL) {
		InputStream inputStream = null;

		byte[] header = null;

		try {
			header = aHeader;
			if(header == null) {
				if((header = HeaderHintUtil.getHeaderHint(aURL)) == null) {
					throw new Exception("no header available and couldn't read from this url -> "+aURL);
				}
			}
			this.data=header;

			String s = ConverterUtil.convert(this.data, this.data.length);

			// check type; sequence of tests ist very, very important ...
			if (s.startsWith(DataTyp.ps)) {	this.dataType = TYP_PS; }
			else if (s.startsWith(DataTyp.pdf)) { this.dataType = TYP_PDF; }
			else if (s.startsWith(DataTyp.pcl_1)) { this.dataType = TYP_PCL; }
			else if (s.startsWith(DataTyp.pcl_2)) { this.dataType = TYP_PCL; }
			else if (s.startsWith(DataTyp.rdi_1)) { this.dataType = TYP_RDI; }
			else if (s.startsWith(DataTyp.rdi_2)) { this.dataType = TYP_RDI; }
			else if (s.startsWith(DataTyp.xml)) { 
				this.dataType = TYP_XML;
				SAPXFPDataTypeRecognizer sapxfpRecognizer = new SAPXFPDataTypeRecognizer();
				sapxfpRecognizer.setUrl(aURL);
				sapxfpRecognizer.setDataPart(s);
				if(sapxfpRecognizer.isAccepted()) {
					this.dataType = TYP_SAPXFP;
					this.genericDataTypeRecognizer = sapxfpRecognizer;
				}
			}
			else if (s.regionMatches(true, 0, DataTyp.jetf, 0, DataTyp.jetf.length())) { this.dataType = TYP_JETFORM; }
			else if (s.startsWith(DataTyp.zip)) { this.dataType = TYP_ZIP; }
			else if (s.startsWith(DataTyp.zip_tmp_spanning_marker)) { this.dataType = TYP_ZIP; }
			else if (	(this.data[0] == 31) && (this.data[1] == -117) && (this.data[2] == 8)) { this.dataType = TYP_GZIP; }
			else if (this.data[0] == 90) { this.dataType = TYP_AFP; }
			else if(startsWith(s, ZPL_HEADERS)) { this.dataType = TYP_ZPL; }
			else if (s.startsWith(DataTyp.xps)) { this.dataType = TYP_XPS; }
			else { 
				SAPGOFDataTypeRecognizer sapgofRecognizer = new SAPGOFDataTypeRecognizer();
				sapgofRecognizer.setUrl(aURL);
				sapgofRecognizer.setDataPart(s);
				if(sapgofRecognizer.isAccepted()) {
					this.dataType = TYP_SAPGOF;
					this.genericDataTypeRecognizer = sapgofRecognizer;
				} else {
					this.dataType = TYP_TEXT;
				}
			}
			// identify PJL Header this is only necessary for PCL files !!!
			if (this.dataType == TYP_PCL) {
				int i = 0;
				while (i < this.data.length) {
					if (s.startsWith(DataTyp.pjl, i)) {
						this.dataType = TYP_PJL;
						break;
					}
					i++;
				}
			}
		} catch (Exception e) {
			log.error("cant\' define DataType.", e);
			this.dataType = -1;
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					log.warn("cant\' close stream.", e);
				}				
			}
		}
	}

	public int getTyp() {
		return this.dataType;
	}

	private static boolean startsWith(String aString, String[] aHeaders) {
		boolean result = false;
		if(aHeaders != null) {
			for(int i=0; ((i<aHeaders.length) && (result == false)); i++) {
				result = aString.startsWith(aHeaders[i]);
			}
		}
		return result;
	}

	static public String getTypName(int Typ) {
		if ((Typ > -1) & (Typ < TypString.length)) {
			return TypString[Typ];
		} else {
			return TypString[0];
		}
	}

	static public int typeName2Typ(String Typ) {
		if (Typ == null) {
			return 0;
		}
		for (int i = 0; i < TypString.length; i++) {
			if (Typ.equalsIgnoreCase(TypString[i])) {
				return i;
			}
		}
		return 0;
	}
}
