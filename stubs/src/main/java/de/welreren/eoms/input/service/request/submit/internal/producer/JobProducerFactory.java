/*
 * Stand-in for the EOMS input client (an outside library of the EOMS server, not to be had): written
 * from the calls of the Docxworld printer drivers only, with the members they use. It transfers the
 * job data itself: into a work dir, to an FTP server (commons-net) or to an SFTP server (JSch).
 */
package de.welreren.eoms.input.service.request.submit.internal.producer;

import java.io.File;
import java.util.Map;

/**
 * Makes the producers of submit requests. The job data goes by the transfer set here: "file" into
 * a work dir, "ftp" to an FTP server, "sftp" to an SFTP server; each request gets a directory of its
 * own there, which holds the data and, once completed, the file request.properties.
 */
public class JobProducerFactory {

    private String transfer = "file";
    private File workDir;
    private String host;
    private int port = 21;
    private String user;
    private String password;
    private int timeout = 30 * 1000;
    private int retries;

    public JobProducer getProducer(Map aProperties) {
        return new JobProducer(this);
    }

    public void setTransfer(String aTransfer) {
        transfer = aTransfer;
    }

    public void setWorkDir(File aWorkDir) {
        workDir = aWorkDir;
    }

    public void setHost(String aHost) {
        host = aHost;
    }

    public void setPort(int aPort) {
        port = aPort;
    }

    public void setUser(String aUser) {
        user = aUser;
    }

    public void setPassword(String aPassword) {
        password = aPassword;
    }

    /** ms a connection to the SFTP server may take */
    public void setTimeout(int aTimeout) {
        timeout = aTimeout;
    }

    /** how often a failed connection to the SFTP server is tried again */
    public void setRetries(int aRetries) {
        retries = aRetries;
    }

    String getTransfer() {
        return transfer;
    }

    File getWorkDir() {
        return workDir;
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    String getUser() {
        return user;
    }

    String getPassword() {
        return password;
    }

    int getTimeout() {
        return timeout;
    }

    int getRetries() {
        return retries;
    }
}
