package com.lh.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

/**
 * The DOM document the config, users, tasks and the client protocol are read and written with.
 */
public class XmlDocumentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** spoolerinst.xml: CDATA and plain text are read alike, an empty element gives null */
    @Test
    public void readsInstallFileContents() throws Exception {
        File file = folder.newFile("spoolerinst.xml");
        java.nio.file.Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- comment -->\n"
                + "<InstallSet><Name><![CDATA[A & B]]></Name><Company>C</Company>"
                + "<OMSSpooler><Key></Key></OMSSpooler></InstallSet>").getBytes(StandardCharsets.UTF_8));

        XmlDocument doc = new XmlDocument(file.getPath());

        Element root = doc.getDocumentElement();
        assertEquals("A & B", XmlDocument.getCDATAContent(root.getElementsByTagName("Name").item(0)));
        assertEquals("C", XmlDocument.getCDATAContent(root.getElementsByTagName("Company").item(0)));
        assertNull(XmlDocument.getCDATAContent(root.getElementsByTagName("Key").item(0)));
        // the parsed nodes belong to the XmlDocument itself
        assertSame(doc, root.getOwnerDocument());
    }

    /** what write(String) puts in a file, new XmlDocument(File) reads back */
    @Test
    public void writtenFileIsReadBack() throws Exception {
        XmlDocument doc = new XmlDocument();
        Node config = doc.createElement("config");
        doc.appendChild(config);
        config.appendChild(XmlDocument.createNode(doc, "LocalAddress", "127.0.0.1"));
        config.appendChild(XmlDocument.createNode(doc, "title", "<ä & ö>"));
        config.appendChild(doc.createElement("key")).appendChild(doc.createCDATASection("x]y"));
        File file = new File(folder.getRoot(), "config.xml");

        doc.write(file.getPath());
        XmlDocument read = new XmlDocument(file);

        assertEquals("config", read.getFirstChild().getNodeName());
        Element root = read.getDocumentElement();
        assertEquals("127.0.0.1", XmlDocument.getCDATAContent(root.getElementsByTagName("LocalAddress").item(0)));
        assertEquals("<ä & ö>", XmlDocument.getCDATAContent(root.getElementsByTagName("title").item(0)));
        assertEquals("x]y", XmlDocument.getCDATAContent(root.getElementsByTagName("key").item(0)));
    }

    /** a syntax error reaches the caller as SAXParseException (Config.load reports line and column) */
    @Test
    public void syntaxErrorIsReported() throws Exception {
        try {
            new XmlDocument(new ByteArrayInputStream("<config><a></config>".getBytes(StandardCharsets.UTF_8)));
            fail("parsed broken xml");
        } catch (SAXParseException e) {
            assertEquals(1, e.getLineNumber());
        }
    }

    /** a node of another document is taken over and can be appended (Connection.setConfig, Task) */
    @Test
    public void changeNodeOwnerTakesForeignNodes() throws Exception {
        Document foreign = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<Tasks><Task>t1</Task></Tasks>".getBytes(StandardCharsets.UTF_8)));
        XmlDocument doc = new XmlDocument();

        Node owned = doc.changeNodeOwner(foreign.getDocumentElement());
        doc.appendChild(owned);

        assertSame(doc, owned.getOwnerDocument());
        assertEquals("t1", doc.getDocumentElement().getFirstChild().getTextContent());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out);
        assertTrue(out.toString("UTF-8").contains("<Tasks><Task>t1</Task></Tasks>"));
    }

    /** control characters from printers cannot be written; convert2XmlString makes them spaces */
    @Test
    public void controlCharactersAreReplaced() throws Exception {
        String status = "Paper\u0000jam\u001b";
        assertEquals("Paper jam ", XmlDocument.convert2XmlString(status));

        XmlDocument doc = new XmlDocument();
        doc.appendChild(XmlDocument.createNode(doc, "state", status));
        try {
            doc.write(new ByteArrayOutputStream());
            fail("wrote an invalid xml character");
        } catch (IOException e) {
            // expected
        }
    }
}
