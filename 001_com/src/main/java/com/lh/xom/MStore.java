package com.lh.xom;

import java.io.Serializable;

/**
 Snapshot of the LFN/mcount pairs of the callback jobs in the job pool.
 */
public class MStore implements Serializable
{
   private static final long serialVersionUID = 1L;
   private int size;
   private int[] mcount;
   private int i;
   private int pos;

   public MStore()
   {
      size = XOMSCom.getJobDAO().getJPoolSize();
      // Holds up to one LFN/mcount pair per pool slot, stored flat as [lfn0, m0, lfn1, m1, ...]; a
      // pool of 4 gives 8 ints.
      mcount = new int[size * 2];
      i = 0;
      pos = 0;

      while (i < size)
      {
         if (XOMSCom.getJobDAO().getJob(i).isCallback())
         {
            // Only callback jobs are stored, so the tail past pos stays zero-filled.
            mcount[pos++] = XOMSCom.getJobDAO().getJob(i).getLfn();
            mcount[pos++] = XOMSCom.getJobDAO().getJob(i).getMcount();
         }
         i++;
      }
   }

   /**
    Returns the mcount value base on a specific LFN.
    If the LFN was not found, it returns the passed value.

    @param lfn LFN to look for
    @param x return value for LFN not found
    @return the mcount value for the LFN or the referenced value in x
    */
   public int getM(int lfn, int x)
   {
      // Scans the whole array, including unused zero slots, so a lookup for LFN 0 can hit an empty
      // pair and return 0.
      int end = size * 2;
      // Reuses the field i as the loop index, so concurrent lookups on one instance interfere.
      for (i = 0; i < end; i += 2)
         if (mcount[i] == lfn) return (mcount[i + 1]);
      return (x);
   }
}
