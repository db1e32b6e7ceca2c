package de.welreren.spooler.eoms;

import static org.junit.Assert.assertTrue;

import de.welreren.spooler.http.RunningServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The running server's EOMS registry (eoms-service.xml) reloads system/etc/eoms/eoms.registry and
 * pings the systems listed there every 30 s: a system added to the file gets pinged on the
 * invoker's REST interface (the stand-in).
 */
public class EOMSRegistryOfTheRunningServerTest {

    @Test
    public void aSystemAddedToTheRegistryIsPinged() throws Exception {
        EOMSInvokerStandIn invoker = new EOMSInvokerStandIn("spooler", "secret", 100);
        int port = invoker.start();
        try {
            // The server reads the registry from run/etc/eoms under its home, whose directories
            // may not exist yet.
            Path registry = RunningServer.get().getHome().resolve("run/etc/eoms/eoms.registry");
            Files.createDirectories(registry.getParent());
            Files.write(registry, ("{\"systems\":[{\"id\":\"eoms-test\",\"host\":\"127.0.0.1\",\"port\":\"" + port
                + "\",\"user\":\"spooler\",\"password\":\"secret\",\"remoting\":\"rest\"}]}").getBytes(StandardCharsets.UTF_8));

            // 45 s covers one 30 s reload and ping period with time to spare; checked every 200
            // ms.
            long end = System.currentTimeMillis() + 45000;
            while (invoker.getPings() == 0 && System.currentTimeMillis() < end) Thread.sleep(200);
            assertTrue("no ping from the server's registry", invoker.getPings() > 0);
        }
        finally {
            invoker.stop();
        }
    }
}
