package de.welreren.spooler.http.upload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Represents single upload session, some kind of virtual file upload
 *
 */
public class Upload {

    @Nonnull
    private final String id;

    @Nonnull
    private final Path uploadDir;

    /**
     * One single-thread executor per part index. Its key set doubles as the record of which part
     * indexes were received.
     */
    @Nonnull
    private final ConcurrentHashMap<Integer, ExecutorService> partExecutors;

    @Nonnull
    private final Path targetPath;

    private long updated;


    /**
     * The upload dir must already exist; it is not created here.
     */
    Upload(@Nonnull String aUploadID, @Nonnull Path aUploadDir, @Nonnull Path aTargetPath) throws IllegalArgumentException {
        id = aUploadID;
        targetPath = aTargetPath;
        uploadDir = aUploadDir;
        if (!Files.exists(aUploadDir)) {
            throw new IllegalArgumentException("upload dir does not exist");
        }
        if (!Files.isDirectory(aUploadDir)) {
            throw new IllegalArgumentException("upload dir should be directory");
        }
        // Starts the expiration clock at creation time.
        protract();
        partExecutors = new ConcurrentHashMap<>();
    }




    @Nonnull
    public String getId() {
        return id;
    }




    /**
     * Returns path to directory for upload part file
     *
     * @return non-null part directory
     */
    @Nonnull
    Path getPartsDir() {
        return getUploadDir().resolve("parts");
    }




    /**
     * Returns part file for part with the given number.
     *
     * @param aPartIndex part no, starting from 1
     * @return path to the part file
     */
    @Nonnull
    synchronized Path getPartFile(int aPartIndex) {
        return getPartsDir().resolve(Integer.toString(aPartIndex));
    }




     /**
     * Asynchronous uploading of a part happens per part number. Parts with different numbers can be uploaded in parallel,
     * but parts with the same part number only sequentially.
     *
     * @param aPartIndex index to store data part
     * @param aProcessor processor to do the job
     * @return status of processing the part, or error message
     */
    synchronized FutureTask<String> processPart(int aPartIndex, @Nonnull Function<Path,String> aProcessor) {
        Path partFile = getPartFile(aPartIndex);
        // Wrapped in a FutureTask so the caller can block on the result. The processor runs on the
        // part's executor thread, not the caller's.
        FutureTask<String> task = new FutureTask<>(() -> aProcessor.apply(partFile));

        // The same index always maps to the same executor, so repeated uploads of one part run in
        // submission order. Executors are created lazily.
        partExecutors.computeIfAbsent(aPartIndex, idx -> Executors.newSingleThreadExecutor()).execute(task);
        return task;
    }




     /**
     * Waits for all parts of the upload to be uploaded
     */
    void awaitPartsCompletion() {
        // After shutdown these executors reject new tasks, so this is meant for the end of the
        // upload's life. Each executor is waited on for up to 10 minutes, and the timeout result
        // is ignored.
        partExecutors.forEach((key,executor) -> {
            try {
                executor.shutdown();
                executor.awaitTermination(10, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
    }




    @Nonnull
    public Path getUploadDir() {
        return uploadDir;
    }




    @Nonnull
    public Path getTargetPath() {
        return targetPath;
    }




    /**
     * Returns index (human numbered 1,2,3 ...) of parts already uploaded
     *
     * @return set of indexes of parts already received
     */
    @Nonnull
    public synchronized Set<Integer> getPartIndexes() {
        // Returns the live key view, not a copy. An index is listed as soon as its task is
        // submitted, even if that task is still running or failed.
        return partExecutors.keySet();
    }




    /**
     * Returns true if Upload is no more actively used and needs cleaning
     *
     * @param aExpirationTimeMs expiration time (ms) of update protraction
     */
    public synchronized boolean isExpired(long aExpirationTimeMs) {
        // Example: updated = 1000, expiration = 500 gives expired from time 1500 inclusive.
        return updated + aExpirationTimeMs <= System.currentTimeMillis();
    }




    /**
     * Updates upload's timestamp's
     * with current time to prevent
     * cleaning process to mark this
     * upload as expired
     */
    public synchronized void protract() {
        updated = System.currentTimeMillis();
    }




    @Override
    public String toString() {
        return "upload[" + id +"]";
    }

}
