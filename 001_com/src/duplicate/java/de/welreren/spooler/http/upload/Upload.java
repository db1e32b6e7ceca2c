/*
 * Holds the state of one multi-part upload: its id, parameters, directory, target data file, set
 * of received part indexes, expiry deadline, commit time and MD5 of the joined data. Mutable state
 * is read and written through synchronized methods, so UploadService can lock the same instance
 * around longer sequences. protract pushes the deadline forward, and isExpired can only be true
 * while the upload is uncommitted.
 */
package de.welreren.spooler.http.upload;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class Upload {

    /** idle time to live, in seconds */
    private static final int DEFAULT_TTL = 2*60*60; // 2h

    private final String id;

    private final Map<String, Object> params;
    private final File uploadDir;

    /**
     * A set, so an index sent twice is recorded once.
     */
    private final Set<Integer> partIndexes;

    private final File dataFile;

    /**
     * Deadline in epoch milliseconds; it is 0 until the constructor's protract call sets it.
     */
    private long expires;

    /**
     * Null while uncommitted; a non-null value keeps the upload from ever expiring.
     */
    private Long committed;

    private String dataMd5;

    public Upload(String aUploadID, File aUploadDir, Map<String, Object> aParams) throws IllegalArgumentException {
        id = aUploadID;
        params = aParams;

        uploadDir = aUploadDir;

        if (!uploadDir.exists()) {
            throw new IllegalArgumentException("upload dir does not exist");
        }

        if (uploadDir.isFile()) {
            throw new IllegalArgumentException("upload dir should be directory");
        }

        // In test mode the data file lives in the upload dir, named by the "file" param or
        // "upload.data". Otherwise the caller must supply a File under "targetFile". A value of
        // the wrong type fails the cast with ClassCastException.
        boolean isTestMode = (Boolean) aParams.getOrDefault("isTestMode", false);
        if (isTestMode) {
            String dataFileName = (String) aParams.getOrDefault("file", "upload.data");
            dataFile = new File(uploadDir, dataFileName);
        } else {
            dataFile = (File) aParams.get("targetFile");

            if (dataFile == null) {
                throw new IllegalArgumentException("'targetFile' property cannot be null");
            }
        }

        // Because expires is still 0, Math.max yields now + 7,200,000 ms.
        protract();

        partIndexes = new HashSet<>();
    }

    public String getId() {
        return id;
    }

    public synchronized File getUploadDir() {
        return uploadDir;
    }

    public File getDataFile() {
        return dataFile;
    }

    public synchronized Long getCommitted() {
        return committed;
    }

    /**
     * @param aCommitted commit time in milliseconds or null
     */
    public synchronized void setCommitted(@Nullable Long aCommitted) {
        this.committed = aCommitted;
    }

    public synchronized String getDataMd5() {
        return dataMd5;
    }

    public synchronized void setDataMd5(String aDataMd5) {
        this.dataMd5 = aDataMd5;
    }

    public synchronized boolean isExpired() {
        // Example: uncommitted with expires = 1000 and now = 1000 gives true (<= is inclusive);
        // any non-null committed gives false.
        return (committed == null) && (expires <= System.currentTimeMillis());
    }

    public synchronized Upload protract() {
        // Math.max means a call never shortens the deadline, only extends it to two hours from
        // now.
        expires = Math.max(expires, System.currentTimeMillis() + DEFAULT_TTL * 1000L);

        return this;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public synchronized void addPartIndex(int aPartIndex) {
        partIndexes.add(aPartIndex);
    }

    /**
     * @return indexes of the uploaded parts
     */
    public synchronized Set<Integer> getPartIndexes() {
    	// Returns the live set, not a copy, so callers reading it outside the upload's lock may
    	// see later additions.
    	return partIndexes;
    }

    @Override
    public String toString() {
        return "upload[" + id + "]";
    }
}
