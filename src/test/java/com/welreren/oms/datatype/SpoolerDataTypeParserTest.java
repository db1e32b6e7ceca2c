package com.welreren.oms.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.welreren.spooler.datatype.DataTypeParserFactory;

/**
 * Data types and variables as SpoolJob gets them: a 2048-byte header of a file and the file's URL,
 * through DataTypeParserFactory (Configurator.getDefaultWithEncoding(enc).getParserForSpooler()).
 */
public class SpoolerDataTypeParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String ESC = "\u001B";

	private DataTypeEntry parse(byte[] aData) throws Exception {
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(aData);
		}
		byte[] header = new byte[2048];
		try (FileInputStream in = new FileInputStream(file)) {
			in.read(header);
		}
		List<DataTypeEntry> result = DataTypeParserFactory.getParser("latin1").parse(header, file.toURI().toURL());
		assertEquals(1, result.size());
		DataTypeEntry entry = result.get(0);
		assertEquals(entry.getType(), entry.getVariables().get("DATATYPE"));
		return entry;
	}

	private DataTypeEntry parse(String aData) throws Exception {
		return parse(aData.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void recognizesSignatureTypes() throws Exception {
		assertEquals("PDF", parse("%PDF-1.4\n1 0 obj\n<< /Type /Catalog >>\nendobj\n").getType());
		assertEquals("POSTSCRIPT", parse("%!PS-Adobe-3.0\n%%Pages: 1\nshowpage\n").getType());
		assertEquals("ZPL", parse("^XA\n^FO50,50^ADN,36,20^FDLabel^FS\n^XZ\n").getType());
		assertEquals("AFP", parse(new byte[] { 0x5A, 0x00, 0x10, (byte) 0xD3, (byte) 0xA8, (byte) 0xA8 }).getType());
		assertEquals("GZIP", parse(new byte[] { 0x1F, (byte) 0x8B, 0x08, 0x00, 0x00 }).getType());
		assertEquals("XPS", parse("PK\u0003\u0004\u0014\u0000\u0000\u0000\u0008\u0000[Content_Types].xml").getType());
		assertEquals("ZIP", parse("PK00PK\u0003\u0004\u0014\u0000").getType());
		Map<String, String> pcl = parse(ESC + "E" + ESC + "&l0O" + "Hello\f" + ESC + "E").getVariables();
		assertEquals("PCL", pcl.get("DATATYPE"));
		assertEquals("0", pcl.get("PJL_USE"));
	}

	@Test
	public void plainTextIsText() throws Exception {
		assertEquals("TEXT", parse("Hello printer,\nthis is plain text.\n").getType());
	}

	@Test
	public void pjlHeaderGivesJobNameAndLanguage() throws Exception {
		Map<String, String> v = parse(ESC + "%-12345X@PJL\r\n@PJL JOB NAME=\"invoice 42\"\r\n@PJL ENTER LANGUAGE=PCL\r\n" + ESC + "E"
				+ "text" + ESC + "%-12345X@PJL EOJ\r\n").getVariables();
		// the language PJL enters decides the data type
		assertEquals("PCL", v.get("DATATYPE"));
		assertEquals("1", v.get("PJL_USE"));
		assertEquals("invoice 42", v.get("PJL_JOBNAME"));
	}

	@Test
	public void pjlWithoutEnterLanguageScansForPostscript() throws Exception {
		Map<String, String> v = parse(ESC + "%-12345X@PJL JOB NAME=\"ps\"\n%!PS-Adobe-3.0\nshowpage\n").getVariables();
		// the language found after the PJL header decides the data type
		assertEquals("POSTSCRIPT", v.get("DATATYPE"));
		assertEquals("1", v.get("PJL_USE"));
	}

	@Test
	public void jetFormJobLineGivesParameters() throws Exception {
		Map<String, String> v = parse("^job invoice -zLP01 -afp/forms -xyz\n^field name\nvalue\n").getVariables();
		assertEquals("JETFORM", v.get("DATATYPE"));
		assertEquals("invoice", v.get("JFJOBNAME"));
		assertEquals("LP01", v.get("JFPRINTER"));
		assertEquals("LP01", v.get("JOBPRINTER"));
		assertEquals("/forms", v.get("JFFORMSPATH"));
		assertEquals("-xyz", v.get("JFJOBPARAMETER3"));
	}

	/** a JetForm job line whose parameters begin and end with Latin-1 letters */
	private static final String JETFORM_NON_ASCII = "^job \u00dcber -zFu\u00df -k \"M\u00fcller Stra\u00dfe\" -x y\n^field x\n";

	/** JetForm parameters with Latin-1 letters are cut at the same places as plain ones */
	@Test
	public void jetFormParametersWithNonAsciiLetters() throws Exception {
		Map<String, String> v = parse(JETFORM_NON_ASCII).getVariables();
		assertEquals("\u00dcber", v.get("JFJOBNAME"));
		assertEquals("Fu\u00df", v.get("JFPRINTER"));
		assertEquals("M\u00fcller Stra\u00dfe", v.get("JFJOBPARAMETER3"));
	}

	@Test
	public void sapGofKeysBecomeVariables() throws Exception {
		Map<String, String> v = parse("*MAJOR=1\n*MINOR=2\n*PRINTER=LP01\n*=ignored\nbody of the job\n").getVariables();
		assertEquals("SAPGOF", v.get("DATATYPE"));
		assertEquals("1", v.get("SAPGOF_MAJOR"));
		assertEquals("2", v.get("SAPGOF_MINOR"));
		assertEquals("LP01", v.get("SAPGOF_PRINTER"));
		assertFalse(v.containsKey("SAPGOF_"));
	}

	@Test
	public void xmlGivesFirstTagAndAttributes() throws Exception {
		Map<String, String> v = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<order id=\"5\"><item/></order>\n").getVariables();
		assertEquals("XML", v.get("DATATYPE"));
		assertEquals("1.0", v.get("XML_VERSION"));
		assertEquals("UTF-8", v.get("XML_ENCODING"));
		assertEquals("order", v.get("XML_FIRST_TAG"));
		assertEquals("5", v.get("XML_FIRST_TAG_ID"));
	}

	@Test
	public void xmlWithUtf8ByteOrderMarkIsParsed() throws Exception {
		byte[] xml = "<?xml version=\"1.0\"?><doc/>".getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[xml.length + 3];
		data[0] = (byte) 0xEF;
		data[1] = (byte) 0xBB;
		data[2] = (byte) 0xBF;
		System.arraycopy(xml, 0, data, 3, xml.length);
		Map<String, String> v = parse(data).getVariables();
		assertEquals("XML", v.get("DATATYPE"));
		assertEquals("doc", v.get("XML_FIRST_TAG"));
	}

	@Test
	public void sapXfpWinsOverXmlAndGivesGeneralVariables() throws Exception {
		Map<String, String> v = parse("<?xml version=\"1.0\"?>\n<XFPJOB><XFPDOC><HEADER><GENERAL><FORM>ZINVOICE</FORM>"
				+ "<LANGU>D</LANGU></GENERAL></HEADER><DATA>x</DATA></XFPDOC></XFPJOB>\n").getVariables();
		assertEquals("SAPXFP", v.get("DATATYPE"));
		assertEquals("ZINVOICE", v.get("SAPXFP_FORM"));
		assertEquals("D", v.get("SAPXFP_LANGU"));
		// an xml file with other elements stays xml
		assertEquals("XML", parse("<?xml version=\"1.0\"?>\n<doc><HEADER/><GENERAL/></doc>\n").getType());
	}

	@Test
	public void rdiHeaderFieldsBecomeVariables() throws Exception {
		// header record: 'H', then the fixed-width STXRDI fields (RDIVERSION 6, MANDT 3, DOCNUM 10,
		// TDSPRAS 1, TDFORM 16, TDDEVICE 8, HOST 64, BATCH 1, TDPAGESLCT 60, TDCOPIES 3, TDDEST 4, ...)
		StringBuilder h = new StringBuilder("H");
		h.append(pad("046", 6)).append(pad("100", 3)).append(pad("0000004711", 10)).append("D")
				.append(pad("ZINVOICE", 16)).append(pad("PRINTER", 8)).append(pad("sapapp", 64)).append(" ")
				.append(pad("", 60)).append(pad("001", 3)).append(pad("LP01", 4));
		while (h.length() < 530) {
			h.append(' ');
		}
		h.append("\r\nS000 data\r\n");
		Map<String, String> v = parse(h.toString()).getVariables();
		assertEquals("RDI", v.get("DATATYPE"));
		assertEquals("046", v.get("STXRDI_RDIVERSION"));
		assertEquals("0000004711", v.get("STXRDI_DOCNUM"));
		assertEquals("ZINVOICE", v.get("STXRDI_TDFORM"));
		assertEquals("LP01", v.get("STXRDI_TDDEST"));
		assertEquals("LP01", v.get("JOBPRINTER"));
		assertNull(v.get("STXRDI_BATCH"));
	}

	private static String pad(String aValue, int aLength) {
		StringBuilder sb = new StringBuilder(aValue);
		while (sb.length() < aLength) {
			sb.append(' ');
		}
		return sb.toString();
	}

	private com.lh.spooler.DataTyp legacy(String aData) throws Exception {
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(aData.getBytes(StandardCharsets.ISO_8859_1));
		}
		return new com.lh.spooler.DataTyp(file.getAbsolutePath());
	}

	/** the spooler's own recognition (SpoolJob without rule-based data types) */
	@Test
	public void legacyRecognitionGivesTypesAndParameters() throws Exception {
		assertEquals(com.lh.spooler.DataTyp.TYP_PDF, legacy("%PDF-1.4\n%%EOF\n").getTyp());
		assertEquals(com.lh.spooler.DataTyp.TYP_PCL, legacy(ESC + "E" + ESC + "&l0OHello\f").getTyp());
		assertEquals(com.lh.spooler.DataTyp.TYP_ZPL, legacy("^XA^FDx^FS^XZ\n").getTyp());
		assertEquals(com.lh.spooler.DataTyp.TYP_TEXT, legacy("just text\n").getTyp());

		com.lh.spooler.DataTyp pjl = legacy(ESC + "%-12345X@PJL\n@PJL JOB NAME=\"j1\"\n" + ESC + "E text\n");
		assertEquals(com.lh.spooler.DataTyp.TYP_PJL, pjl.getTyp());
		String[] pjlParms = pjl.getPJLparms();
		assertEquals("j1", pjlParms[0]);
		// no ENTER LANGUAGE: the language after the PJL header is looked for
		assertEquals("PCL", pjlParms[1]);

		com.lh.spooler.DataTyp jetform = legacy("^job invoice -zLP01\n^field x\n");
		assertEquals(com.lh.spooler.DataTyp.TYP_JETFORM, jetform.getTyp());
		assertEquals("invoice", jetform.getjfparms()[0].trim());

		com.lh.spooler.DataTyp gof = legacy("*MAJOR=1\n*MINOR=2\nbody\n");
		assertEquals(com.lh.spooler.DataTyp.TYP_SAPGOF, gof.getTyp());
		assertEquals("1", gof.getVarialbles().get("SAPGOF_MAJOR"));

		com.lh.spooler.DataTyp xml = legacy("<?xml version=\"1.0\"?>\n<!DOCTYPE order SYSTEM \"order.dtd\">\n<order id=\"1\"/>\n");
		assertEquals(com.lh.spooler.DataTyp.TYP_XML, xml.getTyp());
		java.util.List<String> xmlParms = java.util.Arrays.asList(xml.getXMLparms());
		assertEquals("order.dtd", xmlParms.get(xmlParms.indexOf("XML_DTD") + 1));
		assertEquals("order", xmlParms.get(xmlParms.indexOf("XML_FIRST_TAG") + 1));
	}

	/** JetForm parameters with Latin-1 letters are cut at the same places as plain ones */
	@Test
	public void legacyJetFormParametersWithNonAsciiLetters() throws Exception {
		com.lh.spooler.DataTyp jetform = legacy(JETFORM_NON_ASCII);
		assertEquals(com.lh.spooler.DataTyp.TYP_JETFORM, jetform.getTyp());
		assertEquals(java.util.Arrays.asList("\u00dcber", "-zFu\u00df", "-k", "M\u00fcller Stra\u00dfe", "-x", "y"),
				java.util.Arrays.asList(jetform.getjfparms()));
	}

	@Test
	public void typeNamesMapToLegacyTypeNumbers() {
		assertEquals("PDF", com.welreren.oms.datatype.spooler.legacy.DataTyp.getTypName(com.welreren.oms.datatype.spooler.legacy.DataTyp.TYP_PDF));
		assertEquals(com.welreren.oms.datatype.spooler.legacy.DataTyp.TYP_SAPGOF, com.welreren.oms.datatype.spooler.legacy.DataTyp.typeName2Typ("sapgof"));
		assertTrue(com.welreren.oms.datatype.spooler.legacy.DataTyp.typeName2Typ("nothing") == com.welreren.oms.datatype.spooler.legacy.DataTyp.TYP_UNKNOWN);
	}
}
