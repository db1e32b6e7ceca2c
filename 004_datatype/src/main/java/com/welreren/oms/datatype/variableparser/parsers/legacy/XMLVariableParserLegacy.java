/*
 * Reads up to three facts from the start of an XML document and returns them under XML_VERSION,
 * XML_DTD and XML_FIRST_TAG: the declaration's version, the DOCTYPE identifier and the first
 * element's name. parse supplies the bytes and builds the map. getXMLparms breaks the text so that
 * each '>' ends a line, then scans it line by line while tracking comments, quotes and bracket
 * depth.
 */
package com.welreren.oms.datatype.variableparser.parsers.legacy;

import com.welreren.oms.datatype.DataTypeParserException;
import com.welreren.oms.datatype.util.ConverterUtil;
import com.welreren.oms.datatype.util.HeaderHintUtil;
import com.welreren.oms.datatype.variableparser.DataTypeVariableParser;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class XMLVariableParserLegacy implements
		DataTypeVariableParser {

	public Map<String,String> parse(byte[] aHeader, URL aURL) throws DataTypeParserException{

		// initialize XML parameter hash
		if (aHeader==null && (aHeader = HeaderHintUtil.getHeaderHint(aURL)) == null) {
			throw new DataTypeParserException("no header available and couldn't read from this url -> "+aURL);
		}
		Map<String,String> varMap = new HashMap<String,String>();
		String[] parms = getXMLparms(aHeader);
		if(parms!=null){
			for(int i=0;i<parms.length;i+=2){
				if (!parms[i].trim().equals("")){
					// Unfilled slots keep an empty name and are skipped here.
					varMap.put(parms[i].toUpperCase(),parms[i+1].trim());
				}
			}
		}
		return varMap;
	}

	// Tags = v0=Version d=docType #=root+1TAG (un)defY=XML DTD
	public String[] getXMLparms(byte[] aHeader) {
		// Filled as name, value pairs in order of discovery, so XML_FIRST_TAG sits in slot 0 when
		// nothing precedes it.
		String[] result = new String[6];  // pairs of tag name and value
		// initalize Tags
		result[0]=""; result[1]="";result[2]="";result[3]="";result[4]="";result[5]="";
		String inputString = ConverterUtil.convert(aHeader, aHeader.length);
		StringBuffer sb=new StringBuffer(inputString);
		for(int i=0;i<sb.length()-2;i++){
			// Inserts a break after each '>' not already followed by one, so <a><b> becomes <a>, a
			// line break, then <b>.
			if (sb.charAt(i) == '>' && sb.charAt(i+1) != '\n' && sb.charAt(i+1)!= '\r' && sb.charAt(i+2) != '\n') {
				// no new line after ">"
				sb.insert(++i, "\n");
			}

		}
		String str=sb.toString();
		int lf=0;  // linefeed
		int start=0;
		int idx=0; // Index im Result (siehe oben)
		boolean doctype = false;
		boolean firstag=false;
		boolean xmltag=false;
		boolean comment=false;
		short sp_kl=0; 	// Anzahl <> Klammern
		short d_quote=0;     // Anzahl ""
		short s_quote=0;     // Anzahl ''
		while((lf=str.indexOf("\n",start)) > 0) {
			String sub = str.substring(start,lf).trim();
			start=lf+1;
			if(sub.length()==0) continue;
			for(short i=0;i<sub.length();i++){
				if(sub.startsWith("<!--",i)){ // beginn comment
					comment=true;
					i=(short)(i+3);
					continue;
				}
				if(sub.startsWith("-->",i)){      // ende comment
					comment=false;
					i=(short)(i+2);
					continue;
				}
				if(comment==true) continue;
				if(sub.startsWith("'",i)){
					s_quote++;
					continue;
				}
				if(sub.charAt(i)=='\"'){
					d_quote++;
					continue;
				}
				// sp_kl counts '<' minus '>' outside quotes and comments and is carried across
				// lines, so it is 0 only when the brackets balance.
				if(d_quote%2==0 && s_quote%2==0){ // no xml in quotes
					if(sub.startsWith("<",i)) sp_kl++;
					else if(sub.startsWith(">",i)) sp_kl--;
				}
			}
			if(comment==true) continue;
			if( !xmltag && sub.startsWith("<?xml")){ // XML Version
				result[idx++]="XML_VERSION"; // tag
				try{result[idx]=sub.substring(sub.indexOf("=")+1).trim();
				    // The first character after '=' is taken as the quote, so version="1.0"
				    // encoding=... yields 1.0. On failure the line itself is kept behind '!'.
				    result[idx]=result[idx].substring(1,result[idx].indexOf(result[idx].substring(0,1),1));
			    }catch(Exception e){result[idx]="!"+sub;}
				idx++;
				xmltag=true;
		    } else if( !doctype && sub.startsWith("<!DOCTYPE")){  // Dok.Typ DTD
				result[idx++]="XML_DTD"; // tag
				try{
					// Takes the text between the first and last double quote, else between single
					// quotes, so SYSTEM "note.dtd" yields note.dtd.
					if((lf=sub.indexOf('\"'))>0) result[idx]=sub.substring(lf+1,sub.lastIndexOf('\"'));
					else result[idx]=sub.substring((sub.indexOf("\'")+1),sub.lastIndexOf("\'"));
					}
				catch(Exception e){
					try{
					    // Reached when no quotes exist. It keeps what follows the first space, cut
					    // before an internal '[' subset, so <!DOCTYPE note [ yields note.
					    result[idx]=sub.substring(sub.indexOf(" ")+1).trim();
					    if((lf=result[idx].indexOf("["))>0) result[idx]=result[idx].substring(0,lf).trim();
					}
					catch(Exception e1){result[idx]="!"+sub;}
				}
				idx++;
				doctype = true;
		    } else if(sub.startsWith("<") && !firstag && sp_kl==0){  // first TAG
		    	if(sub.charAt(1)=='!')continue;   // no DOCTYPE
		    	if(sub.charAt(1)=='?')continue;   // no XML ...
		    	if(sub.regionMatches(true, 1, "IMG ", 0, 4)) continue;
		    	result[idx++]="XML_FIRST_TAG";   // tag
		    	if((lf=sub.indexOf(">"))>0) result[idx]=sub.substring(1,lf);
		    	else result[idx]=sub.substring(1);
				// For example, <order id="7"> yields order.
				if((lf=result[idx].indexOf(" "))>0) result[idx]=result[idx].substring(0,lf);
				idx++;
				firstag=true; // Wenn noch Text in der Zeile, wird er igniriert
		    }
		    if(idx==6) break; // !!!!! Anzahl der Parms
		}
		return result;
	} /* Methode getXMLparms */

}
