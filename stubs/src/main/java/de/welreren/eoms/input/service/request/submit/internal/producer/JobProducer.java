/*
 * Stand-in for the EOMS input client (an outside library of the EOMS server, not to be had): written
 * from the calls of the Docxworld printer drivers only, with the members they use. It transfers the
 * job data itself: into a work dir, to an FTP server (commons-net) or to an SFTP server (JSch).
 */
package de.welreren.eoms.input.service.request.submit.internal.producer;

import de.welreren.eoms.input.Request;
import de.welreren.eoms.input.RequestBodyStatus;
import de.welreren.eoms.input.RequestBodyStatusDetailed;
import de.welreren.eoms.input.SubmitJobRequestBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

/**
 * One submit request: its job data is transferred when added (zipped when the URI asks for it
 * with "zip=true"), completing the request writes its properties beside the data.
 */
public class JobProducer {

    private static int counter;

    private final JobProducerFactory factory;
    private final String requestID;
    private RequestBodyStatus status = RequestBodyStatus.PROCESSING;
    private String detail = "";
    private long lastAccess = System.currentTimeMillis();

    JobProducer(JobProducerFactory aFactory) {
        factory = aFactory;
        synchronized (JobProducer.class) {
            requestID = "request-" + System.currentTimeMillis() + "-" + (++counter);
        }
    }

    public synchronized void addJobData(URI aURI, String aName) throws Exception {
        try {
            String query = aURI.getQuery() == null ? "" : aURI.getQuery();
            boolean zip = query.contains("zip=true");
            int level = Deflater.BEST_COMPRESSION;
            for (String part : query.split("&")) {
                if (part.startsWith("ziplevel=")) {
                    level = Integer.parseInt(part.substring(9));
                }
            }
            File source = new File(aURI.getPath());
            byte[] data = readAll(source);
            String name = aName;
            if (zip) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                ZipOutputStream out = new ZipOutputStream(zipped);
                out.setLevel(level);
                out.putNextEntry(new ZipEntry(aName));
                out.write(data);
                out.closeEntry();
                out.close();
                data = zipped.toByteArray();
                name = aName + ".zip";
            }
            store(name, data);
            status = RequestBodyStatus.READY;
            detail = "job data [" + name + "] transferred";
        } catch (Exception e) {
            status = RequestBodyStatus.ERROR;
            detail = "transfer of [" + aName + "] failed: " + e.getMessage();
            throw e;
        }
    }

    public synchronized RequestBodyStatusDetailed getRequestBodyStatusDetailed() {
        return new RequestBodyStatusDetailed(status, detail);
    }

    /** keeps the request from expiring while its data is processed */
    public synchronized void protractRequest() {
        lastAccess = System.currentTimeMillis();
    }

    public synchronized Request<SubmitJobRequestBody> completeRequest(String aName, String aMessage,
            Map<String, String> aProperties) throws Exception {
        if (status != RequestBodyStatus.READY) {
            throw new IllegalStateException("request [" + requestID + "] not ready: " + status + " " + detail);
        }
        Properties request = new Properties();
        // a job variable without a value has none to write
        for (Map.Entry<String, String> e : aProperties.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                request.setProperty(e.getKey(), e.getValue());
            }
        }
        request.setProperty("request.data", aName);
        request.setProperty("request.message", aMessage);
        request.setProperty("request.last-access", String.valueOf(lastAccess));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        request.store(out, requestID);
        store("request.properties", out.toByteArray());
        return new Request<SubmitJobRequestBody>(new SubmitJobRequestBody(requestID));
    }

    public synchronized void abortRequest(String aMessage) {
        status = RequestBodyStatus.ERROR;
        detail = "aborted: " + aMessage;
        try {
            if ("file".equals(factory.getTransfer())) {
                File dir = new File(factory.getWorkDir(), requestID);
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
                dir.delete();
            } else if ("ftp".equals(factory.getTransfer())) {
                FTPClient ftp = connect();
                try {
                    if (ftp.changeWorkingDirectory(requestID)) {
                        for (String f : ftp.listNames()) {
                            ftp.deleteFile(f);
                        }
                        ftp.changeToParentDirectory();
                        ftp.removeDirectory(requestID);
                    }
                } finally {
                    ftp.logout();
                    ftp.disconnect();
                }
            } else if ("sftp".equals(factory.getTransfer())) {
                ChannelSftp sftp = connectSftp();
                try {
                    sftp.cd(requestID);
                    for (ChannelSftp.LsEntry f : sftp.ls(".")) {
                        if (!f.getAttrs().isDir()) {
                            sftp.rm(f.getFilename());
                        }
                    }
                    sftp.cd("..");
                    sftp.rmdir(requestID);
                } finally {
                    disconnect(sftp);
                }
            }
        } catch (Exception e) {
            detail = detail + " (clean-up failed: " + e.getMessage() + ")";
        }
    }

    private void store(String aName, byte[] aData) throws Exception {
        if ("file".equals(factory.getTransfer())) {
            File dir = new File(factory.getWorkDir(), requestID);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can not create request dir " + dir);
            }
            OutputStream out = new FileOutputStream(new File(dir, aName));
            try {
                out.write(aData);
            } finally {
                out.close();
            }
        } else if ("ftp".equals(factory.getTransfer())) {
            FTPClient ftp = connect();
            try {
                if (!ftp.changeWorkingDirectory(requestID)) {
                    if (!ftp.makeDirectory(requestID) || !ftp.changeWorkingDirectory(requestID)) {
                        throw new IOException("can not create request dir: " + ftp.getReplyString());
                    }
                }
                if (!ftp.storeFile(aName, new ByteArrayInputStream(aData))) {
                    throw new IOException("can not store " + aName + ": " + ftp.getReplyString());
                }
            } finally {
                ftp.logout();
                ftp.disconnect();
            }
        } else if ("sftp".equals(factory.getTransfer())) {
            ChannelSftp sftp = connectSftp();
            try {
                try {
                    sftp.cd(requestID);
                } catch (SftpException e) {
                    sftp.mkdir(requestID);
                    sftp.cd(requestID);
                }
                sftp.put(new ByteArrayInputStream(aData), aName);
            } finally {
                disconnect(sftp);
            }
        } else {
            throw new UnsupportedOperationException("transfer [" + factory.getTransfer()
                + "] is not available in this stand-in");
        }
    }

    private FTPClient connect() throws IOException {
        FTPClient ftp = new FTPClient();
        ftp.setDefaultTimeout(10 * 1000);
        ftp.connect(factory.getHost(), factory.getPort());
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(factory.getUser(), factory.getPassword())) {
            ftp.disconnect();
            throw new IOException("FTP server refused connection or login");
        }
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }

    /**
     * An SFTP channel on the factory's server (JSch), logged in with user and password; the
     * connection is tried again up to the factory's retries, each try bounded by its timeout. The
     * stand-in keeps no known hosts: the server's host key is taken as it comes.
     */
    private ChannelSftp connectSftp() throws JSchException {
        for (int attempt = 0;; attempt++) {
            Session session = null;
            try {
                session = new JSch().getSession(factory.getUser(), factory.getHost(), factory.getPort());
                session.setPassword(factory.getPassword());
                session.setConfig("StrictHostKeyChecking", "no");
                session.connect(factory.getTimeout());
                ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
                sftp.connect(factory.getTimeout());
                return sftp;
            } catch (JSchException e) {
                if (session != null) {
                    session.disconnect();
                }
                if (attempt >= factory.getRetries()) {
                    throw e;
                }
            }
        }
    }

    private static void disconnect(ChannelSftp aSftp) {
        aSftp.disconnect();
        try {
            aSftp.getSession().disconnect();
        } catch (JSchException e) {
            // the session is gone already
        }
    }

    private static byte[] readAll(File aFile) throws IOException {
        InputStream in = new FileInputStream(aFile);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
