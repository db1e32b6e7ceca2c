/*
 * Starts an in-process Apache FtpServer for tests, with one listener and one user. The user is
 * stored in the factory's user manager before the server is created, and the server is started
 * before it is returned. The caller owns the returned server and has to stop it.
 */
package de.welreren.spooler;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The FTP server of the tests (Apache FtpServer) on 127.0.0.1: one user who may write in his home
 * directory.
 */
public final class FtpTestServer {

    /**
     * Only the static start method is used, so no instances are made.
     */
    private FtpTestServer() {
    }

    /** a started FTP server on the port */
    public static FtpServer start(int aPort, String aUser, String aPassword, File aHome) throws FtpException {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // The listener binds to loopback only, and the port must be free or the start fails.
        listener.setServerAddress("127.0.0.1");
        listener.setPort(aPort);
        // The factory keeps listeners by name, and this one listener serves every connection.
        serverFactory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(aUser);
        user.setPassword(aPassword);
        user.setHomeDirectory(aHome.getAbsolutePath());
        // WritePermission is the only authority, and without a path it covers the user's whole
        // home directory, so uploads anywhere below it are allowed.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        // Registers the user, so that logins with this name and password succeed once the server
        // runs.
        serverFactory.getUserManager().save(user);
        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }
}
