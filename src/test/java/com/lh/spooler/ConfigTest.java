package com.lh.spooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the start rests on: where the directories come from (spoolerinst.xml in the config
 * directory), the licence check without a key, and config.xml being created or kept.
 */
public class ConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String configDir;

    @Before
    public void setUp() {
        // Config.res is static and has to be set before Config runs; the licence text below is
        // compared with it.
        Config.res = new ResourceBundleWrapper(ResourceBundle.getBundle("com.lh.spooler.lang", new Locale("en", "", "")));
        // With its trailing separator, ConfigDir has the same form init() gives it afterwards,
        // e.g. "sys/etc/".
        configDir = folder.getRoot().getPath() + File.separator;
    }

    @After
    public void tearDown() {
        // Config's fields are static, so a test's ConfigDir would otherwise carry into the next
        // test.
        Config.ConfigDir = "";
    }

    /** Config.init() reads the paths of <ConfigDir>/spoolerinst.xml and derives the other directories */
    @Test
    public void directoriesComeFromSpoolerinstInConfigDir() throws Exception {
        // A Key element is present but empty.
        writeSpoolerinst("<OMSSpooler><Key></Key></OMSSpooler>");
        Config.ConfigDir = configDir;

        Config.init();

        // The paths are taken as written. ConfigDir and LogDir are built under SystemDir, and
        // WorkDir under DataDir.
        assertEquals("inst/", Config.InstallDir);
        assertEquals("sys/", Config.SystemDir);
        assertEquals("data/", Config.DataDir);
        assertEquals("sys/etc/", Config.ConfigDir);
        assertEquals("sys/log/", Config.LogDir);
        assertEquals("data/work/", Config.WorkDir);
    }

    /** the paths are read after the key: without a <Key> element they stay empty ("/") */
    @Test
    public void pathsNeedTheKeyElement() throws Exception {
        writeSpoolerinst("<OMSSpooler></OMSSpooler>");
        Config.ConfigDir = configDir;

        Config.init();

        // The empty SystemPath comes back as the separator alone.
        assertEquals(File.separator, Config.SystemDir);
    }

    /** without config.xml a new one is written; without a key the licence is not valid (code 113) */
    @Test
    public void missingConfigIsCreatedAndLicenceIsMissing() throws Exception {
        writeSpoolerinst("<OMSSpooler><Key></Key></OMSSpooler>");
        Config.ConfigDir = configDir;
        File configFile = new File(folder.getRoot(), "config.xml");

        // ConfigDir still points at the folder holding spoolerinst.xml.
        Config config = new Config(configFile.getPath());
        config.load();

        assertTrue(configFile.isFile());
        assertFalse(config.isSernoOK());
        assertEquals(Config.res.getString("PAC_PAC_is_missing"), config.getSernoDescription());
        // Reading the created file again gives the same values as the first load.
        Config reread = new Config(configFile.getPath());
        reread.load();
        assertEquals(config.getLPDPort(), reread.getLPDPort());
    }

    /** a config.xml with a syntax error is reported and left as it is, not overwritten */
    @Test
    public void brokenConfigIsKept() throws Exception {
        writeSpoolerinst("<OMSSpooler><Key></Key></OMSSpooler>");
        Config.ConfigDir = configDir;
        File configFile = new File(folder.getRoot(), "config.xml");
        // LocalAddress is never closed, so the document is not well-formed.
        String broken = "<config><LocalAddress>127.0.0.1</config>";
        Files.write(configFile.toPath(), broken.getBytes(StandardCharsets.UTF_8));

        new Config(configFile.getPath()).load();

        assertEquals(broken, new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
    }

    /** the shipped config.xml with a BCXOM element without acceptNewJobs leaves BCXOM accepting new jobs */
    @Test
    public void bcxomWithoutAcceptNewJobsAccepts() throws Exception {
        writeSpoolerinst("<OMSSpooler><Key></Key></OMSSpooler>");
        Config.ConfigDir = configDir;
        File configFile = new File(folder.getRoot(), "config.xml");
        // The relative path needs the project root as the working directory.
        String xml = new String(Files.readAllBytes(new File("config/config.xml").toPath()), StandardCharsets.UTF_8);
        // If the shipped form ever changes, the test fails here instead of testing the file
        // unchanged.
        assertTrue(xml.contains("<BCXOM acceptNewJobs=\"true\"/>"));
        xml = xml.replace("<BCXOM acceptNewJobs=\"true\"/>", "<BCXOM/>");
        Files.write(configFile.toPath(), xml.getBytes(StandardCharsets.UTF_8));

        Config config = new Config(configFile.getPath());
        config.load();

        assertTrue(config.getIsBCXOMAcceptingNewJobs());
    }

    /** a property with a fixed set of values refuses any other value */
    @Test
    public void restrictedPropertyRefusesUnknownValue() {
        Config.getProperties().setProperty("test.sync", "ftp");
        try {
            // "ftp" is neither of the two listed values, so the call throws with the key in its
            // message; once unset, the default "local" is returned.
            Config.getProperty("test.sync", "local", "ldap");
            fail("unknown value accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("test.sync"));
        } finally {
            // The properties are shared by all tests, so the key is removed even when the check
            // fails.
            Config.getProperties().remove("test.sync");
        }
        assertEquals("local", Config.getProperty("test.sync", "local", "ldap"));
    }

    private void writeSpoolerinst(String aServerElement) throws IOException {
        // Name and Company are left empty.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<InstallSet><Name></Name><Company></Company>"
                + aServerElement
                + "<Paths><InstallPath>inst/</InstallPath><SystemPath>sys/</SystemPath><DataPath>data/</DataPath></Paths>"
                + "</InstallSet>";
        Files.write(new File(folder.getRoot(), "spoolerinst.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }
}
