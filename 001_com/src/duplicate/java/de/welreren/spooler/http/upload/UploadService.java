/*
 * Manages multi-part uploads on disk. createUpload assigns a random unused id and a nested
 * directory under workDir. uploadPart writes each numbered part into a "parts" subdirectory and
 * returns its MD5. commitUpload concatenates parts 1 to the highest index into the upload's data
 * file, stores the MD5 and commit time, and removes the parts. abortUpload and
 * cleanUpExpiredUploads delete an upload's directory and drop it from the map. Per-upload work
 * synchronizes on the Upload instance, and setWorkDir must run before any upload is created
 * because it wipes the work dir.
 */
package de.welreren.spooler.http.upload;

import com.welreren.oms.util.Streams;

import de.welreren.util.HashUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class UploadService {

    private final static Logger log = Logger.getLogger("spooler.http.upload");
    private final static int BUFFER_SIZE = 1024;
    /**
     * Number of leading id characters that each become one directory level.
     */
    private final static int DIR_NESTING = 5;
    /**
     * Ids come out between 1,000,000 and 2,147,483,646, so they always have 7 to 10 digits.
     */
    private final static int MIN_ID = 1000000;
    private final static SecureRandom RANDOM = new SecureRandom();

    /**
     * Set by setWorkDir; createUpload builds every upload directory under it.
     */
    private File workDir;

    private final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();

    public UploadService() {
        super();
    }

    public UploadService(String aWorkDir) throws IOException {
       this();
       
       setWorkDir(aWorkDir);
    }

    /**
     * create unparted upload with unique id, prepare dir structure to store parts
     */
    public Upload createUpload(Map<String, Object> aParams) {
        Upload upload;
        // Locking the map makes the "id free?" check and the put atomic against other createUpload
        // calls, so two uploads cannot claim the same id.
        synchronized (uploads) {
            upload = createNewUpload(aParams);
            uploads.put(upload.getId(), upload);
        }

        return upload;
    }

    private Upload createNewUpload(Map<String, Object> aParams) {
        // nextInt(Integer.MAX_VALUE - MIN_ID) returns 0 to 2,146,483,646; adding MIN_ID shifts
        // that to 1,000,000 to 2,147,483,646.
        int randomInt = RANDOM.nextInt(Integer.MAX_VALUE - MIN_ID) + MIN_ID;
        String uploadId = Integer.toString(randomInt);

        File uploadDir = createDirPath(workDir, uploadId);

        Upload upload = null;
        // An id is rejected if it is already in the map or its directory exists on disk; the
        // recursive call then tries a fresh random id.
        if (!uploads.containsKey(uploadId) && !uploadDir.exists()) {
            uploadDir.mkdirs();
            upload = new Upload(uploadId, uploadDir, aParams);
            log.debug(upload + " created");
        }
        
        // id already taken: try again with another one
        return (upload != null) ? upload : createNewUpload(aParams);
    }

    /**
     * upload single part to server
     * @param aUploadId
     * @param aPartIndex from 1 to N
     * @param aSource source - stream
     * @return MD5-hash of the part - to verify the server accepted data sent by client
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public String uploadPart(String aUploadId, int aPartIndex, InputStream aSource) throws Exception {
        Upload upload = getAndProtractUpload(aUploadId);

        String partMd5;
        // Holding the upload's lock keeps part writes, commit and delete for the same upload from
        // interleaving.
        synchronized(upload) {
            // Any earlier file for the same index is deleted, so resending a part replaces it.
            File partFile = createPartFile(upload, aPartIndex);

            // The MD5 is computed while copying, so the client can compare it with its own hash of
            // the part. The source stream is not closed here.
            partMd5 = writeToFile(aSource, partFile);

            upload.addPartIndex(aPartIndex);

            log.debug(upload + " part [" + aPartIndex + "] uploaded, md5: " + partMd5);
        }

        return partMd5;
	}

    /**
     * get upload by id, refresh its protraction time
     * @param aUploadId - unique ID of the upload
     * @return Upload upload
     */
    private Upload getAndProtractUpload(String aUploadId) throws UploadNotFoundException {
        Upload upload = uploads.get(aUploadId);

        if (upload == null) {
            throw new UploadNotFoundException("upload-id[" + aUploadId + "]");
        }

        // protract returns the same instance, extending its deadline by two hours from now.
        return upload.protract();
    }

    /**
     * indicates end of transmission and starts join process
     */
    public Upload commitUpload(String aUploadId) throws Exception {
        Upload upload = getAndProtractUpload(aUploadId);

        synchronized(upload) {
            // The directory can be gone if an abort or expiry cleanup deleted it, which gives an
            // IllegalStateException.
            if (!upload.getUploadDir().exists()) {
                throw new IllegalStateException("upload dir for " + upload + " does not exist");
            }

            Long committed = upload.getCommitted();
            if (committed != null) {
                log.warn(upload + " already committed [" + committed + "] -> ignoring");
                // A repeated commit is a no-op and returns the upload unchanged.
                return upload;
            }

            Set<Integer> partIndexes = upload.getPartIndexes();
            if (partIndexes.isEmpty()) {
                log.warn(upload + " contains no parts -> ignoring commit");
                return upload;
            }

            InputStream uploadInputStream = null;

            // Parts 1 to max are required. Example: indexes {1,2,3} join parts 1, 2 and 3; {1,3}
            // fails at part 2 with PartNotFoundException. Indexes below 1 are never read.
            int maxPartIndex = Collections.max(partIndexes);

            try {
                for (int partIndex = 1; partIndex <= maxPartIndex; partIndex++) {
                    File partFile = getPartFile(upload, partIndex);

                    if (!partFile.exists()) {
                        // check each part, not free space right now
                        throw new PartNotFoundException(upload + " part [" + partIndex + "] not found -> can't commit");
                    }

                    // Each step wraps the previous stream, so the nested SequenceInputStreams read
                    // the parts in index order; closing the outermost also closes the inner ones.
                    uploadInputStream = (uploadInputStream == null)
                            ?  new FileInputStream(partFile)
                            :  new SequenceInputStream(uploadInputStream, new FileInputStream(partFile));
                }

                String md5 = writeToFile(uploadInputStream, upload.getDataFile());
                upload.setDataMd5(md5);
            } finally {
                Streams.closeSilently(uploadInputStream);
            }

            // The parts dir is removed only after the join succeeded; if any step throws, the
            // parts remain and committed stays null, so commit can be retried.
            FileUtils.deleteDirectory(getPartsDir(upload));

            // Setting committed stops expiry; the upload remains in the map after commit.
            upload.setCommitted(System.currentTimeMillis());
            log.debug(upload + " committed with " + maxPartIndex + " parts");
        }

        return upload;
    }

    /**
     * indicates error in transmission and deletes all files of the upload
     */
    public void abortUpload(String aUploadId) throws IOException {
        // Unlike the other entry points, abort does not protract the upload and does not throw for
        // an unknown id.
        Upload upload = uploads.get(aUploadId);

        if (upload == null) {
            log.error("can't find upload with id [" + aUploadId + "] -> ignoring abort");
            return;
        }

        if (upload.getCommitted() != null) {
            log.error(upload + " already committed -> ignoring abort");
            return;
        }

        deleteUpload(upload);
    }

    private Upload deleteUpload(Upload aUpload) throws IOException {
        File uploadDir = aUpload.getUploadDir();
        
        // Deleting under the upload's lock waits for a running part write or commit. If
        // deleteDirectory throws, the upload stays in the map.
        synchronized (aUpload) {
            FileUtils.deleteDirectory(uploadDir);
            log.debug(aUpload + " files deleted");
            uploads.remove(aUpload.getId());            
        }

        return aUpload;
    }

    private File getPartsDir(Upload aUpload) {
        return new File(aUpload.getUploadDir(), "parts");
    }

    private File getPartFile(Upload aUpload, int aPartIndex) {
        File partDir = getPartsDir(aUpload);

        if (!partDir.exists()) {
            // Creates the parts dir as a side effect, even when it is only used for the existence
            // checks in commitUpload.
            partDir.mkdirs();
        }

        return new File(partDir, Integer.toString(aPartIndex));
    }

    private File createPartFile(Upload aUpload, int aPartIndex) {
        File partFile = getPartFile(aUpload, aPartIndex);
        if (partFile.exists()) {
            partFile.delete();
        }

        return partFile;
    }

    public void setWorkDir(String aWorkDir) throws IOException {
        workDir = new File(aWorkDir);
        if (workDir.isFile()) {
            throw new IllegalArgumentException("working dir should be directory");
        }

        log.debug("working dir [" + workDir + "] is set, cleaning up");
        // Everything already under the work dir is deleted, so any uploads left from a previous
        // run are lost.
        FileUtils.deleteDirectory(workDir);
        workDir.mkdirs();
    }

    public void cleanUpExpiredUploads() {
        log.debug("clean up expired uploads started");


        int uploadsDeleted = 0;
        int uploadsChecked = 0;
        // A ConcurrentHashMap keySet is weakly consistent, so deleteUpload removing entries during
        // this loop does not throw ConcurrentModificationException.
        Set<String> uploadIds = uploads.keySet();
        for (String uploadId : uploadIds) {
            Upload upload = uploads.get(uploadId);
            // An entry can vanish between reading the key and get(), for example by a concurrent
            // abort.
            if (upload == null) {
                log.error("can't find upload with id [" + uploadId + "]");
            } else if (upload.isExpired()) {
                try {
                    deleteUpload(upload);
                    uploadsDeleted++;
                } catch (IOException e) {
                    log.error("cannot delete expired " + upload, e);
                }
            }
            
            uploadsChecked++;
        }

        log.debug(uploadsChecked + " uploads checked, " + uploadsDeleted + " expired uploads cleaned up");
    }

    private static final String writeToFile(InputStream aSourceStream, File aTargetFile) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        String md5Hex = null;
        try (OutputStream outStream = new FileOutputStream(aTargetFile)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            // Copies in 1024-byte chunks until read() returns -1, feeding every chunk to both the
            // file and the digest.
            while ((length = aSourceStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);

                md.update(buffer, 0, length);
            }

            byte[] md5Digest = md.digest();
            // MessageDigest.digest() returns the 16-byte MD5 value, which is converted to hex.
            md5Hex = (md5Digest != null) ? HashUtil.hex(md5Digest) : null;
        }

        return md5Hex;
    }

    /**
     * one directory level per leading character, the rest of the id as last path element
     * for: 12345678
     * result:
     *   1/2/3/4/5/678
     */
    private static final File createDirPath(File aRootDir, String aId) {
        File currentDir = aRootDir;

        // Ids shorter than DIR_NESTING use one level per character. Example: "1234567" gives
        // 1/2/3/4/5/67. Ids from createNewUpload have at least 7 digits, so the last element is
        // never empty.
        int maxIdx = Math.min(aId.length(), DIR_NESTING);

        for (int idx = 1; idx <= maxIdx; idx++) {
            String nextPath = String.valueOf(aId.charAt(idx - 1));
            currentDir = new File(currentDir, nextPath);
        }

        String restPath = aId.substring(maxIdx, aId.length());
        File result = new File(currentDir, restPath);
        return result;
    }
}
