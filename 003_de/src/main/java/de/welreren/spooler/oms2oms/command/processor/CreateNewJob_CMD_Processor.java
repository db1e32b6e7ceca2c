/*
 * Downloads the data of a job sent by a remote spooler and turns it into a local spool job.
 * processMessage maps the sender descriptor and source job locator to a local job, reusing one
 * that is already known. It then registers a monitor that can cancel the transfer, picks a
 * download URL, and streams the data, plain or unpacked from a zip, into a file inside a fresh
 * random work directory. Finally it checks an optional MD5 header and commits the job; any failure
 * aborts the local job once it exists, and the work directory and monitor registration are cleaned
 * up on every path.
 */
package de.welreren.spooler.oms2oms.command.processor;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.SpoolerInt;
import com.lh.spooler.input.OMS2OMSInterfaceJobID;
import com.lh.util.Files;
import com.lh.util.StringUtil;

import de.welreren.spooler.oms2oms.OMS2OMSIncomingJobMonitor;
import de.welreren.spooler.oms2oms.OMS2OMSMessage;
import de.welreren.spooler.oms2oms.OMS2OMSReceiverDescriptor;
import de.welreren.spooler.oms2oms.command.CreateNewJob_CMD;
import de.welreren.spooler.oms2oms.http.HTTPOMS2OMSReceiverDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * 
 * handles request to download a new job into the spooler 
 * 
 *
 */
public class CreateNewJob_CMD_Processor extends AbstractOMS2OMSCommandProcessor
{
    
    private static final Logger   log = Logger.getLogger("spooler.oms2oms.processor.create-new-job");
    private final SpoolerInt      spooler;
    /**
     * Parent directory under which each message gets its own randomly named subdirectory; the
     * constructor creates it if it is missing.
     */
    private final File            workDir;
    
    public CreateNewJob_CMD_Processor(SpoolerInt aSpooler, File aWorkDir) throws Exception
    {
        super();
        spooler = aSpooler;
        workDir = aWorkDir;
        // The result of mkdirs is ignored and existence is checked again, so a directory created
        // at the same moment by someone else still counts; only a directory that is still missing
        // raises IllegalArgumentException.
        if (!workDir.exists())
            workDir.mkdirs();
        
        if (!workDir.exists())
            throw new IllegalArgumentException("temp dir does not exists and can't be created. "+aWorkDir.getAbsolutePath());
    }
    
    
    /**
     * Creates and returns a new, empty directory with a random 40-character name under aHomeDir. A
     * name that already exists, or a failed mkdirs after which the directory does exist, counts as
     * a collision: the loop sleeps 0 to 99 ms and draws a new name. It throws only when mkdirs
     * fails and nothing exists at that path.
     */
    private File createWorkDir(File aHomeDir) throws Exception
    {
        File workDir;
        do
        {
            workDir = new File(aHomeDir, StringUtil.random("abcdefghjkmnpqrstuvwxyz1234567890", 40));
            if (!workDir.exists())
            {
                if (workDir.mkdirs())
                    return workDir;
                
                if (!workDir.exists())
                    throw new RuntimeException("can not create work-dir: "+workDir.getAbsolutePath());
            }
            
            int t = (int)(Math.random() * 100); 
            Thread.sleep(t);
        }
        while (true);
    }
    
  
    /**
     * Hashes the whole file with MD5 in 64 KB chunks, turns the digest into text with hexString
     * and compares it with equals to the header value. Any difference, including letter case,
     * throws an IOException, which processMessage turns into an aborted job. If the MD5 algorithm
     * is not available, the check is skipped with a warning.
     */
    private void validateResultJobData(File aFile, String aMd5Hash) throws Exception
    {
        MessageDigest md = null;
        try
        {
        	md = MessageDigest.getInstance("MD5");
        	
        	try (FileInputStream in = new FileInputStream(aFile)) {

                byte buffer[] = new byte[64 * 1024];
                int len;

                while((len = in.read(buffer)) >= 0) {
                    md.update(buffer, 0, len);
                }

                String md5 = hexString(md.digest());
                if (!md5.equals(aMd5Hash))
                    throw new IOException("MD5 hash for data ["+md5+"] does not match md5 hash in headers ["+aMd5Hash+"]");
            }
        }
        catch (NoSuchAlgorithmException t)
        {
            log.warn("can't find message digest for MD5 algorithm");
        }
    }
    
    public void processMessage(Object aMessage) throws Exception
    {   
        // These are declared outside the try so the catch and finally blocks can see how far
        // processing got. A null jobLocator means there is no job to abort, a null jobDataURL
        // appears as null in the log message, and a null msgWorkDir or interfaceJobID means there
        // is nothing to clean up.
        JobLocator            jobLocator = null;
        OMS2OMSInterfaceJobID interfaceJobID = null;
        URL                   jobDataURL = null;
        OMS2OMSIncomingJobMonitor monitor = new OMS2OMSIncomingJobMonitor();
        File msgWorkDir = null;
        
        try
        {
            OMS2OMSMessage    msg = (OMS2OMSMessage)aMessage;
            CreateNewJob_CMD  cmd = (CreateNewJob_CMD) msg.getObject();
            
            // The pair of sender descriptor and source job locator identifies the local job, so a
            // repeated command for the same remote job finds the job created earlier instead of
            // making a second one.
            interfaceJobID = new OMS2OMSInterfaceJobID(msg.getSourceDescriptor(), cmd.getSourceJobLocator());
            jobLocator = spooler.getJobHandler().getJobLocator(interfaceJobID);
            if (jobLocator != null)
            {
                // job already known -> resume download with spooler state = "createnew"
                spooler.getJobHandler().addJobHistoryMessage(jobLocator, "resume job-data download");
                spooler.getJobHandler().setJobState(jobLocator, SpoolJob.CREATENEW);
            }
            else
            {
                jobLocator = spooler.getJobHandler().createJob(interfaceJobID);
            }
            // Registered before any data is read so the download loops can see a cancel request;
            // the finally block releases it under the same ID.
            spooler.getOMS2OMSService().registerIncomingJobMonitor(interfaceJobID, monitor);
            
            // download job-data to temp dir and commit it later
            String fileName = cmd.getFileName();
            // A null, empty or blank file name falls back to a name built from the source locator,
            // e.g. info job ID 12 and job ID 345 give oms2oms_12_345.dat.
            fileName = fileName != null && fileName.trim().length() != 0 ? fileName : getDefaultFileName(cmd.getSourceJobLocator());

            // create a temp work dir
            msgWorkDir = createWorkDir(workDir);
            
            // create target file, will be deleted automatically when work dir is deleted
            File file = new File(msgWorkDir, fileName);
            // The file name comes from the remote command and may contain path parts such as ../;
            // the canonical-path check rejects any name that resolves outside msgWorkDir.
            if (!isInsideDir(msgWorkDir, file))
                throw new IOException("file name [" + fileName + "] points outside of the work dir [" + msgWorkDir.getAbsolutePath() + "]");
            // msgWorkDir is brand new, so an existing file here means a clash; createNewFile then
            // returns false and the download is refused.
            if (!file.createNewFile())
                throw new IOException("can't create new file[" + file.getAbsolutePath() + "] to accept new oms2oms job -> possible race-condtion or missing acces-rights");
            
            jobDataURL = getJobDataURL(cmd);
            URLConnection connection = jobDataURL.openConnection();
            // setDoOutput has to be called before the connection is opened, which happens later
            // when a download method asks for the input stream.
            connection.setDoOutput(true);
            
            if (cmd.isCompressed())
                getJobDataCompressed(connection, file, monitor);
            else
                getJobData(connection, file, monitor);
            
            // A canceled download leaves a partial file, so nothing is committed. The job is
            // neither committed nor aborted here, and the file goes away with the work directory.
            if (!monitor.isCanceled())
            {
                // download done -> compare md5 hash if comming from server
                String md5Hash = connection.getHeaderField("Raw-Content-MD5");
                if (md5Hash != null)
                    validateResultJobData(file, md5Hash);
                
                // download done -> commit job
                Map vars = new HashMap();
                if (cmd.getJobVariables() != null)
                    vars.putAll(cmd.getJobVariables());
                    
                // The file lives in msgWorkDir, which the finally block deletes right after this
                // call, so the committed job can't rely on the file staying at this path.
                spooler.getJobHandler().commitJob(jobLocator, file, vars);
            }
            else
                log.info("incoming job monitor requested to cancel data downloading -> ignore create new oms2oms job request " + interfaceJobID);
        }
        catch (Throwable t)
        {
            String logMessage = "can not download job-data -> "+jobDataURL;
            log.warn(logMessage, t);
            if (jobLocator != null)
            {
                spooler.getJobHandler().addJobHistoryMessage(jobLocator, logMessage + "  " + t.getMessage());
                spooler.getJobHandler().abortJob(jobLocator);
            }
        }
        finally
        {
            // Runs on success, cancel and failure alike, removing the downloaded file with its
            // directory and freeing the monitor registration.
            if (msgWorkDir != null)
                Files.delete(msgWorkDir);
            
            if (interfaceJobID != null)
                spooler.getOMS2OMSService().releaseIncomingJobMonitor(interfaceJobID);
        }
    }
    

    /**
     * For a sender described by an HTTP receiver descriptor, builds the URL through the spooler's
     * HTTP service from its protocol, host and port. It asks for the named file when the command
     * has a file name and for the whole job data otherwise, each in a compressed or plain variant.
     * For any other descriptor, or when the service returns null, the URL carried in the command
     * is used.
     */
    private URL getJobDataURL(CreateNewJob_CMD aCommand) throws Exception
    {
        URL result = null;
        
        // use HTTP-Service if source descriptor is OMS2OMS receiver descriptor for HTTP protocol
        OMS2OMSReceiverDescriptor descriptor = aCommand.getSourceReceiverDescriptor();
        if (descriptor != null && descriptor instanceof HTTPOMS2OMSReceiverDescriptor)
        {
            HTTPOMS2OMSReceiverDescriptor d = (HTTPOMS2OMSReceiverDescriptor)descriptor;
            
            // fall back to http when no protocol is set
            String protocol = d.getProtocol();
            if (protocol == null || protocol.trim().isEmpty()) {
                log.error("invalid oms2oms receiver-descriptor in the oms2oms message: " + d + " -> using default protocol: http");
                protocol = "http";
            }
            
            String  host = d.getHost();
            // A port that is not a number throws NumberFormatException, which ends in
            // processMessage aborting the job.
            int port = Integer.parseInt(d.getPort());
            
            // use the original file name to download
            String fileName = aCommand.getFileName();
            if (fileName != null && fileName.trim().length() != 0)
            {
                result = aCommand.isCompressed() ? 
                            spooler.getHTTPService().getDataCompressedURL(protocol, host, port, aCommand.getSourceJobLocator(), fileName, -1L) :
                            spooler.getHTTPService().getDataURL(protocol, host, port, aCommand.getSourceJobLocator(), fileName, -1L);
            }
            else
            {
                // no file name -> ask for raw job data
                result = aCommand.isCompressed() ?
                            spooler.getHTTPService().getJobDataCompressedURL(protocol, host, port, aCommand.getSourceJobLocator(), -1L) :
                            spooler.getHTTPService().getJobDataURL(protocol, host, port, aCommand.getSourceJobLocator(), -1L);
            }
        }
 
        if (result == null)
            result = aCommand.getURL();
        
        return result;
    }
    
    
    private void getJobData(URLConnection aConnection, File aFile, OMS2OMSIncomingJobMonitor aMonitor) throws Exception
    {
        InputStream   in = null;
        OutputStream out = null;
        long       downloaded = 0;
        
        try
        {
            // getContentLength gives -1 when no length is sent. With, say, 1000 bytes expected and
            // 600 read, the check after the loop throws.
            long contentSize = aConnection.getContentLength();
            
            in = new BufferedInputStream(aConnection.getInputStream());
            OutputStream os = new FileOutputStream(aFile);
            out = new BufferedOutputStream(os);
            
            byte buffer[] = new byte[64*1024];
            int len;
            
            // The cancel flag is checked before each read, so after a cancel no further chunk is
            // read.
            while (!aMonitor.isCanceled() && (len = in.read(buffer)) >= 0)
            {
                out.write(buffer, 0, len);
                downloaded = downloaded + len;
            }
            
            // a known content length that was not reached means the connection was cut, unless the download was canceled
            if (contentSize > 0 && downloaded < contentSize && !aMonitor.isCanceled())
                throw new IOException("downloaded file size["+downloaded+"] is less than expected context length ["+contentSize+"], possibly aborted connection");
        }
        finally
        {
            // out is closed first so its buffered bytes are flushed into the file; closeSilently
            // swallows any close error.
            closeSilently(out);
            closeSilently(in);
        }
    }
    
    /**
     * Unpacks only the first entry of the zip stream into aFile; later entries are not read, and
     * unlike the plain download there is no length check.
     */
    private void getJobDataCompressed(URLConnection aConnection, File aFile, OMS2OMSIncomingJobMonitor aMonitor) throws Exception
    {
        ZipInputStream in = null;
        OutputStream   out = null;
        
        try
        {
            in = new ZipInputStream(aConnection.getInputStream());
            OutputStream os = new FileOutputStream(aFile);
            out = new BufferedOutputStream(os);
            
            byte buffer[] = new byte[64*1024];
            int len;
            
            // Positions the stream at the first entry, and reads then return -1 at that entry's
            // end. With no entry at all, the loop ends at once and the file stays empty.
            in.getNextEntry();
            while (!aMonitor.isCanceled() && (len = in.read(buffer)) >= 0)
                out.write(buffer, 0, len);
        }
        finally
        {
            closeSilently(out);
            closeSilently(in);
        }
    }
    
    /**
     * Both paths are made canonical, resolving .. segments, and the directory path gets a trailing
     * separator so that /work/abc does not count as containing /work/abcd/x. A file equal to the
     * directory itself, e.g. a name of ".", also fails the check.
     */
    private boolean isInsideDir(File aDir, File aFile) throws IOException
    {
        String dirPath = aDir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator))
            dirPath = dirPath + File.separator;
        return aFile.getCanonicalPath().startsWith(dirPath);
    }
    
    private String getDefaultFileName(JobLocator aLocator)
    {
        return "oms2oms_" + aLocator.getInfoJobID()+"_"+aLocator.getJobID() + ".dat";
    }
    
    /**
     * Appends Integer.toHexString of each byte masked to 0..255, with no padding, so a byte 0x0A
     * adds "a" and 0xFF adds "ff"; the header value must use the same form to match.
     */
    private String hexString(byte[] aBytes)
    {
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < aBytes.length; i++) 
            sb.append(Integer.toHexString(0xFF & aBytes[i]));
        
        return sb.toString();
    }
    
    /**
     * Closes a resource that may be null and discards any Throwable from close, so cleanup in
     * finally blocks never replaces the exception from the try block.
     */
    protected static final void closeSilently(Closeable aCloseable)
    {
        if (aCloseable != null)
        {
            try
            {
                aCloseable.close();
            }
            catch (Throwable t)
            {}
        }
    }
    
    
    /**
     * writes a chunk of downloaded data to the given target
     */
    interface DataProcessor {
        void apply(OutputStream aStream, byte aBuffer[], int aLength) throws Exception;
    }
}
