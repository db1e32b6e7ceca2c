package de.welreren.spooler.http.upload;

import de.welreren.util.HashUtil;
import de.welreren.util.ManagedTempDirectoriesService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Manages multi-part uploads. Each part is written to its own file under the work dir; commit
 * concatenates parts 1..max into the target path.
 */
public class UploadService {

    private static final Logger log = Logger.getLogger("spooler.http.upload");


    private static final int BUFFER_SIZE = 1024;
    /**
     * Directory fan-out by leading id digits. Example: id "1234567" becomes workDir/1/2/3/4/5/67.
     */
    private static final int DIR_NESTING = 5;
    /**
     * Ids are drawn from [MIN_ID, Integer.MAX_VALUE), so they always have at least seven digits.
     */
    private static final int MIN_ID = 1000000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path workDir;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final FileOutputStreamFactory fileOutputStreamFactory;

    interface FileOutputStreamFactory {
        @Nonnull
        OutputStream createOutputStream(@Nonnull Path aTargetFile) throws IOException;
    }



    public UploadService() throws IOException {
        this(ManagedTempDirectoriesService.getInstance().createTempDirectory("uploads_"));
    }


    public UploadService(@Nonnull Path aWorkDir) throws IOException {
        this(aWorkDir, DEFAULT_OUTPUT_STREAM_FACTORY);
    }


    public UploadService(@Nonnull Path aWorkDir, @Nonnull FileOutputStreamFactory aFileOutputStreamFactory) throws IOException {
        this.fileOutputStreamFactory = aFileOutputStreamFactory;
        workDir = aWorkDir;
        if (!Files.exists(workDir)) {
            Files.createDirectory(workDir);
        }
        if (!Files.isDirectory(workDir)) {
            throw new IllegalArgumentException("upload dir should be directory");
        }
        // deleteOnExit removes the directory at JVM exit only if it is empty by then.
        workDir.toFile().deleteOnExit();
    }



    /**
     * Creates new upload instance. Part files are stored in a directory below the work dir,
     * the committed file is written to the given targetPath.
     *
     * @param aTargetPath target path of the committed file
     * @return upload id
     */
    @Nonnull
    public String createUpload(@Nonnull Path aTargetPath) {
        return createUpload((uploadId, path) -> aTargetPath);
    }




    /**
     * Creates new upload instance. Part files are stored in a directory below the work dir,
     * the committed file is written to the path returned by the supplied target path function.
     *
     * @param aTargetPathFn lambda to calculate the target path from upload id and upload directory
     * @return upload id
     */
    @Nonnull
    public String createUpload(@Nonnull BiFunction<String,Path,Path> aTargetPathFn) {
        String id;
        // The uniqueness check and the put happen under one lock, so concurrent createUpload calls
        // cannot get the same id.
        synchronized (uploads) {
            id = getRandomId(uploads.keySet());
            Path tempDir = createDirPath(workDir, id);
            uploads.put(id, new Upload(id, tempDir, aTargetPathFn.apply(id, tempDir)));
        }
        return id;
    }




    /**
     * Uploads a part. Part upload is thread safe and can be parallelized..
     *
     * @param aUploadId upload id
     * @param aPartIndex index to store data part
     * @param aSource source from which to get data
     * @return string with md5 hash of the uploaded part, or error message
     * @throws IOException if any problem with read/write
     * @throws UploadNotFoundException if upload with given uploadId not found
     */
    @Nonnull
    public String uploadPart(@Nonnull final String aUploadId, final int aPartIndex, @Nonnull final InputStream aSource)
        throws IOException, UploadNotFoundException {

        final Upload upload = getUpload(aUploadId);

        FutureTask<String> task;
        // Rechecked under the upload lock because commit or abort may have removed the upload
        // after getUpload returned.
        synchronized (upload) {

            checkIfUploadStillExists(aUploadId);

            task = upload.processPart(aPartIndex, aPath -> {
                try {
                    // An existing part file is removed first: the default stream factory opens
                    // with CREATE_NEW and would fail on a re-sent part.
                    Files.deleteIfExists(aPath);
                } catch (IOException e) {
                    throw new IllegalStateException(String.format("can't clean up part file %s", aPath), e);
                }
                try {
                    return writeToFile(aSource, aPath);
                } catch (IOException e) {
                    // IO errors are returned as the message text in place of an md5, so the caller
                    // gets a string either way.
                    return e.getMessage();
                }
            });
        }
        try {
            // Blocks until this task has run, including any earlier tasks queued for the same
            // index.
            String partMd5 = task.get();
            log.debug(String.format("part [%d] uploaded, md5: %s", aPartIndex, partMd5));
            return partMd5;
        } catch (InterruptedException | ExecutionException e) {
            log.warn(String.format("processing part %d has failed", aPartIndex), e);
            return e.getMessage();
        }
    }




    /**
     * Commits given upload by composing parts and storing result into targetPath location.
     *
     * @param aUploadId upload id
     * @return resulting file md5
     * @throws PartNotFoundException if at least one upload part is missed
     * @throws IOException if any problem with read/write
     * @throws UploadNotFoundException if upload with given uploadId not found
     */
    @Nonnull
    public String commitUpload(@Nonnull String aUploadId) throws PartNotFoundException, IOException, UploadNotFoundException {
        Upload upload = getUpload(aUploadId);
        synchronized (upload) {
            checkIfUploadStillExists(aUploadId);
            // Waits so that no part is still being written while parts are read below.
            upload.awaitPartsCompletion();

            String md5;
            Set<Integer> partIndexes = upload.getPartIndexes();
            if (partIndexes.isEmpty()) {
                throw new PartNotFoundException("no parts found, can not commit upload");
            }
            if (!Files.exists(upload.getUploadDir())) {
                throw new IllegalStateException(String.format("upload dir for %s does not exist", upload));
            }

            // Parts must be contiguous from 1. Example: indexes {1,2,4} fail on the missing part
            // 3, while index 0 or negative indexes are never read.
            int maxPartIndex = Collections.max(partIndexes);
            try (InputStream inputStream = getSequenceInputStream(upload, maxPartIndex)) {
                Path targetPath = upload.getTargetPath();
                Files.createDirectories(targetPath.getParent());
                md5 = writeToFile(inputStream, targetPath);
                // Part files are deleted only after the target was written. The upload dir itself
                // is left in place.
                FileUtils.deleteDirectory(upload.getPartsDir().toFile());
                log.debug(String.format("%s committed with %d parts", upload, maxPartIndex));
            }
            // Reached only on success; any exception above leaves the upload registered.
            uploads.remove(aUploadId);
            return md5;
        }
    }




    /**
     * Creates input stream representing the whole uploaded file from parts, and checks if all parts are available.
     * Returned stream composes streams of parts to obtain uninterrupted access to whole file.
     *
     * @param aUpload upload instance
     * @param aMaxPartIndex index of last upload part
     * @return an explicit, non repeatable stream
     * @throws PartNotFoundException if at least one expected part was not found
     * @throws IOException if problems reading any of the part file
     */
    @Nonnull
    private InputStream getSequenceInputStream(@Nonnull Upload aUpload, int aMaxPartIndex)
        throws PartNotFoundException, IOException {

        InputStream uploadInputStream = null;
        for (int index = 1; index <= aMaxPartIndex; index++) {
            Path partFile = aUpload.getPartFile(index);
            if (!Files.exists(partFile)) {
                throw new PartNotFoundException(String.format("%s part [%d] not found, can't commit", aUpload, index));
            }
            // Streams are chained in index order, nesting as ((p1, p2), p3).
            uploadInputStream = (uploadInputStream == null) ?
                Files.newInputStream(partFile) : new SequenceInputStream(uploadInputStream, Files.newInputStream(partFile));
        }
        // Null only if aMaxPartIndex is below 1.
        return Objects.requireNonNull(uploadInputStream);
    }




    /**
     * Aborts given upload. After all incoming requests on given upload are processed,
     * all parts are deleted and uploadId is reset thus not available anymore.
     * If abortUpload() is called before all uploadPart() calls are done, then abortUpload
     * must wait until all are completed in order to be able to delete all parts properly.
     *
     * @param aUploadId upload id to abort
     * @return the id of the aborted upload
     * @throws IOException if any problem with read/write
     * @throws UploadNotFoundException if upload with given uploadId not found
     */
    @Nonnull
    public String abortUpload(@Nonnull String aUploadId) throws IOException, UploadNotFoundException {
        final Upload upload = getUpload(aUploadId);
        synchronized (upload) {
            checkIfUploadStillExists(aUploadId);
            upload.awaitPartsCompletion();

            // The parts dir lies inside the upload dir, so the second delete also covers it.
            FileUtils.deleteDirectory(upload.getPartsDir().toFile());
            FileUtils.deleteDirectory(upload.getUploadDir().toFile());
            uploads.remove(aUploadId);
        }
        return aUploadId;
    }




    /**
     * Cleans expired uploads
     *
     * @param aExpirationTimeSeconds timeout in seconds
     */
    public void cleanUpExpiredUploadParts(int aExpirationTimeSeconds) {
        AtomicInteger uploadsChecked = new AtomicInteger(0);
        Map<String,Upload> uploadsToDelete = new ConcurrentHashMap<>();
        // Multiplying by a long avoids int overflow for large second values.
        final long expirationTimeMillis = aExpirationTimeSeconds * 1000L;

        // Expired uploads leave the map first, so new requests get 404. Their directories are
        // deleted afterwards, without taking the upload lock.
        uploads.values().removeIf(candidate -> {
            uploadsChecked.incrementAndGet();
            if (candidate.isExpired(expirationTimeMillis)) {
                uploadsToDelete.put(candidate.getId(), candidate);
                return true;
            }
            return false;
        });

        int uploadsDeleted = 0;
        for(Upload upload : uploadsToDelete.values()) {
            try {
                // A failed deletion is only logged and not retried, since the upload is already
                // gone from the map.
                FileUtils.deleteDirectory(upload.getUploadDir().toFile());
                uploadsDeleted++;
            } catch (IOException e) {
                log.error(String.format("cannot delete expired %s", upload), e);
            }
        }
        int checked = uploadsChecked.get();
        if (uploadsDeleted > 0) {
            log.info(String.format("%d uploads deleted, %d checked", uploadsDeleted, checked));
        } else {
            log.debug(String.format("%d uploads checked, no uploads deleted", checked));
        }
    }




    /**
     * Returns Upload instance for the upload with given uploadId.
     * Method is thread safe.
     *
     * @param aUploadId upload id to find
     * @return upload instance
     * @throws UploadNotFoundException when upload with given uploadId not found. This could be the case when upload was already committed or aborted
     */
    @Nonnull
    synchronized Upload getUpload(@Nonnull String aUploadId) throws UploadNotFoundException {
        Upload upload = uploads.get(aUploadId);
        if (upload == null) {
            throw UploadNotFoundException.fromUploadId(aUploadId);
        }
        upload.protract();
        return upload;
    }




    /**
     * Unlike getUpload, this only checks presence and does not refresh the timestamp.
     */
    void checkIfUploadStillExists(@Nonnull String aUploadId) throws UploadNotFoundException {
        if (!uploads.containsKey(aUploadId)) {
            throw UploadNotFoundException.fromUploadId(aUploadId);
        }
    }




    @Nonnull
    public String writeToFile(@Nonnull InputStream aSourceStream, @Nonnull Path aTargetFile) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String md5Hex = null;
        Files.createDirectories(aTargetFile.getParent());

        try (OutputStream outStream = fileOutputStreamFactory.createOutputStream(aTargetFile)) {
            byte[] buf = new byte[BUFFER_SIZE];
            int el;
            // Stops when read returns 0 or -1. The digest covers exactly the bytes written.
            while ((el = aSourceStream.read(buf)) > 0) {
                outStream.write(buf, 0, el);
                md.update(buf, 0, el);
            }

            byte[] digest = md.digest();
            if (digest != null) {
                md5Hex = HashUtil.hex(digest);
            }
        }
        return Objects.requireNonNull(md5Hex);
    }




    @Nonnull
    private static String getRandomId(@Nonnull Set<String> keys) {
        String id;
        do {
            // nextInt's bound is exclusive, so values run from MIN_ID up to Integer.MAX_VALUE - 1.
            id = Integer.toString(RANDOM.nextInt(Integer.MAX_VALUE - MIN_ID) + MIN_ID);
        } while (keys.contains(id));
        return id;
    }

    @Nonnull
    private static Path createDirPath(@Nonnull Path aRootPath, @Nonnull String aId) {
        Path result = aRootPath;
        // Ids shorter than DIR_NESTING would use every character as a level and resolve an empty
        // last segment. MIN_ID keeps ids at seven digits or more.
        int len = Math.min(aId.length(), DIR_NESTING);
        for (int index = 1; index <= len; index++) {
            String nextPath = String.valueOf(aId.charAt(index-1));
            result = result.resolve(nextPath);
        }
        result = result.resolve(aId.substring(len));
        try {
            Files.createDirectories(result);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("can't create dir path %s", result), e);
        }
        return result;
    }

    static FileOutputStreamFactory DEFAULT_OUTPUT_STREAM_FACTORY = new FileOutputStreamFactory() {
        @Nonnull
        @Override
        public OutputStream createOutputStream(@Nonnull Path aTargetFile) throws IOException {
            // CREATE_NEW fails if the file exists, so a commit target must not exist yet.
            return Files.newOutputStream(aTargetFile, StandardOpenOption.CREATE_NEW);
        }
    };
}
