/*
 * Holds input jobs in a FIFO LinkedList guarded by the instance lock. add appends, addFirst puts a
 * job at the head, and removeNext takes the head, returning a new XOMSJob instead of null when the
 * queue is empty.
 */
package com.lh.xom.dao;

import com.lh.xom.XOMSJob;

import java.util.LinkedList;

public class InputJobDAO {

  private LinkedList<XOMSJob> queue = new LinkedList<>();

  public synchronized int size() {
    return queue.size();
  }

  public synchronized boolean isEmpty() {
    return queue.isEmpty();
  }

  public synchronized XOMSJob get(int idx) {
    return queue.get(idx);
  }

  public synchronized XOMSJob getByLFN(int aLFN) {
    for (XOMSJob next : queue) {
      if (next.getLfn() == aLFN) {
        return next;
      }
    }
    return null;
  }

  public synchronized int getIndexByLFN(int aLFN) {
    // size() is called while the lock is already held; Java monitors are reentrant, so this does
    // not block.
    for (int i = 0; i < size(); i++) {
      XOMSJob next = queue.get(i);
      if (next.getLfn() == aLFN) {
        return i;
      }
    }
    return -1;
  }

  public synchronized void add(XOMSJob in) {
    queue.offer(in);
  }

  public synchronized void addFirst(XOMSJob in) {
    queue.offerFirst(in);
  }

  public synchronized XOMSJob removeNext() {
    return queue.peek() != null ? queue.poll() : new XOMSJob();
  }

  public synchronized void reset() {
    queue.clear();
  }

}
