/*
 * Runs the OMS2OMS migration from end to end. A store written by PrevaylerOMS2OMSDAO is exported
 * by ExportOMS2OMS, converted by MigrateVersionExportOMS2OMS.main and imported by
 * ImportOMS2OMS_3_4 into a new store, which is reopened and read back. Each step reads only the
 * file the step before wrote, so the order is fixed. The second test runs MigrateUsers_3_2 on
 * hand-written old user and policy files and reads the new properties files. The timeouts fail a
 * test rather than let a hanging step block the build.
 */
package de.welreren.util.core.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.welreren.spooler.dao.oms2oms.prevayler.PrevaylerOMS2OMSDAO;
import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.http.HTTPOMS2OMSReceiverDescriptor;
import de.welreren.spooler.oms2oms.migration.version_3_4.ExportOMS2OMS;
import de.welreren.spooler.oms2oms.migration.version_3_4.MigrateVersionExportOMS2OMS;
import de.welreren.spooler.oms2oms.migration.version_3_5.ImportOMS2OMS_3_4;
import de.welreren.util.user.migration.version_3_4.MigrateUsers_3_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The migration tools run on data the code wrote and their result is read back.
 */
public class MigrationToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void oms2omsExportMigrateImportKeepsMessages() throws Exception {
        File store = tmp.newFolder("oms2oms");
        PrevaylerOMS2OMSDAO dao = new PrevaylerOMS2OMSDAO(store.getAbsolutePath());
        // The DAO is started before any message or locator is asked for.
        dao.start();
        HTTPOMS2OMSReceiverDescriptor peer = new HTTPOMS2OMSReceiverDescriptor("http", "127.0.0.1", "12100");
        OMS2OMSMessage out = new OMS2OMSMessage(dao.nextLocator(), "create job 1");
        out.setDestinationDescriptor(peer);
        dao.addOutgoingMessage(out);
        OMS2OMSMessage in = new OMS2OMSMessage(dao.nextLocator(), "state of job 7");
        in.setSourceDescriptor(peer);
        dao.addIncomingMessage(in);
        // The DAO is stopped before the export reads the store folder.
        dao.stop();

        File export = new File(tmp.getRoot(), "oms2oms_3_4.dat");
        new ExportOMS2OMS().doExport(store, export);
        // Only checks that something was exported; the content is checked after the import.
        assertTrue(export.length() > 0);

        File migrated = new File(tmp.getRoot(), "oms2oms_3_6.xml");
        MigrateVersionExportOMS2OMS.main(new String[] { export.getAbsolutePath(), migrated.getAbsolutePath() });

        File imported = new File(tmp.getRoot(), "imported");
        // The import writes a new store into "imported", which the DAO below opens.
        new ImportOMS2OMS_3_4().doImport(imported, migrated);

        dao = new PrevaylerOMS2OMSDAO(imported.getAbsolutePath());
        dao.start();
        OMS2OMSMessage readOut = dao.nextOutgoingMessage();
        assertEquals("create job 1", readOut.getObject());
        // The receiver descriptor must survive export, conversion and import and still equal the
        // original.
        assertEquals(peer, readOut.getDestinationDescriptor());
        assertEquals("state of job 7", dao.nextIncomingMessage().getObject());
        // locators continue after the imported ones
        assertEquals(Long.valueOf(2L), dao.nextLocator().getID());
        dao.stop();
    }

    @Test(timeout = 10000)
    public void usersOf32AreMergedHashedAndAllGranted() throws Exception {
        File oldUsers = tmp.newFile("users");
        File oldPolicy = tmp.newFile("policy");
        // Trace: the comment line is skipped, admin is kept, bob's extra field is ignored, the
        // one-field line "broken" is dropped, and the second bob line replaces the first. That
        // leaves two users.
        Files.write(oldUsers.toPath(), ("// users\nadmin secret\nbob pw1 extra\nbroken\nbob pw2\n").getBytes(StandardCharsets.UTF_8));
        // The comment line starts with spaces, and "nobody" is no user. The asserts below only
        // look for a grant of "all granted" for each migrated user.
        Files.write(oldPolicy.toPath(), ("  // policy\nadmin delete-job granted\nnobody x y\n").getBytes(StandardCharsets.UTF_8));
        File newUsers = new File(tmp.getRoot(), "etc/users.properties");
        File newPolicy = new File(tmp.getRoot(), "etc/policy.properties");
        // mkdirs creates the etc folder so FileWriter can open the file; the condition picks
        // newPolicy either way.
        try (FileWriter w = new FileWriter(newPolicy.getParentFile().mkdirs() ? newPolicy : newPolicy)) {
            // This entry is already in the new policy, and the migration must replace it (see the
            // "old" check below).
            w.write("old all granted\n");
        }

        new MigrateUsers_3_2().migrate(oldUsers, oldPolicy, newUsers, newPolicy);

        Properties users = new Properties();
        try (FileInputStream in = new FileInputStream(newUsers)) {
            users.load(in);
        }
        // Only admin and bob remain.
        assertEquals(2, users.size());
        assertTrue(users.containsKey("admin"));
        // later line wins, password stored hashed
        assertFalse("pw2".equals(users.getProperty("bob")));
        assertFalse("secret".equals(users.getProperty("admin")));
        String policy = new String(Files.readAllBytes(newPolicy.toPath()), StandardCharsets.UTF_8);
        assertFalse(policy.contains("old"));
        assertTrue(policy.contains("admin all granted\n"));
        assertTrue(policy.contains("bob all granted\n"));
        // The old users file is moved aside as users.migrated, so a second run finds no old file.
        assertTrue(new File(tmp.getRoot(), "users.migrated").exists());
        assertFalse(oldUsers.exists());
    }
}
