package com.lh.xom;

import static com.lh.xom.XOMSTestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lh.xom.client.XOMSClientCommand;
import com.sap.conn.jco.JCoFunction;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The XOM server keeps its jobs in its job files: after a stop and a new start it hands a job that
 * was not printed yet to the spooler again, with its file, and answers for it.
 */
public class XOMSServerRestartTest {

    /**
     * cleanup in finally, so the directory is deleted even when stop fails its assertion.
     */
    @After
    public void stopServer() throws Exception {
        try {
            stop();
        } finally {
            cleanup();
        }
    }

    @Test
    public void sapStartsTheServerAgainWhichHandsOnItsUnprintedJob() throws Exception {
        // AutoStart: SAP may start the server (start port, command port + 3)
        start("AutoStart=1;Auto-Server-Start");
        int lfn = submit("4801", "RMG1", "lp1", "restart");
        awaitTransfer(lfn);
        awaitJobquery(lfn, "2 4 1 2 0 0 0 JobTransfer\\ to\\ MainSpoolerQueue");

        stop();
        assertFalse(XOMSServer.threadFlags[XOMSServer.JOBS_ENABLED_INDEX]);
        // Cleared so that the awaitTransfer below can only find the job handed on again after the
        // new start, not its first transfer.
        transfers.clear();
        // the command port refuses, so the client asks the start port, which starts the server
        String answer = client(XOMSClientCommand.START, "SAPHOST_ABC_00", "M_100");
        assertTrue(answer, answer.startsWith("0 XOMTEST\\ is\\ starting"));

        // it logs on to the SAP system that started it and hands the job on again, with its file
        JCoFunction logon = awaitCall("SXMI_LOGON", 0);
        assertEquals("XOM", logon.getImportParameterList().getString("INTERFACE"));
        // job[2] is the spool id, job[6] the path of the job's file.
        String[] job = awaitTransfer(lfn);
        assertEquals("4801", job[2]);
        assertEquals("restart", new String(Files.readAllBytes(new File(job[6]).toPath()), "ISO-8859-1"));
        awaitJobquery(lfn, "2 4 1 2 0 0 0 JobTransfer\\ to\\ MainSpoolerQueue");
    }
}
