package com.lh.xom.dao;

import com.lh.xom.util.XOMSUtil;

import java.util.LinkedList;

/**
 * Access-Class for transferjobs-table
 */
public class TransferJobDAO
{
  private LinkedList<Integer> queue = new LinkedList<Integer>();
  
  /**
   * Add an entry to transer-job-list (internal use)
   * @param aJob
   */
  private synchronized void add(int aJob)
  {
    queue.offer(aJob);
  }
  
  /**
   * Add an entry to transer-job-list.
   * @param in
   * @param sign true stores the value as is; false stores it negated
   */
  public void add(int in, boolean sign)
  {
    // Callers encode a second bit of meaning in the sign of the job number, so zero looks the same
    // either way.
    add((sign) ? in : -in);
  }

  /**
   * Get amount of transfer-jobs
   * @return
   */
  public synchronized int size()
  {
    return queue.size();
  }
  
  public synchronized boolean isEmpty()
  {
    return queue.isEmpty();
  }
  
  /**
   * Return a job at pos
   * @param aPos
   * @return
   */
  public synchronized int get(int aPos)
  {
    return queue.get(aPos);
  }
  
  /**
   * Get top value and remove this entry
   * @return
   */
  public synchronized Integer removeNext()
  {
    // Returns null when the queue is empty.
    return queue.poll(); 
  }
  
  /**
   * Get occurrences of an certain value
   * @param aValue
   * @return
   */
  public synchronized int getOccurrences(int aValue)
  {
    return XOMSUtil.getOccurrences(queue, aValue);
  }
  
  public synchronized void clear()
  {
    queue.clear();
  }

  /**
   * Get the index of a specific value
   * @param startPos
   * @param val
   * @return
   */
  public int indexOf(int startPos, int val)
  {
    // Size is checked again on each pass and each call locks separately, so the scan can miss or
    // shift entries if the queue changes meanwhile.
    for (int i = startPos; i < size(); i++)
    {
      if (get(i) == val)
        return i;
    }
    return -1;
  }
  
  
  
}
