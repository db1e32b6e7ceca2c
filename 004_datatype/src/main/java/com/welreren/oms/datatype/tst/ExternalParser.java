/*
 * Writes a map of variables to an XML file with dom4j. The file has a vol root containing a
 * variables element, and each map entry becomes a variable element with a name attribute and a
 * value child holding the text. main writes a single test entry to test.vol.
 */
package com.welreren.oms.datatype.tst;

import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class ExternalParser {

	public static void main(String[] args) throws Exception {
		Map<String, String> variables = new HashMap<String, String>();
		variables.put("testvar", "test");
		ExternalParser.writeVolFile("test.vol", variables);
	}

	private static void writeVolFile(String volFileName, Map<String, String> volVars) throws Exception {

		Document document = DocumentHelper.createDocument();
		Element vol = document.addElement("vol");
		Element variables = vol.addElement("variables");

		Iterator<String> it = volVars.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// HashMap permits one null key, so that case is rejected explicitly before it can
			// become a name attribute.
			if (key == null) {
				throw new Exception("map contained a null variable");
			}
			String value = volVars.get(key);
			Element variable = variables.addElement("variable").addAttribute("name", key);

			variable.addElement("value").addText(value);

		}

		// The pretty-print format adds indentation and line breaks to the output.
		OutputFormat format = OutputFormat.createPrettyPrint();
		XMLWriter writer = null;
		try {
			// FileWriter replaces any existing file with the given name, relative to the working
			// directory.
			writer = new XMLWriter(new FileWriter(volFileName), format);
			writer.write(document);

		} finally {
			if (writer != null) {
				writer.close();
			}
		}

	}

}
