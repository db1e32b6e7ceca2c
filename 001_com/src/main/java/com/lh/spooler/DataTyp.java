package com.lh.spooler;

import com.lh.util.Converter;

import de.welreren.spooler.datatype.DataTypeRecognizer;
import de.welreren.spooler.datatype.sapgof.SAPGOFDataTypeRecognizer;
import de.welreren.spooler.datatype.sapxfp.SAPXFPDataTypeRecognizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * checks the data type of a given file.<br>
 * currently the following data types are supported:<br>
 * Jet Direct<br>
 * PostScript<br>
 * PCL<br>
 * PJL<br>
 * PDF<br>
 * Text<br>
 * XML<br>
 *
 *
 */
public class DataTyp implements Serializable{
	/**
	 * serial version uid 
	 */
		private static final long serialVersionUID = 0L ;
	
	// constants
	/** logger category */
		private static final Logger log = Logger.getLogger("spooler.data-type") ;
	/** RDI data file parameter names */
	    public static String rdiNames[] = {"STXRDI_RDIVERSION", "STXRDI_MANDT", "STXRDI_DOCNUM", "STXRDI_TDSPRAS", 
		        	"STXRDI_TDFORM", "STXRDI_TDDEVICE", "STXRDI_HOST", "STXRDI_BATCH", "STXRDI_TDPAGESLCT", "STXRDI_TDCOPIES", 
		        	"STXRDI_TDDEST", "STXRDI_TDPRINTER", "STXRDI_TDPREVIEW", "STXRDI_TDNOPREV", "STXRDI_TDNOPRINT",
		        	"STXRDI_TDNEWID", "STXRDI_TDDATASET", "STXRDI_TDSUFFIX1", "STXRDI_TDSUFFIX2", "STXRDI_TDIMMED",
		        	"STXRDI_TDDELETE", "STXRDI_TDLIFETIME", "STXRDI_TDSCHEDULE", "STXRDI_TDSENDDATE", "STXRDI_TDSENDTIME",
		        	"STXRDI_TDTELELAND", "STXRDI_TDTELENUM", "STXRDI_TDTITLE", "STXRDI_TDTEST", "STXRDI_TDPROGRAM",
		        	"STXRDI_TDSCRNPOS", "STXRDI_TDCOVER", "STXRDI_TDCOVTITLE", "STXRDI_TDRECEIVER", "STXRDI_TDDIVISION",
		        	"STXRDI_TDAUTORITY", "STXRDI_TDARMOD", "STXRDI_TDIEXIT", "STXRDI_TDGETOTF", "STXRDI_TDFAXUSER"};
	/** data type unknown */
		public static final int TYP_UNKNOWN = 0 ;
    /** PCL data type */
    	public static final int TYP_PCL = 1 ;
    /** PDF data type */
    	public static final int TYP_PDF = 2 ;
    /** PostScript data type */	
    	public static final int TYP_PS = 3 ;
    /** RDI data type */
		public static final int TYP_RDI = 4 ;
    /** JETFORM data type */
		public static final int TYP_JETFORM = 5 ;
    /** text data type */
		public static final int TYP_TEXT = 6 ;
    /** PJL data type */
		public static final int TYP_PJL = 7 ;
    /** XML data type */
		public static final int TYP_XML = 8 ;
    /** ZIP data type */
		public static final int TYP_ZIP = 9 ;
	/** GZIP data type */ 
        public static final int TYP_GZIP = 10 ;
	/** AFP data type */ 
        public static final int TYP_AFP = 11 ;
	/** ZPL data type */ 
        public static final int TYP_ZPL = 12 ;
	/** XPS data type */ 
        public static final int TYP_XPS = 13 ;
	/** SAPGOF data type */ 
        public static final int TYP_SAPGOF = 14 ;
	/** SAPXFP data type */ 
        public static final int TYP_SAPXFP = 15 ;
        /*
         * more types need to added here
         * aber denk daran, den Typnamen in TypString wieder einzutragen, sonst geht das schief!
         */
    /** names of the different data types */    
		final static String[] TypString = {"UNKNOWN", "PCL", "PDF", "POSTSCRIPT",
											  "RDI", "JETFORM", "TEXT", "PJL", "XML",
                                              "ZIP", "GZIP", "AFP", "ZPL", "XPS",
                                              "SAPGOF", "SAPXFP"};
	// RDI constants
	/** lengths of RDI data file parameters */
	    final static int[]
	                     rdilen = {6, 3, 10, 1, 16, 8, 64, 1, 60, 3, 4, 8, 1, 1, 1, 1, 6, 4, 12, 1, 1, 1, 3, 8, 6, 3, 30, 50, 1, 40, 15, 1, 68,
	                                12, 12, 12, 1, 1, 1, 12};
	/** data signature PostScript */
		final static String ps = "%!" ;
	/** data signature XPS */
		final static String xps = "PK\u0003\u0004" ;
	/** data signature PCL */
		final static String pcl_1 = "\u001BE" ;
	/** data signature PCL */
		final static String pcl_2 = "\u001B%-12345X" ;
	/** data signature PJL */
		final static String pjl = "@PJL" ;
	/** data signature PDF */
		final static String pdf = "%PDF" ;
	/** data signature RDI */
		final static String rdi_1 = "H046" ; // 1. variante
	/** data signature RDI */
		final static String rdi_2 = "\uFEFFH046" ; // 2. variante
        
	/** data signature JetForm */
		final static String jetf = "^JOB" ;
	/** data signature XML */
		final static String xml = "<?xml" ;
	/** data signatur ZIP 1 */
    	final static String zip = "PK\u0007\u0008" ;
	/** data signatur ZIP 2 */
    	final static String zip_tmp_spanning_marker = "PK00" ;
	/** data signatur GZIP 1*/
    	final static String gzip = "\u001F\u008B\u0008" ;

   	final static String[] ZPL_HEADERS = {"^XA", "~DG", "~DY", "~DB", "~DE", "~DS", "~DT", "~DU", "~JA", "~SD"};

	 

	// Member variables
	/** bytes, that will be compared to the data signature of the different data types */
		private byte[] data = new byte[2048] ;
	/** Length of data-variable data */
	    private int data_length ;
	/** type of data */
		private int dataType = -1 ;

        private DataTypeRecognizer genericDataTypeRecognizer;

	// Constructor
	/**
	 * @param fileName name of data file
	 */
		public DataTyp(String fileName) {
			init(fileName) ;
		}
	
		public Map<String, String> getVarialbles() throws Exception{
		    return genericDataTypeRecognizer != null ? genericDataTypeRecognizer.getVariables() : new HashMap<String, String>();
        }

    // Methods
	/**
	 * inits the DataTyp Object<br>
	 * checks the datatype and stores it in dataType
	 * @param fileName name of data file
	 */
		private void init(String fileName) {
			String str ;
			FileInputStream f_in = null ;
			try {
				File input = new java.io.File(fileName);

				if (input.length()<2) {
					dataType = TYP_TEXT;
				} else {
				 f_in = new FileInputStream(input) ;
				    data_length = f_in.read(data) ;
				 Converter converter = new Converter(data);
				 converter.setEncoder("Latin1"); // means ISO-8859-1
				 str = converter.getString();
				 if(str == null) {
				 	str = new String(data,0,data_length);
				 }
				 // set datatype, if a signature is found
				 if (str.startsWith(ps)) 
				 	dataType = TYP_PS ;
			 	 else if (str.startsWith(pdf)) 
			 			dataType = TYP_PDF ;
					else if (str.startsWith(pcl_1) || str.startsWith(pcl_2)) 
						dataType = TYP_PCL ;
								else if (str.startsWith(rdi_1 ) || str.startsWith(rdi_2))
										 dataType = TYP_RDI ;
                                        else if (str.startsWith(xml)) {
                                            SAPXFPDataTypeRecognizer xfp = new SAPXFPDataTypeRecognizer();
                                            xfp.setDataFile(input);
                                            xfp.setDataPart(str);
                                            if (xfp.isAccepted()) {
                                                dataType = TYP_SAPXFP;
                                                genericDataTypeRecognizer = xfp;
                                            } else {
                                                dataType = TYP_XML ;
                                            }
                                        } else if (str.regionMatches(true, 0, jetf, 0, jetf.length()))
										  			dataType = TYP_JETFORM ;
												else if (str.startsWith(zip) || 
                                                         str.startsWith(zip_tmp_spanning_marker)) {
                                                        dataType = TYP_ZIP ;
										
                                                } else if (( data[0] == (byte)0x1F) && (data[1] == (byte)0x8B) && ( data[2] == (byte)0x08) ){
                                                        dataType = TYP_GZIP ;
                                                } else if  (data[0] == (byte)0x5A)  {
                                                        dataType = TYP_AFP;
                                                } else if (startsWith(str, ZPL_HEADERS))
                                                        dataType = TYP_ZPL;
                                                else if (str.startsWith("PK\u0003\u0004")) {
                                                    dataType = TYP_XPS;
                                                } else {
                                                    SAPGOFDataTypeRecognizer sapgof = new SAPGOFDataTypeRecognizer();
                                                    sapgof.setDataFile(input);
                                                    sapgof.setDataPart(str);
                                                    if (sapgof.isAccepted()) {
                                                        dataType = TYP_SAPGOF;
                                                        genericDataTypeRecognizer = sapgof;
                                                    } else {
                                                        dataType = TYP_TEXT;
                                                    }
                                                }
								 
				 if (dataType == TYP_PCL) { // check for PJL 
					 for (int i=0; i<data_length; i++) {
					     if (str.startsWith("@PJL",i)) { 
							dataType = TYP_PJL; 
							break ;
					 	 }
				 	 }
				 }
				}
			} catch (Exception e) {
					log.error("cant' define DataType.",e);
					dataType = -1 ; 
			} finally {	
				if (f_in!=null) {
					 try{
					 	 f_in.close();
					 } catch (Exception e) { log.error("cant' close stream.", e); } 	
				}
			}	
		} // init()
		
		
	/**
	 * @return type of data
	 */
		public int getTyp() {
			return dataType ;
		} // getTyp()
        
        private static boolean startsWith(String aString, String[] aHeaders) {
            boolean result = false;
            if(aHeaders != null){
                for (int i = 0; (!result && (i < aHeaders.length)); i++) {
                    result = aString.startsWith(aHeaders[i]);
                }
            }
            return result;
        }
	
	/**
	 * @param Typ the type, that must be transformated to string
	 * @return String-representation of given type, or the name of TYP_UNKNOWN for unknown types
	 */ 
	    public static String getTypName(int Typ) {
	        return ((Typ>-1) & (Typ<TypString.length))?
	               TypString[Typ] : TypString[TYP_UNKNOWN] ;
	    } // getTypName()

	/**
	 * @param Typ name of type that will be transformed
	 * @return integer representation of name or '0' for unknown types
	 */ 
		public static int typeName2Typ(String Typ) {
			if(Typ == null) {
				return DataTyp.TYP_UNKNOWN; 
			}
		    for(int i = 0;i < TypString.length;i++) {
		        if(Typ.equalsIgnoreCase(TypString[i])) {
		            return i;
		        }
		    }
			return DataTyp.TYP_UNKNOWN; 
		} // typeName2Typ()


	/**
	 * returns the name of the RDI parameter at the given index
	 * @param index the position in the RDI file
	 * @return the name of the RDI parameter, or 'unknown' for invalid indices
	 */
	    public static String getRDIName(int index) {
	        return ((index>-1) & (index<rdiNames.length))?
	               rdiNames[index] : "unknown" ;
	    } // getRDIName()
	
	/**
	 * extracts the parameters from a JetForm file 
	 * @return array with parameter values
	 */
    	public String[] getjfparms () {
		boolean last=false, ws=false, dobble=false, dobbleset=false ;

		int c=0,  counter=0, space = 0 ;
		
		Converter converter = new Converter(data);
		converter.setEncoder("Latin1");
		String str = converter.getString();
		if(str == null) {
		 	str = new String(data,0,data_length);
		}

	 	if (!str.regionMatches(true, 0, jetf, 0, jetf.length())) {
        	return null;
        }
        // coputing space between ^JOB and name-string
        // first, compute whitespace-index
        if ( (space = str.indexOf(" "))<0 ) {
        	return (null);
        }
        // second, compute line end
        int i=space;
	    for ( ;i<str.length(); i++)
        	if ( (str.startsWith("\r",i)) || (str.startsWith("\n",i)) ) {
				break ;
        	}
			
        str=" "+str.substring(space, i)+" \n";
		
        // new length
        int strlen = str.length() ;

		char[] buf = str.toCharArray() ;

        int fp[] = new int[strlen];
		// start and end positions of the parameters (separated by quotes or spaces), stored pairwise in fp

		for (i=1;i<strlen;i++) { // search double quotes first
 		   if (buf[i] == (byte)('"')) {
 		   	  if (ws) {
			  	  dobble = !dobble; 
			  	  dobbleset = true;
			  } else {
				  last=!last; 
	 			  if (last) {		  
					 fp[c++] = i+1;counter++; 
	 			  } else { 
				  	 fp[c++] = i;
	 			  }
			  } // if ws
	       } // if dobble
 		   if ( (!dobble) && (!last) && (buf[i] == (byte)(' ')) ) {
           	   if ( ( buf[i-1]>(byte)' ') && (buf[i-1]!=(byte)'"') ) {
		   	   	  fp[c++] = i; 
				  ws = !ws;
			   }
			   if (dobbleset==true)
			   	  { dobbleset=false;ws=false;  fp[c++]=i; }
			   if  ( ( buf[i+1]>(byte)' ') && (buf[i+1]!=(byte)'"') ) {
		   	   	  fp[c++] = i+1; 
				  counter++; 
				  ws = !ws;
			   }
		   } // if dobble
        } // for i

 		
 		// everything is analyzed, pass the data
		String[] result = new String[counter];
		int start=0, end=0;
        for ( i=0; i<counter; i++) { 
            if ( ((start=fp[2*i])<strlen)&&((end=fp[2*i+1])<strlen)&&(start<end) )
            	result[i]= str.substring(start, end);
			else
			   	result[i]= "DataTyp.getjfparms: decode error:\n" ;
        } // for
        return (result);
    } // getjfparms()

	/** reads the RDI-Parameters and returns them as a String array
		@return array of parameter values
	*/
	    public String[] getRDIparms() {

			// init variables
			String result[] = new String[40];
	        int slength, start, i, end ;
			String str ;

			Converter converter = new Converter(data);
			converter.setEncoder("Latin1");
			str = converter.getString();
			if(str == null) {
			 	str = new String(data,0,data_length);
			}
			
			
	        slength = str.indexOf("\r");
			if (slength <0) {
                slength = str.indexOf("\n");
            }

            slength++;

	        start = 1;

	        for (i = 0; i < 40; i++) {
	            end = start + rdilen[i];

	            if (slength <= end) {
	                result[i] = "";                             
                } else { 
	                result[i] = str.substring(start, end);
                }

	            start = end;
	        } // for   
			return result;
	    }


	/** reads PJL-Parameters and returns them as a String array
		@return array of parameter values:<br>
				[0] Job name<br>
				[1] Printer language
	*/
		public String[] getPJLparms() {
				
			int i, lf = 0, start = 0 ;
		    String[] result = {"false" ,"false" } ; // Rueckgabe-Array
			String str ; 
			boolean enter=false,name=false;
		 	byte[] bb = new byte[data_length]; // wird fuer Suche genutzt

	        	 // clean different whitespace characters by writing over
		 	for (i=0;i<data_length;i++) {
				bb[i]=data[i];
				if ( (bb[i]==9) || (bb[i]==11) || (bb[i]==12) ) { 
                 	bb[i]=32;
                }
			   }

				// put data into a string
				Converter converter = new Converter(bb);
				 converter.setEncoder("Latin1"); // means ISO-8859-1
				str = converter.getString();
				if(str == null) {
		 			str = new String(bb);
				}
			 	
			// scan through all lines (break if both parameters are found)
			while ( (lf = str.indexOf("\n", start)) > 0) {
				String sub = str.substring(start, lf);
					start = lf + 1;
				
				if (  sub.regionMatches(true, 0, "@PJL JOB NAME", 0, 13) ) { 
					 try {
						result[0] = sub.substring(sub.indexOf("=") + 1).trim();
						if (result[0].charAt(0) == '"')
								{result[0]=result[0].substring(1,result[0].length()-1);}
							 name=true;
					 	} catch (Exception e) { 
							 result[0] = "false"; 
						}
				} else if (  sub.regionMatches(true, 0, "@PJL ENTER LANGUAGE", 0, 19)) { 
							try {
							  result[1] = sub.substring(sub.indexOf("=") + 1).trim();
							  enter=true;
							} catch (Exception e) { 
								result[1] = "false"; 
							}				
						} 
	            if (enter && name) {break;} 
			}
						
 		 	if (!enter) {
				start = 0;
				while (start < data_length && !str.startsWith("@PJL",start))
			 		{start++;}

				while ( (start < data_length) && (str.charAt(start++) != '\n') ) {}

				str = str.substring(start) ; // no better performance, but better reading
				while ( (lf = str.indexOf("\n")) >=0) {
					if (str.startsWith("%!")) {result[1] = "POSTSCRIPT";break;}
					if ( str.startsWith("\u001B%-12345X") || str.startsWith("\u001BE") ) {
						 result[1] = "PCL";
						 break; }
					str = str.substring(lf + 1) ;
				} // while
			} // if
			return(result);
    	} // getPJLparms()
	
	
	/** extracts the parameters from a XML File
		@return array of key/value pairs for the XML version, the DOCTYPE and the first tag,
				in the order they are found
	*/
		public String[] getXMLparms() {

			String[] result = new String[6];
			result[0] = "";
			result[1] = "";
			result[2] = "";
			result[3] = "";  
			result[4] = "";
			result[5] = ""; 

			String inputString; 
			Converter converter = new Converter(data);
			converter.setEncoder("Latin1"); // means ISO-8859-1
			inputString = converter.getString();
			if(inputString == null) {
		 		inputString = new String(data,0,data_length);
			}
		
			// converting all XML files into "line-separated" format
			// it's easier to scan through the data this way
			StringBuffer sb = new StringBuffer(inputString);
			for (int i = 0; i < sb.length() - 2; i++) {
				if (sb.charAt(i) == '>' && sb.charAt(i+1) != '\n'
					 && sb.charAt(i+1) != '\r' && sb.charAt(i+2) != '\n') {
						sb.insert(++i, "\n");					
						}
			}
			String str = sb.toString();
		
			// actual string operations
			int lf = 0;
			int start = 0;
			int idx = 0;
			boolean doctype = false;
			boolean firstag = false;
			boolean xmltag = false;
			boolean comment = false;     
		
			// nesting depth of angle brackets and quote counters
			short sp_kl = 0;
			short d_quote = 0;
			short s_quote = 0;
		
			while ((lf = str.indexOf("\n", start)) > 0) {
				String sub = str.substring(start, lf).trim();
				start = lf + 1;
            
				if (sub.length() == 0) {
					continue; // we skip empty lines
				}
	            
				// determining elements on the same line
				for (short i = 0; i < sub.length(); i++) {
					if (sub.startsWith("<!--", i)) {
						// this is a comment - we skip the characters!
						comment = true;
						i += 3;
					} else if (sub.startsWith("-->", i)) {
						comment = false;
						i += 2;                             
					} else if (!comment) {
						if (sub.startsWith("'", i)) {           
							s_quote++;
						} else
						if (sub.charAt(i) == '"') {
							d_quote++;
						} else
						if (d_quote %2 == 0 && s_quote %2 == 0) {   
							if (sub.startsWith("<", i))
								sp_kl++;
							else
							if (sub.startsWith(">", i))
								sp_kl--;
						}
					}                        
				}
			
				if (comment) {
					// we're still in the comment tag - skipping
					continue;
				}


				// first take care of the xml tag
				if (!xmltag && sub.startsWith("<?xml")) {               
					result[idx++] = "XML_VERSION";
					// finding the version     
					try {
						// isolating
						result[idx] = sub.substring(sub.indexOf("=") + 1).trim();
						// removing quotes             
						result[idx] = result[idx].substring(1, result[idx].indexOf(result[idx].substring(0, 1), 1));
					} catch (Exception e) {
						// version not found!
						result[idx] = "!" + sub;
					}
	                                        
					idx++;
					xmltag = true;
				} 
				// checking for DOCTYPE
				else if (!doctype  && sub.startsWith("<!DOCTYPE")) {
					result[idx++] = "XML_DTD";

					try {
						if ((lf = sub.indexOf(34)) > 0) {
						// looking for a double quote                
						result[idx] = sub.substring(lf + 1, sub.lastIndexOf(34));
						} else {
						// looking for a single quote
						result[idx] = sub.substring(sub.indexOf("'") + 1, sub.lastIndexOf("'"));
						}
					} catch (Exception e) {
						// it's either unquoted, or there is an error in the file
						try {
							result[idx] = sub.substring(sub.indexOf(" ") + 1).trim();
							// cutting off the remaining unimportant stuff
							if ((lf = result[idx].indexOf("[")) > 0) {
								result[idx] = result[idx].substring(0, lf).trim();
							}
						} catch (Exception e1) {
							// couldn't find the name of the document
							result[idx] = "!" + sub;
						}
					}
	                                        
					idx++;
					doctype = true;  
				}                
				else if (sub.startsWith("<") && !firstag && sp_kl == 0) {            
					// getting the first tag
		
					if (sub.charAt(1) == '!' || sub.charAt(1) == '?'
						|| sub.regionMatches(true, 1, "IMG ", 0, 4)) {
						// these aren't usable first tag -> they don't define an application
						continue;
					}
					result[idx++] = "XML_FIRST_TAG";
	
					if ((lf = sub.indexOf(">")) > 0) {
						result[idx] = sub.substring(1, lf);
					} else {
						// strange... 
						result[idx] = sub.substring(1);
					}
					// cutting out additional parameters of the tag
					if ((lf = result[idx].indexOf(" ")) > 0) {
						result[idx] = result[idx].substring(0, lf);
					} 
					idx++;
				firstag = true;
				}
			
				// we've got everything we're looking for -> stopping the scan
				if (idx == 6) {     
					break;
				}
		}  
	            
		return result;                         
	}
	
} // class DataTyp
