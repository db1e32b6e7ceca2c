package com.lh.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Ein DOM-Dokument, das sich selbst einlesen und schreiben kann.
 * <p>
 * Die Knoten, die mit createElement/createTextNode usw. erzeugt werden, gehoeren diesem Dokument
 * (getOwnerDocument() liefert das XmlDocument selbst). Ein eingelesenes Dokument wird in dieses
 * Objekt uebernommen, eine DOCTYPE-Deklaration wird dabei nicht uebernommen.
 */
public class XmlDocument extends DocumentImpl {

    private static final long serialVersionUID = 1L;

    /** ein leeres Dokument */
    public XmlDocument() {
        super();
    }

    /** liest die Datei aFile ein */
    public XmlDocument(File aFile) throws SAXException, IOException {
        // this() first sets up the empty document that load then fills.
        this();
        InputStream in = new FileInputStream(aFile);
        try {
            // The file URI as system id lets relative references resolve against the file's
            // location.
            load(in, aFile.toURI().toString());
        } finally {
            in.close();
        }
    }

    /** liest die Datei mit dem Namen aFileName ein */
    public XmlDocument(String aFileName) throws SAXException, IOException {
        this(new File(aFileName));
    }

    /** liest das Dokument aus dem Stream; der Stream wird nicht geschlossen */
    public XmlDocument(InputStream aInputStream) throws SAXException, IOException {
        this();
        // Without a system id, relative references cannot be resolved against a location.
        load(aInputStream, null);
    }

    /** Kopie (tief) des Dokumentes aDocument */
    public XmlDocument(Document aDocument) {
        this();
        copyChildren(aDocument);
    }

    private void load(InputStream aInputStream, String aSystemId) throws SAXException, IOException {
        Document parsed;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // No DTD validation.
            factory.setValidating(false);
            // no external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Fehler gehen als Exception an den Aufrufer, nicht zusaetzlich nach System.err
            builder.setErrorHandler(new ErrorHandler() {
                // Warnings are dropped silently.
                public void warning(SAXParseException aException) {
                }

                public void error(SAXParseException aException) throws SAXException {
                    // Even recoverable errors end the parse with an exception.
                    throw aException;
                }

                public void fatalError(SAXParseException aException) throws SAXException {
                    throw aException;
                }
            });
            parsed = aSystemId == null ? builder.parse(aInputStream) : builder.parse(aInputStream, aSystemId);
        } catch (ParserConfigurationException e) {
            // Also raised when the parser does not support one of the features set above; passed
            // on as SAXException.
            throw new SAXException(e);
        }
        // The parsed nodes are imported into this document; the parsed document itself is not
        // kept.
        copyChildren(parsed);
    }

    private void copyChildren(Document aDocument) {
        for (Node child = aDocument.getFirstChild(); child != null; child = child.getNextSibling()) {
            // A DocumentType node cannot be imported under DOM rules, so the DOCTYPE is left out.
            if (child.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                appendChild(importNode(child, true));
            }
        }
    }

    /**
     * Uebernimmt den Knoten aNode (mit allen Kindern) in dieses Dokument und liefert den Knoten,
     * der in dieses Dokument eingehaengt werden kann.
     */
    public Node changeNodeOwner(Node aNode) {
        // A node already owned is returned as is, even if it is still attached elsewhere in this
        // document.
        if (aNode.getOwnerDocument() == this) {
            return aNode;
        }
        Node adopted = null;
        // Only a node without a parent is adopted; a node still in another tree is copied, so that
        // tree keeps it.
        if (aNode.getParentNode() == null) {
            try {
                adopted = adoptNode(aNode);
            } catch (RuntimeException e) {
                // A failed adoption falls back to the copy below.
                adopted = null;
            }
        }
        // adoptNode geht nur zwischen Dokumenten derselben Implementierung; sonst eine Kopie
        return adopted != null ? adopted : importNode(aNode, true);
    }

    /** schreibt das Dokument (UTF-8) in den Stream; der Stream wird nicht geschlossen */
    public void write(OutputStream aOutputStream) throws IOException {
        write(aOutputStream, false);
    }

    /**
     * schreibt das Dokument (UTF-8) in die Datei aFileName, ohne Einrueckung: die Leser (z.B.
     * ClientFilter.parseXML) erwarten keine Leerraum-Knoten
     */
    public void write(String aFileName) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(aFileName));
        try {
            write(out, false);
        } finally {
            out.close();
        }
    }

    private void write(OutputStream aOutputStream, boolean aIndenting) throws IOException {
        // Indenting stays off for both public write methods.
        OutputFormat format = new OutputFormat(this, "UTF-8", aIndenting);
        XMLSerializer serial = new XMLSerializer(aOutputStream, format);
        serial.asDOMSerializer();
        serial.serialize(this);
        // Flushed but not closed; the caller owns the stream.
        aOutputStream.flush();
    }

    /**
     * Erzeugt ein Element aName mit dem Text aValue (kein Text bei null).
     */
    public static Node createNode(Document aDocument, String aName, String aValue) {
        // The element belongs to aDocument but is not attached; the caller appends it.
        Node node = aDocument.createElement(aName);
        if (aValue != null) {
            node.appendChild(aDocument.createTextNode(aValue));
        }
        return node;
    }

    /**
     * Liefert den Text (CDATA- und Text-Knoten) unterhalb von aNode, null wenn aNode keinen Text
     * enthaelt.
     */
    public static String getCDATAContent(Node aNode) {
        StringBuffer buf = null;
        // Only direct children are read; text inside nested elements is not collected. An empty
        // text node gives "", not null.
        for (Node child = aNode.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.CDATA_SECTION_NODE || child.getNodeType() == Node.TEXT_NODE) {
                if (buf == null) {
                    buf = new StringBuffer();
                }
                buf.append(child.getNodeValue());
            }
        }
        return buf == null ? null : buf.toString();
    }

    /** true, wenn c ein in XML 1.0 erlaubtes Zeichen ist */
    public static boolean isXmlChar(char c) {
        // Surrogate halves pass one by one, so a supplementary character is kept; 0xFFFE, 0xFFFF
        // and control characters below 0x20 other than tab, LF and CR fail.
        return c == 0x9 || c == 0xA || c == 0xD
                || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD)
                || Character.isSurrogate(c);
    }

    /** ersetzt jedes Zeichen, das in XML nicht erlaubt ist (Steuerzeichen), durch ein Leerzeichen */
    public static String convert2XmlString(String aValue) {
        if (aValue == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(aValue.length());
        for (int i = 0; i < aValue.length(); i++) {
            char c = aValue.charAt(i);
            // Replaced one for one, so the length stays the same: "a", U+0001, "b" becomes "a b".
            buf.append(isXmlChar(c) ? c : ' ');
        }
        return buf.toString();
    }
}
