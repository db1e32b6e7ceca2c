/*
 * Checks that the wrapper runs an external program with the data URL and reads the variables back
 * from the .vol file that program leaves behind. A small shell script writes a vol document whose
 * only variable holds its first argument. The URL variable in the result therefore shows both that
 * the argument was passed and that the file was read.
 */
package com.welreren.oms.datatype.variableparser.parsers.wrapper;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The external variable parser: the configured program runs with the data's URL as its argument
 * and leaves a .vol file, whose variables are the result.
 */
public class VariableParserWrapperThroughVolFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theProgramGetsTheUrlAndItsVolFileGivesTheVariables() throws Exception {
        // The folder name holds a space, so the test passes only if the wrapper starts a program
        // whose path contains one.
        File program = new File(tmp.newFolder("vol parser"), "make-vol.sh");
        // result.vol is a relative path, so the script writes it into whatever directory the
        // wrapper starts it in.
        Files.write(program.toPath(), ("#!/bin/sh\n"
            + "printf '<vol><variables><variable name=\"URL\"><value>%s</value></variable></variables></vol>' \"$1\" > result.vol\n")
            .getBytes(StandardCharsets.US_ASCII));
        // A shell script can only be started directly once it has the execute bit.
        program.setExecutable(true);
        File data = tmp.newFile("job.dat");

        VariableParserWrapperThroughVolFile parser = new VariableParserWrapperThroughVolFile();
        parser.setExecutionFile(program.getAbsolutePath());
        parser.setWorkingPath(tmp.newFolder("work").getAbsolutePath());
        URL url = data.toURI().toURL();
        // No header bytes are given, since the script reads nothing but its URL argument.
        Map<String, String> variables = parser.parse(null, url);

        assertEquals(url.toString(), variables.get("URL"));
    }
}
