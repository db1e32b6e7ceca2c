package com.lh.spooler;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * A program of tasks.xml as the task handler reads it, and the check of its output after it ran.
 */
public class ProgramTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** a ReturnFiles entry without a requires element counts as required; the check does not throw */
    @Test
    public void returnFilesWithoutRequiresIsRequired() throws Exception {
        // The ReturnFiles entry has no requires element.
        String xml = "<program isplugin=\"false\">"
                + "<ReturnFiles><ProcessingType>Outfilename1</ProcessingType><Files>*.prn</Files></ReturnFiles>"
                + "<programName>COPY</programName><programFile>/bin/cp</programFile>"
                + "<parameters>@SOURCENAME. out.prn</parameters></program>";
        Element node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Program program = new Program();
        program.setProgramNode(node);

        // "out.prn" matches *.prn, so the entry, required by default, is met.
        assertTrue(program.isOutputValid(program.getReturnFiles(), folder.getRoot().getPath(), new String[] { "out.prn" }, null));
    }
}
