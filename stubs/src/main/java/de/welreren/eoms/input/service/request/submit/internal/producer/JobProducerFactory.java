/*
 * Stand-in for the EOMS input client (an outside library of the EOMS server, not to be had): written
 * from the calls of the Docxworld printer drivers only, with the members they use.
 */
package de.welreren.eoms.input.service.request.submit.internal.producer;

import java.io.File;
import java.util.Map;

/**
 * Makes the producers of submit requests. The job data goes by the transfer set here: "file" into
 * a work dir, "ftp" to an FTP server; each request gets a directory of its own there, which holds
 * the data and, once completed, the file request.properties.
 */
public class JobProducerFactory {

    private String transfer = "file";
    private File workDir;
    private String host;
    private int port = 21;
    private String user;
    private String password;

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
}
