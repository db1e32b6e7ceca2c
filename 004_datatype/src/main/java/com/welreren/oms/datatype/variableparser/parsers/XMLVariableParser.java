package com.welreren.oms.datatype.variableparser.parsers;

import com.welreren.oms.datatype.DataTypeParserException;
import com.welreren.oms.datatype.variableparser.BOMCheck;
import com.welreren.oms.datatype.variableparser.DataTypeVariableParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.DTD;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the XMLVariableParser implementation. The xml header will be parsed to get the identification
 * tags. <br><br>
 * <p/>
 * the following tags will be set depending on the result of the xml parser:
 * <ul>
 * <li>XML_VERSION <br> version of the xml header</li>
 * <li>XML_ENCODING <br> encoding of the xml header</li>
 * <li>XML_DTD <br> dtd of the xml header (either the doctype header or the dtd tag of the doctype header if any)</li>
 * <li>XML_FIRST_TAG <br> the name of the first xml tag</li>
 * <li>XML_FIRST_TAG_xx <br> values of the attributes of the first xml tag (xx is the upper case name of the
 * attribute)</li>
 * </ul>
 * all values will be set as variables and returned by the get method.
 */
public class XMLVariableParser implements DataTypeVariableParser {

    private static final Log log = LogFactory.getLog("eoms.data-type.XML-Parser");

    /**
     * parses the given header to get the identification tags of an xml file. If parsing fails, the header
     * shortened by one byte is parsed again; any remaining error is logged and an empty map is returned.
     *
     * @param aHeader      the header of initial data you are parsing
     * @param aURL the url of the xml file
     * @return map the hashMap including all identification tags
     */
    @Override
    public Map<String, String> parse(byte[] aHeader, URL aURL) throws DataTypeParserException {
        try {
            // The outer try turns every failure, including one from the retry, into a logged error
            // and an empty map, so this method never actually throws.
            try {
                return parse(aHeader);
            } catch (DataTypeParserException e) {
                if (aHeader.length > 0) {
                    // Retry without the last byte: a header cut off mid-way can end in a partial
                    // multi-byte character that makes the first parse fail, while the shorter copy
                    // may parse.
                    byte[] smallerHeader = new byte[aHeader.length - 1];
                    System.arraycopy(aHeader, 0, smallerHeader, 0, aHeader.length - 1);
                    return parse(smallerHeader);
                }
                // An empty header has nothing to shorten, so the original error is passed on to
                // the outer handler.
                throw e;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new HashMap<String, String>();
        }
    }

    /**
     * This method takes the header and parses as a xml subheader including the doctype.
     *
     * @param aHeader the header
     * @return the map containing all xml variables
     */
    private Map<String, String> parse(byte[] aHeader) throws DataTypeParserException {
        Map<String, String> variables = new HashMap<String, String>();
        ByteArrayInputStream byteInRaw = null;
        InputStream byteIn = null;
        XMLEventReader parser = null;
        try {
            byteInRaw = new ByteArrayInputStream(aHeader);
            // BOMCheck wraps the raw stream; both streams are closed separately in the finally
            // block below.
            byteIn = BOMCheck.getInputStream(byteInRaw);
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // External entities are switched off so that parsing the header never resolves
            // references outside the byte array.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            parser = factory.createXMLEventReader(byteIn);

            boolean startElement = false;

            // The loop ends at END_DOCUMENT, or earlier through the break once the event after the
            // root element is reached; a truncated header usually makes nextEvent throw, which the
            // caller handles by retrying.
            for (XMLEvent event = parser.nextEvent(); event.getEventType() != XMLStreamConstants.END_DOCUMENT; event = parser.nextEvent()) {
                // if we hit the start of a doc read the version and encoding
                if (event.getEventType() == XMLStreamConstants.START_DOCUMENT) {
                    StartDocument stDoc = (StartDocument) event;
                    variables.put("XML_VERSION", stDoc.getVersion());
                    variables.put("XML_ENCODING", stDoc.getCharacterEncodingScheme());
                }

                // check if we have a dtd tag
                if (event.getEventType() == XMLStreamConstants.DTD) {
                    DTD dtd = (DTD) event;
                    String dtdDecl = dtd.getDocumentTypeDeclaration();
                    // if we got a dtd whe also set it as a variable
                    variables.put("XML_DTD", dtdDecl);
                    // Uses the platform default charset, so the DOCTYPE fallback below can differ
                    // from the parser's decoding for non-ASCII headers.
                    String header = new String(aHeader);

                    int pos = 0;
                    // Fallback for parsers that report no declaration text: take the first
                    // double-quoted value inside the DOCTYPE, e.g. <!DOCTYPE a SYSTEM "a.dtd">
                    // gives a.dtd. Both quotes must come before the first '>' and the value must
                    // not be empty.
                    if ((dtdDecl == null || dtdDecl.length() == 0) && (pos = header.toUpperCase().indexOf("!DOCTYPE")) >= 0) {
                        // if we found a doctype directly parse it and set it as replacement for the dtd tag
                        int posFirstQuote = header.indexOf("\"", pos);
                        int posTagClose = header.indexOf(">", pos);
                        if (posFirstQuote >= 0 && posTagClose > posFirstQuote) {
                            int posNextQuote = header.indexOf("\"", posFirstQuote + 1);
                            if (posNextQuote > posFirstQuote + 1 && posTagClose > posNextQuote)
                                variables.put("XML_DTD", header.substring(posFirstQuote + 1, posNextQuote));
                        }
                    }

                } else if (event.getEventType() == XMLStreamConstants.START_ELEMENT && !startElement) {
                    // if we got a root element
                    StartElement stEl = (StartElement) event;
                    // set the root xml tag
                    variables.put("XML_FIRST_TAG", stEl.getName().getLocalPart());
                    // Only the first START_ELEMENT is recorded; any later event ends the loop.
                    startElement = true;
                    for (Iterator<Attribute> attributes = stEl.getAttributes(); attributes.hasNext();) {
                        Attribute attr = attributes.next();
                        if (attr != null) {
                            Object keyObj = attr.getName().getLocalPart();
                            if (keyObj != null) {
                                String key = keyObj.toString();
                                String value = attr.getValue();
                                if (value != null) {
                                    // Attribute keys are upper-cased, so attributes whose names
                                    // differ only in case overwrite each other; the last one wins.
                                    variables.put("XML_FIRST_TAG_" + key.toUpperCase(), value);
                                }
                            }
                        }
                    }
                } else if (startElement) {
                    // Stop right after the root element so the rest of a possibly truncated header
                    // is never read.
                    break;
                }
            }
        } catch (Exception e) {
            throw new DataTypeParserException(e);
        } finally {
            try {
                // parser or the streams may still be null if setup failed; the resulting
                // exceptions are swallowed on purpose so the original error is kept.
                parser.close();
            } catch (Throwable aIgnore) {
            }
            try {
                byteIn.close();
            } catch (Throwable aIgnore) {
            }
            try {
                byteInRaw.close();
            } catch (Throwable aIgnore) {
            }
        }
        return variables;
    }

}
