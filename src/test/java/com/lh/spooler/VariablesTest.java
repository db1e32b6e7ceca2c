package com.lh.spooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The global variables and unique-number counters the server keeps in variables.xml of its config
 * directory.
 */
public class VariablesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** a variable set to the empty string is kept over a restart, and later changes are still saved */
    @Test
    public void emptyValueIsKeptAndLaterChangesAreSaved() throws Exception {
        Variables first = load();
        first.setVar("EMPTY", "");

        // after a restart the empty value element it was saved with reads as no value
        Variables second = load();
        assertNull(second.getVar("EMPTY"));
        second.setVar("CUSTOMER", "acme");

        Variables third = load();
        assertEquals("acme", third.getVar("CUSTOMER"));
        // the empty variable keeps its key, under the GLOBAL. prefix, although its value reads as
        // null.
        assertTrue(third.getVariablesMap().toString(), third.getVariablesMap().containsKey("GLOBAL.EMPTY"));
    }

    private Variables load() {
        // each load builds a new Variables on the same folder, which stands for a server restart.
        Variables variables = new Variables();
        variables.setConfigdir(folder.getRoot().getAbsolutePath() + File.separator);
        variables.load(null);
        return variables;
    }
}
