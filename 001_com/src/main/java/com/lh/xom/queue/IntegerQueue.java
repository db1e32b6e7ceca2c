package com.lh.xom.queue;

import java.util.Arrays;

/** A growing list of int values, used for lfn lists and the tables that keep jobs from being taken twice. */
public class IntegerQueue {
    private int[] values = new int[16];
    private int size;

    public IntegerQueue() {
    }

    /** a list of aSize values, each aFill */
    public IntegerQueue(int aSize, int aFill) {
        initialize(aSize, aFill);
    }

    /** makes the list aSize values long, each aFill */
    public synchronized void initialize(int aSize, int aFill) {
        // At least one slot, so the doubling in add never stays at 0.
        values = new int[Math.max(aSize, 1)];
        Arrays.fill(values, aFill);
        size = aSize;
    }

    public synchronized void add(int aValue) {
        if (size == values.length) {
            // Doubling, 16, 32, 64 and so on, keeps repeated adds from copying every time.
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = aValue;
    }

    public synchronized int get(int aIndex) {
        checkIndex(aIndex);
        return values[aIndex];
    }

    public synchronized void set(int aIndex, int aValue) {
        checkIndex(aIndex);
        values[aIndex] = aValue;
    }

    public synchronized int size() {
        return size;
    }

    /** the first index at or after aFrom that holds aValue, else -1 */
    public synchronized int indexOf(int aFrom, int aValue) {
        // A negative aFrom starts at 0.
        for (int i = Math.max(aFrom, 0); i < size; i++) {
            if (values[i] == aValue) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Needs no lock itself; indexOf takes it.
     */
    public boolean contains(int aValue) {
        return indexOf(0, aValue) >= 0;
    }

    /** how often aValue is in the list */
    public synchronized int getOccurrences(int aValue) {
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (values[i] == aValue) {
                count++;
            }
        }
        return count;
    }

    private void checkIndex(int aIndex) {
        if (aIndex < 0 || aIndex >= size) {
            throw new IndexOutOfBoundsException("index " + aIndex + ", size " + size);
        }
    }
}
