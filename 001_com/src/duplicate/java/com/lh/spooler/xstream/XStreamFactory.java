package com.lh.spooler.xstream;

import com.thoughtworks.xstream.XStream;

import de.welreren.spooler.printer.command.CreatePrinter_CMD;

public class XStreamFactory
{
	/**
	 * Builds the XStream used for printer commands; only CreatePrinter_CMD and types under
	 * de.welreren.spooler may be deserialized.
	 */
	public static XStream createSerializer()
	{
		XStream s = new XStream();
		XStream.setupDefaultSecurity(s);
		s.allowTypes(new Class[] { CreatePrinter_CMD.class });
		s.allowTypesByWildcard(new String[] { "de.welreren.spooler.**" });
		// The alias sets the XML element name, so serialized documents depend on it staying
		// unchanged.
		s.alias("create-printer-command", CreatePrinter_CMD.class);
		
		return s;
	}
}
