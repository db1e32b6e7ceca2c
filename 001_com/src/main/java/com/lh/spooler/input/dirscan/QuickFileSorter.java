/*
 * Sorts a file array in place by ascending last-modified time, oldest first, with a recursive
 * quicksort whose pivot is the timestamp of the middle element.
 */
package com.lh.spooler.input.dirscan;

import java.io.File;

/**
 * sortiert files nach lastModified
 */
class QuickFileSorter {
    public static void sort(File[] files) {
        // Empty and one-element arrays are left alone; lastModified is read again at each
        // comparison.
        if (files.length > 1) {
            quicksort(0, files.length - 1, files);
        }
    }

    private static void quicksort(int lo, int hi, File[] files) {
        int i = lo;
        int j = hi;
        long x = files[(lo + hi) / 2].lastModified();

        // Hoare-style partition: afterwards nothing from lo to j is newer than x and nothing from
        // i to hi is older, and each half is then sorted separately.
        while (i <= j) {
            for (; files[i].lastModified() < x; i++);

            for (; files[j].lastModified() > x; j--);

            if (i <= j) {
                exchange(i, j, files);
                i++;
                j--;
            }
        }

        if (lo < j) {
            quicksort(lo, j, files);
        }

        if (i < hi) {
            quicksort(i, hi, files);
        }
    }

    private static void exchange(int i, int j, File[] files) {
        File temp = files[i];
        files[i] = files[j];
        files[j] = temp;
    }
}
