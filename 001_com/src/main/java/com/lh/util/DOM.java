package com.lh.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Objects;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.apache.xerces.impl.dv.util.Base64;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utilityclass for DOMParser/XML
 */
public class DOM {
	/**
	 * Creates a document holding one comment and no root element; returns null if no builder can
	 * be configured.
	 */
	private static Logger log = Logger.getLogger("spooler.job-preview");
	
	private DOM() {
	}

	/**
	 * Create an empty DOM Document with one Comment 
	 *
	 * @return an empty org.w3c.dom.Document
	 */
	public static Document createDomDocument() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();
			Comment comment = doc.createComment("Example Corp (c) all rights reserved");
			doc.appendChild(comment);
			return doc;
		} catch(ParserConfigurationException ex) {
			return null;
		}	
	}

	/**
	 * Method parses XML String and returns DOM document representing it
	 *
	 * @param xmlString the String to be parsed
	 * @param validating true = validate; false = don't validate
	 * @return the W3C Document 
	 */
	public static Document parseXmlString(String xmlString,
										  boolean validating) 
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(validating);
			// no external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// External general and parameter entities are turned off, so the parse does not
			// resolve them; any parse or I/O failure yields null instead of an exception.
			return builder.parse(new InputSource(new StringReader(xmlString)));
		} catch(SAXException ex1) {
			return null;
		} catch(ParserConfigurationException ex2) {
			return null;
		} catch(IOException ex3) {
			return null;
		}
	}

	/**
	 * Method parses an XML file and returns the DOM Document representing it
	 *
	 * @param filename  the fully qualified name of the file to be parsed
	 * @param validating true = validate; false = don't validate
	 * @return the W3C Document 
	 */
	public static Document parseXmlFile(String filename,
											   boolean validating)
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(validating);
			// no external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Same entity settings as parseXmlString; an unreadable or malformed file returns
			// null.
			return builder.parse(new File(filename));
		} catch(SAXException ex1) {
			return null;
		} catch(ParserConfigurationException ex2) {
			return null;
		} catch(IOException ex3) {
			return null;
		}
	}

	public static Document parseInputStream(InputStream in, boolean validating) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(validating);
			// no external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Same settings as the other parse methods; the stream is not closed here.
			return builder.parse(in);
		} catch(SAXException ex1) {
			return null;
		} catch(ParserConfigurationException ex2) {
			return null;
		} catch(IOException ex3) {
			return null;
		}
	}

	/**
	 * Method serializes a DOM Document to the given Writer
	 *
	 * @param doc the DOM Document to be serialized to the Writer
	 * @param writer the java.io.Writer
	 * @exception IOException on any input/ouput exception
	 */
	public static void serialize(Document doc, Writer writer)
		throws IOException
	{
		// A null document writes nothing; only the document element is written, so top-level
		// comments such as the one from createDomDocument are dropped.
		if(doc != null) {
			OutputFormat format = new OutputFormat(doc);
			XMLSerializer serial = new XMLSerializer(writer, format);
			serial.asDOMSerializer();           // As a DOM Serializer
			serial.serialize(doc.getDocumentElement());
		}
	}

	/**
	 * Method serializes a DOM Document to the given OutputStream
	 *
	 * @param doc the DOM Document to be serialized to the OutputStream
	 * @param out the java.io.OutputStream to be used 
	 * @exception IOException on any input/ouput exception
	 */
	public static void serialize(Document doc, OutputStream out)
		throws IOException
	{
		if(doc != null) {
			OutputFormat format = new OutputFormat(doc);
			XMLSerializer serial = new XMLSerializer(out, format);
			serial.asDOMSerializer();           // As a DOM Serializer
			serial.serialize(doc.getDocumentElement());
		}
	}

	/**
	 * Method serializes a DOM Element to the given Writer
	 *
	 * @param element the DOM Document Element to be serialized to the Writer
	 * @param writer the java.io.Writer 
	 * @exception IOException on any input/ouput exception
	 */
	public static void serialize(Element element, Writer writer)
		throws IOException
	{
		// Without a document the OutputFormat uses default settings rather than those of the
		// owning document.
		OutputFormat format = new OutputFormat();
		XMLSerializer serial = new XMLSerializer(writer, format);
		serial.asDOMSerializer();
		serial.serialize(element);
	}

	/**
	 * Method serializes a DOM Element to the given OutputStream
	 *
	 * @param element the DOM Document Element to be serialized to the OutputStream
	 * @param out the java.io.OutputStream to be used 
	 * @exception IOException on any input/ouput exception
	 */
	public static void serialize(Element element, OutputStream out)
		throws IOException
	{
		OutputFormat format = new OutputFormat();
		XMLSerializer serial = new XMLSerializer(out, format);
		serial.asDOMSerializer();
		serial.serialize(element);
	}

	/**
	 * Creates a XML String from the given DOM Document
	 *
	 * @param doc the DOM Document
	 * @exception IOException on any input/ouput exception
	 * @return the XML String representation of the DOM document
	 */
	public static String toString(Document doc) throws IOException {
		StringWriter w = new StringWriter();
		serialize(doc, w);
		return w.toString();
	}

	/**
	 * Creates a XML String from the given DOM Element
	 *
	 * @param element the DOM Element
	 * @exception IOException on any input/ouput exception
	 * @return the XML String representation of the DOM Document Element
	 */
	public static String toString(Element element) throws IOException {
		StringWriter w = new StringWriter();
		serialize(element, w);
		return w.toString();
	}

	/**
	 * Method compares two org.w3c.dom.Element objects.
	 *
	 * @param elementOne DOM Element
	 * @param elementTwo DOM Element
	 * @return true = they are considered equal; false = they are not considered equal
	 */
	public static boolean isEquals(Element elementOne, Element elementTwo) {
		// Equal means the same node name, the same set of attribute values regardless of order,
		// and equal child lists; two nulls count as equal.
		boolean res = false;
		if(elementOne == null && elementTwo == null) {
			res = true;
		} else {
			if(elementOne != null && elementTwo != null) {
				if(elementOne.getNodeName().equals(elementTwo.getNodeName())) {
					if(isEquals(elementOne.getAttributes(), elementTwo.getAttributes())) {
						res = isEquals(elementOne.getChildNodes(), elementTwo.getChildNodes());
					} 
				} 
			}
		}
		return res;
	}

	/**
	 * Method parses and decompresses a binary DOM Node
	 *
	 * @param binNode  the DOM Element carying the binary data
	 * @param encoding the encoding to be used for coding the data into the Text
	 * @exception Exception 
	 * @return the binary data
	 */
	public static byte[] parseCompressedBinaryNode(Element binNode, String encoding) throws Exception {
		byte[] result = new byte[0];
		// Assumes the first child is the text holding Base64 data; an element without children
		// throws NullPointerException.
		String dataString = binNode.getFirstChild().getNodeValue();
		byte[] compressedData = Base64.decode(dataString);
        
		//Create the decompressor and give it the data to decompress
        Inflater decompressor = new Inflater();
        decompressor.setInput(compressedData);
        
        //Create an expandable byte array to hold the decompressed data
        ByteArrayOutputStream bos = null;
        //Decompress the data
        byte[] buf = new byte[1024];
        try {
            // On a decompression failure the error is logged and rethrown to the caller.
            bos = new ByteArrayOutputStream(compressedData.length);
            // If the stream needs more input or a dictionary, inflate returns 0 and finished never
            // becomes true, so that case is reported as a format error.
            while (!decompressor.finished()) {
                int count = decompressor.inflate(buf);
                if (count == 0 && !decompressor.finished()
                        && (decompressor.needsInput() || decompressor.needsDictionary())) {
                    throw new DataFormatException("Incomplete compressed data");
                }
                bos.write(buf, 0, count);
            }
        } catch(Exception ex) {
        	log.error("Error while decompressing binary node", ex);
        	throw ex;
        } finally {
        	if(bos != null) {
        		bos.close();
        		result = bos.toByteArray();
        	}
        }
        return result;
	}

	/**
	 * Method compresses the given data and puts it into a DOM Element to which it appends a Text
	 *
	 * @param doc the DOM Document to be used for th creation of the DOM Element
	 * @param nodeName the nodeName string
	 * @param data the data
	 * @param encoding the encoding to be used for coding the data into the Text
	 * @exception Exception
	 * @return the given binary data encoded into a DOM Element
	 */
	public static Element createCompressedBinaryNode(Document doc,
											String nodeName,
                                       		byte[] data,
                               				String encoding
                               			) throws Exception {

        if(log.isDebugEnabled()) {
            log.debug("Create document element.");
        }
        Element binNode = doc.createElement(nodeName);
        
        if(log.isDebugEnabled()) {
            log.debug("Create compresser and set highest level of compression.");
        }
        Deflater compressor = new Deflater();
        compressor.setLevel(Deflater.BEST_COMPRESSION);
        
        if(log.isDebugEnabled()) {
            log.debug("Define data to be compressed.");
        }
        compressor.setInput(data);
        // finish must be called before the loop or deflate never reports finished.
        compressor.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		if(log.isDebugEnabled()) {
            log.debug("Compress data...");
        }
        byte[] buf = new byte[1024];
		
		try {		
	        while (!compressor.finished()) {
	            int count = compressor.deflate(buf);
	            bos.write(buf, 0, count);
	        }
	        byte[] compressedData = bos.toByteArray();
	        
	        if(log.isDebugEnabled()) {
	            log.debug("Compression done.");
	            log.debug("Encode to base64.");
	        }
	        // The placeholder text is replaced at once by the Base64 of the deflated data, the
	        // form parseCompressedBinaryNode reads back.
	        Text dataBody = doc.createTextNode("TEXT");
	        dataBody.setNodeValue(Base64.encode(compressedData));
	
	        if(log.isDebugEnabled()) {
	            log.debug("Append node and return.");
	        }
	        binNode.appendChild(dataBody);
	    	return binNode;
		}finally {
			bos.close();
		}
	}


	/**
	 * Method puts the given data into a DOM Element to which it appends a Text
	 *
	 * @param doc the DOM Document to be used for th creation of the DOM Element
	 * @param data the data
	 * @param encoding the encoding to be used for coding the data into the Text
	 * @exception UnsupportedEncodingException
	 * @return the given binary data encoded into a DOM Element
	 */
	public static Element createBinaryNode(Document doc,
                                       String nodeName,
                                       byte[] data, 
                                       String encoding
                                      ) throws UnsupportedEncodingException
	{
		Element binNode = doc.createElement(nodeName);
		Text dataBody = doc.createTextNode("TEXT");
		dataBody.setNodeValue(Base64.encode(data));

		binNode.appendChild(dataBody);
		return binNode;
	}

	/**
	 * Method parses a binary DOM Node
	 *
	 * @param binNode  the DOM Element carying the binary data
	 * @param encoding the encoding to be used for coding the data into the Text
	 * @exception UnsupportedEncodingException 
	 * @return the binary data
	 */
	public static byte[] parseBinaryNode(Element binNode, String encoding) 
														throws UnsupportedEncodingException
	{
			String dataString = binNode.getFirstChild().getNodeValue();
			return Base64.decode(dataString);
	}

	//
	// private method to compare two NamedNodeMap
	//
	private static boolean isEquals(NamedNodeMap mapOne, NamedNodeMap mapTwo) {
		boolean res = false;
		if(mapOne == null && mapTwo == null) {
			res = true;
		} else {
			if(mapOne != null && mapTwo != null) {
				int lengthOne = mapOne.getLength();
				int lengthTwo = mapTwo.getLength();
				if(lengthOne == lengthTwo) {
					for(int i = 0;  i < lengthOne; i++) {
						Attr attrOne = (Attr) mapOne.item(i);
						// Attributes are looked up by name, so order does not matter; equal
						// lengths plus every name found means both sets match.
						Attr attrTwo = (Attr) mapTwo.getNamedItem(attrOne.getNodeName());
						if(attrTwo != null) {
							if(!Objects.equals(attrOne.getValue(), attrTwo.getValue())) {
								return false;
							}
						} else {
							return false;
						}
					}
					res = true;
				} else {
					res = false;
				}
			} 
		}
		return res;
	}


	//
	// private method to compare two NodeLists
	//
	private static boolean isEquals(NodeList listOne, NodeList listTwo) {
		boolean res = false;
		if(listOne == null && listTwo == null) {
			res = true;
		} else {
			if(listOne != null && listTwo != null) {
				int lengthOne = listOne.getLength();
				int lengthTwo = listTwo.getLength();
				if(lengthOne == lengthTwo) {
					for(int i = 0;  i < lengthOne; i++) {
						Node nodeOne = listOne.item(i);
						Node nodeTwo = listTwo.item(i);
						// Whitespace text counts too, so formatting differences make elements
						// unequal unless normalize is applied first.
						if(nodeOne instanceof Text && nodeTwo instanceof Text) {
							if(!nodeOne.getNodeValue().equals(nodeTwo.getNodeValue())) {
								return false;
							}
						} else {
							if(nodeOne instanceof Element && nodeTwo instanceof Element) {
								if(!isEquals((Element) nodeOne, (Element) nodeTwo)) {
									return false;
								}
							} else {
								// A skipped comment or CDATA on the left still occupies a
								// position, and the paired node on the right is not compared.
								if(nodeOne instanceof Comment || nodeOne instanceof CDATASection) {
									; // ignore comments and CDATA-Sections
								} else {
									return false;
								}
							} 
						}	
					}
					res = true;
				} else {
					res = false;
				}
			} 
		}
		return res;
	}

	/**
	 * Removes text children that do not match the pattern and recurses into child elements.
	 */
	public static void normalize(Element node) {
		if(node != null) {
			RE re = null;
			try {
				re = new RE("[:alnum:]+");
			}
			catch (RESyntaxException e) {
			}
			NodeList childs = node.getChildNodes();
			for(int i = 0; i < childs.getLength(); i++) {
				Node child = childs.item(i);
				if(child instanceof Text) {
					String nodeValue = child.getNodeValue();
					if(!re.match(nodeValue)) {
						// The child list is live, so the index steps back after a removal to avoid
						// skipping the next node.
						i--;
						child.getParentNode().removeChild(child);
					} 
				} else {
					if(child instanceof Element) {
						normalize((Element) child);
					}
				}
			}
		}
	}
}
