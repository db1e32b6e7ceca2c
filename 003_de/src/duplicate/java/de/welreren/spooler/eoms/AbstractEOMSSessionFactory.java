/*
 * Provides shared helpers for EOMS session factories: logging the JVM's HTTPS protocol setting,
 * and building a Spring PropertyPlaceholderConfigurer that merges a classpath properties file with
 * connection values passed in by the caller. Protocol, host and port are required, while user and
 * password are added only when given.
 */
package de.welreren.spooler.eoms;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;

public abstract class AbstractEOMSSessionFactory implements EOMSSessionFactory {

    /**
     * Logs only when the https.protocols system property is set, and stays silent otherwise.
     */
    protected void logSSLProtocols(Logger aLogger) {
        String httpsProtocols = System.getProperty("https.protocols");
        if (httpsProtocols != null) {
            aLogger.info("SSL protocols[" + httpsProtocols + "]");
        }
    }

    protected PropertyPlaceholderConfigurer createPlaceholderConfigurer(
            String aPropertiesFilePath,
            String aProtocol,
            String aHost,
            String aPort,
            String aUser,
            String aPassword) {

        // The checks run in order, so the first null among protocol, host and port raises the
        // exception before any properties are built.
        if (aProtocol == null) {
            throw new IllegalArgumentException("eoms-protocol can not be NULL");
        }
        if (aHost == null) {
            throw new IllegalArgumentException("eoms-host can not be NULL");
        }
        if (aPort == null) {
            throw new IllegalArgumentException("eoms-port can not be NULL");
        }

        Properties properties = new Properties();
        properties.put("eoms.invoker.protocol", aProtocol);
        properties.put("eoms.invoker.host", aHost);
        properties.put("eoms.invoker.port", aPort);
        // A null user or password is left out, so any value for that key in the properties file
        // stays in effect.
        if (aUser != null) {
            properties.put("eoms.invoker.user", aUser);
        }
        if (aPassword != null) {
            properties.put("eoms.invoker.password", aPassword);
        }

        // Fixed SSL settings; these override values from the properties file
        properties.put("eoms.invoker.init-ssl-environment", "false");
        properties.put("eoms.invoker.ssl.validation", "true");
        properties.put("eoms.invoker.ssl.truststore-file", "");
        properties.put("eoms.invoker.ssl.truststore-password", "");
        properties.put("eoms.invoker.ssl.ssl-protocols", "");

        PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
        cfg.setLocation(new ClassPathResource(aPropertiesFilePath));
        // Spring's default lets file entries win over local ones; setting this to true makes the
        // host, port and fixed SSL values set here take precedence.
        cfg.setLocalOverride(true);
        cfg.setProperties(properties);

        return cfg;
    }
}
