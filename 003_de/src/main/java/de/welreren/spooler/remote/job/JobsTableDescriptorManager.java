/*
 * Keeps the jobs table column layout, stored in a UserDataProvider as string arrays, and tells a
 * Callback when that layout changes. A change is found by comparing an MD5-based fingerprint of
 * all columns with the last recorded one. updateColumnsHash records a baseline without notifying.
 * checkIfUpdated, which also runs after setColumnDescriptors writes new columns, fires the
 * callback only when the fingerprint differs from the baseline.
 */
package de.welreren.spooler.remote.job;

import de.welreren.spooler.remote.UserDataProvider;
import de.welreren.util.HashUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class JobsTableDescriptorManager {

    private final UserDataProvider userDataProvider;
    /**
     * Null until updateColumnsHash or checkIfUpdated runs, so a first checkIfUpdated without a
     * baseline always notifies.
     */
    private String columnsHash;
    private Callback callback;

    public JobsTableDescriptorManager(UserDataProvider aUserDataProvider, Callback aCallback) {
        userDataProvider = aUserDataProvider;
        callback = aCallback;
    }

    /**
     * Builds new descriptor objects on each call from the provider's current columns, in stored
     * order.
     */
    public List<JobsTableColumnDescriptor> getColumnDescriptors() {
        List<JobsTableColumnDescriptor> columnDescriptors = new ArrayList<>();
        for (String[] column : userDataProvider.getTableDescriptorColumns()) {
            JobsTableColumnDescriptor columnDescriptor = JobsTableColumnDescriptor.createWithStringsArray(column);
            columnDescriptors.add(columnDescriptor);
        }
        return columnDescriptors;
    }

    public void setColumnDescriptors(List<JobsTableColumnDescriptor> aColumnDescriptors) {
        Vector<String[]> columns = new Vector<>();
        for (JobsTableColumnDescriptor columnDescriptor : aColumnDescriptors) {
            columns.add(columnDescriptor.toStringsArray());
        }
        userDataProvider.setTableDescriptorColumns(columns);
        checkIfUpdated();
    }

    /**
     * Each column's hash is prefixed with its position, so the first column becomes "0" followed
     * by its hash. The hash of that list of strings is the fingerprint.
     */
    private String calculateColumnsHash() {
        Vector<String[]> tableColumns = userDataProvider.getTableDescriptorColumns();
        List<String> columnHashes = new ArrayList<>();
        int idx = 0;
        for (String[] column : tableColumns) {
            columnHashes.add(idx++ + calculateHash(column));
        }
        return calculateHash(columnHashes);
    }

    public void updateColumnsHash() {
        this.columnsHash = calculateColumnsHash();
    }

    public void checkIfUpdated() {
        String newHash = calculateColumnsHash();
        if (newHash.equals(columnsHash)) {
            return;
        }

        this.columnsHash = newHash;
        callback.onDescriptorsChanged(getColumnDescriptors());
    }

    private String calculateHash(List<String> aStrings) {
        return calculateHash(aStrings.toArray(new String[aStrings.size()]));
    }

    /**
     * Null entries are skipped and the remaining strings are fed one after another with the
     * platform default charset. Any failure is rethrown as RuntimeException.
     */
    private String calculateHash(String[] aStrings) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");

            for (String str : aStrings) {
                if (str != null) {
                    md.update(str.getBytes());
                }
            }
            return HashUtil.hex(md.digest());
        } catch (Throwable t) {
            throw new RuntimeException("can't generate hash for strings[" + aStrings + "]", t);
        }
    }

    /**
     * An observer interface, which will be notified when changes to the {@link JobsTableColumnDescriptor} properties
     * happen.
     */
    public interface Callback {

        /**
         * Notifies, when any of the {@link JobsTableColumnDescriptor} property changes.
         *
         * @param aDescriptors the new descriptors collection
         */
        void onDescriptorsChanged(List<JobsTableColumnDescriptor> aDescriptors);

    }

}
