/*
 * Runs an embedded Apollo message broker whose configuration is assembled in code from the setter
 * values. start does nothing but log unless enabled. Otherwise it makes a temporary working
 * directory and builds a BrokerDTO with authentication off, one virtual host backed by a LevelDB
 * store, a TCP connector and an optional web admin, and starts the broker. stop halts the broker
 * and removes the temporary directory in the stop callback. All setters must be called before
 * start, because the configuration is built only once, there.
 */
package de.welreren.spooler.service.apollo;

import com.lh.spooler.Config;

import de.welreren.spooler.SpoolerFactory;

import java.io.File;
import java.util.Properties;

import org.apache.activemq.apollo.broker.Broker;
import org.apache.activemq.apollo.broker.store.leveldb.dto.LevelDBStoreDTO;
import org.apache.activemq.apollo.dto.AcceptingConnectorDTO;
import org.apache.activemq.apollo.dto.AccessRuleDTO;
import org.apache.activemq.apollo.dto.AuthenticationDTO;
import org.apache.activemq.apollo.dto.BrokerDTO;
import org.apache.activemq.apollo.dto.StoreDTO;
import org.apache.activemq.apollo.dto.VirtualHostDTO;
import org.apache.activemq.apollo.dto.WebAdminDTO;
import org.apache.log4j.Logger;

public class ApolloEmbeddedBroker {

    private static final Logger log = Logger.getLogger("spooler.apollo-broker");

    private boolean enabled;
    private SpoolerFactory factory;
    private String host;
    private int port;
    private Broker broker;
    private File tempDir;
    private boolean startWebAdmin = false;
    private int webAdminPort = 8070;
    private String store;
    /**
     * Created lazily so setParnoidChecks can set options before start; createStoreConfig later
     * reuses this same instance.
     */
    private LevelDBStoreDTO levelDBConfig;

    public void start() throws Exception {
        
        if (enabled) {

            // createTempFile reserves a unique name; deleting the file and calling mkdirs turns
            // that name into a directory.
            tempDir = File.createTempFile("oms", "temp");
            tempDir.delete();
            tempDir.mkdirs();

            broker = new Broker();
            broker.setTmp(tempDir);
            broker.setConfig(createConfig());

            broker.start(new Runnable() {
                public void run() {
                    log.info("started");
                }
            });
        }
        else {
            log.info("started in disabled mode");
        }

    }

    public void stop() {
        if (broker != null) {
            try {
                broker.stop(new Runnable() {
                    public void run() {
                        // File.delete fails on a directory that still has contents; in that case
                        // deletion is deferred to JVM exit.
                        if (tempDir != null && !tempDir.delete()) {
                            tempDir.deleteOnExit();
                        }
                        log.info("stopped");
                    }
                });
            } catch (Exception ex) {
                log.warn("can't stop broker", ex);
            }
        }
    }

    private File getStoreDirectory() {
        factory.getSpooler().getConfig();
        Properties properties = Config.getProperties();
        
        String homeDirName = properties.getProperty("spooler.job-handler.home", null);
        
        // With the property set to e.g. "spool", the store lives in spool/data/apollo; without it,
        // in ./data/apollo relative to the working directory.
        return homeDirName == null ? new File("./data/apollo") : new File(new File(homeDirName, "data"), "apollo");
    }

    private LevelDBStoreDTO getLevelDBConfig() {
        if (levelDBConfig == null) {
            levelDBConfig = new LevelDBStoreDTO();
        }
        return levelDBConfig;
    }

    private StoreDTO createStoreConfig() {
        // Only "level-db" is accepted, in any letter case; any other value, including an unset
        // store (null), throws, which makes start fail.
        if ("level-db".equalsIgnoreCase(store)) {
            LevelDBStoreDTO store = getLevelDBConfig();
            store.directory = getStoreDirectory();
            return store;
        } else {
            throw new RuntimeException("unknown store-type: " + store);
        }
    }

    private BrokerDTO createConfig() {

        BrokerDTO broker = new BrokerDTO();

        // disable authentication
        AuthenticationDTO authentication = new AuthenticationDTO();
        authentication.enabled = false;
        broker.authentication = authentication;

        // First rule grants admins every action; the second lets anyone connect through the
        // connectors.
        AccessRuleDTO rule = new AccessRuleDTO();
        rule.allow = "admins";
        rule.action = "*";
        broker.access_rules.add(rule);

        rule = new AccessRuleDTO();
        rule.allow = "*";
        rule.action = "connect";
        rule.kind = "connector";
        broker.access_rules.add(rule);

        VirtualHostDTO virtualHost = new VirtualHostDTO();
        virtualHost.enabled = true;
        authentication = new AuthenticationDTO();
        authentication.enabled = false;
        virtualHost.authentication = authentication;
        // The virtual host answers only to the configured host name and keeps its messages in the
        // store chosen by createStoreConfig.
        virtualHost.id = "oms";
        virtualHost.host_names.add(host);
        // store-type
        virtualHost.store = createStoreConfig();

        broker.virtual_hosts.add(virtualHost);

        AcceptingConnectorDTO connector = new AcceptingConnectorDTO();
        connector.id = "tcp";
        connector.bind = "tcp://" + host + ":" + port;
        // At most 2000 concurrent connections are accepted on this connector.
        connector.connection_limit = 2000;
        broker.connectors.add(connector);

        // The web admin listens on the same host, on webAdminPort (8070 unless set).
        if (startWebAdmin) {
            WebAdminDTO webadmin = new WebAdminDTO();
            webadmin.bind = "http://" + host + ":" + webAdminPort;
            broker.web_admins.add(webadmin);
        }

        return broker;
    }

    public void setFactory(SpoolerFactory aFactory) {
        factory  = aFactory;
    }

    public void setHost(String aHost) {
        host = aHost;
    }

    public void setPort(int aPort) {
        port = aPort;
    }

    public void setStartWebAdmin(boolean aStartWebAdmin) {
        startWebAdmin = aStartWebAdmin;
    }

    public void setWebAdminPort(int aWebAdminPort) {
        webAdminPort = aWebAdminPort;
    }

    public void setStore(String aStore) {
        store = aStore;
    }

    /**
     * Writes straight into the shared LevelDB DTO, so it must be called before start to take
     * effect.
     */
    public void setParnoidChecks(boolean aCheck) {
        getLevelDBConfig().paranoid_checks = aCheck;
    }

    public void setEnabled(boolean aEnabled) {
        enabled = aEnabled;
    }
}
