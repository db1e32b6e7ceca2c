package com.lh.xom.dao;

import com.lh.xom.RMG;
import com.lh.xom.RMGRestart;
import com.lh.xom.RMGWatch;
import com.lh.xom.XOMSServer;
import com.lh.xom.XOMSX;

import java.util.ArrayList;
import java.util.List;

/**
 * Access-Class for RMG-Ressources
 */
public class RMGDAO
{
  /** groupNames = listenname */
  private String[] groupNames;
  /** groupTimes = start-time */
  private String[] groupTimes;
  /** groupCounters = number of transfered messages for current job */
  private int[] groupCounters;
  /** groupEvents = event counter per active number */
  private short[] groupEvents;
  /** int-field groupIconns[ACTIVE_NUMBER] = ChannelNumber */
  private short[] groupIconns;
  /** bool-field groupActivs[ACTIVE_NUMBER] */
  private boolean[] groupActivs;
  /** bool-field groupInUses[ACTIVE_NUMBER]: active_number is in use */
  private boolean[] groupInUses;
  /** bool-field groupReconfs[ACTIVE_NUMBER]: active_number is in progress of reconfigure */
  private boolean[] groupReconfs;
  /** bool-field groupBusys[ACTIVE_NUMBER]: ActiveNumber in Use Now */
  private boolean[] groupBusys;
  /** bool-field groupWaits[ACTIVE_NUMBER]: wait flag of the group */
  private boolean[] groupWaits;
  /** byte-field groupLevels[ACTIVE_NUMBER]: reportlevel used for lomo-list entries */
  private byte[] groupLevels;
  private short rmgSize = 32;
  
  private List<RMG> rmgs = new ArrayList<RMG>();
  
  /**
   * Get all RMGs
   * @return
   */
  public synchronized List<RMG> getAll()
  {
    return rmgs;
  }
  
  /**
   * Get amount of RMGs
   * @return
   */
  public synchronized int size()
  {
    // The cast to short truncates counts above 32767.
    return (short)rmgs.size();
  }
  
  /**
   * Get specific RMG
   * @return
   */
  public synchronized RMG get(int aIndex)
  {
    return rmgs.get(aIndex);
  }
  
  /**
   * Add an RMG
   * @param aRMG
   */
  public synchronized void add(RMG aRMG)
  {
    rmgs.add(aRMG);
  }
  
  /**
   * Remove a specific RMG
   * @param aIndex
   */
  public synchronized void remove(int aIndex)
  {
    rmgs.remove(aIndex);
  }
  
  /**
   * Remove all RMGs
   */
  public synchronized void clear()
  {
    rmgs.clear();
  }
  
  /**
   * Get an rmg by its system name
   * @param aSysname
   * @return RMG or an enmpty RMG-Object if RMG not in list
   */
  public RMG getBySysname(String aSysname)
  {
    // Only started RMGs match; the returned placeholder is never null, so callers must check
    // isStarted rather than test for null.
    for (RMG next : getAll())
    {
      // getAll returns the live list, and this loop runs without holding the lock, so concurrent
      // add or remove can disturb the iteration.
      if (next.getSysname().equals(aSysname) && next.isStarted())
        return next;
    }
    return new RMG();
  }
  
  /**
   * Abort the first rmg with the given active number
   * @param aActiveNumber
   */
  public void abortByActiveNumber(short aActiveNumber)
  {
    for (RMG next : getAll())
    {
      if (next.getActiveNumber() == aActiveNumber)
      {
        next.abort();
        return;
      }
    }
  }
  
  /**
   * Check by channel if an rmg is already in use
   * @param aIconNumber
   * @return Returns true if an rmg uses this channel
   */
  public boolean isUsed(short aIconNumber)
  {
    for (RMG next : getAll())
    {
      // A negative active number is skipped before it is used as an array index.
      if (next.getChannel() == aIconNumber && 
          next.getActiveNumber() >= 0 && getGroupActiv(next.getActiveNumber()))
        return true;
    }
    return false;
  }
  
  
  public synchronized int isBusy(short iconNumber)
  {
    // Returns the first busy slot on this channel, or -1 if none.
    for (int z = 0; z < rmgSize; z++)
    {
      if (groupBusys[z] && groupIconns[z] == iconNumber)
        return z;
    }
    return -1;
  }

  public synchronized boolean isRmgChannel(short iconNumber, short rmgnum)
  {
    for (short k = 0; k < rmgSize; k++)
    {
      // The slot given as rmgnum is left out, so an RMG does not count its own channel.
      if (k != rmgnum && groupActivs[k] && groupIconns[k] == iconNumber)
      {
        return true;
      }
    }
    
    for (RMG next : getAll())
    {
      // As in isUsed, a negative active number is skipped before it is used as an index.
      if (next.getActiveNumber() >= 0 && groupReconfs[next.getActiveNumber()] && next.getChannel() == iconNumber)
        return true;
    }
    
    return false;
  }

  public synchronized boolean isUsedChannel(short channel)
  {
    for (short k = 0; k < rmgSize; k++)
    {
      if (groupInUses[k] && groupActivs[k] && groupIconns[k] == channel)
        return true;
    }
    return false;
  }
  
  public synchronized void ini()
  {
    if (rmgSize < 32)
      rmgSize = 32;
    
    // Grows the slot count in steps of 16 until it exceeds lastLomsAmount by at least 16, e.g. 40
    // lasts gives 32 -> 48 -> 64.
    while (rmgSize < (XOMSServer.lastLomsAmount + 16))
    {
      rmgSize += 16;
    }
    
    groupNames = new String[rmgSize];
    groupTimes = new String[rmgSize];
    groupCounters = new int[rmgSize];
    groupEvents = new short[rmgSize];
    groupIconns = new short[rmgSize];
    groupActivs = new boolean[rmgSize];
    groupInUses = new boolean[rmgSize];
    groupReconfs = new boolean[rmgSize];
    groupBusys = new boolean[rmgSize];
    groupWaits = new boolean[rmgSize];
    groupLevels = new byte[rmgSize];
    
    // Every slot starts inactive, unused and not reconfiguring, with channel -1 and report level
    // 9; busy and wait flags keep the array default false.
    for (short k = 0; k < rmgSize; k++)
    {
      groupActivs[k] = false;
      groupInUses[k] = false;
      groupReconfs[k] = false;
      groupCounters[k] = 0;
      groupEvents[k] = 0;
      groupIconns[k] = -1;
      groupNames[k] = "#empty#";
      groupTimes[k] = "";
      groupLevels[k] = 9;
    }
    
    // Slot arrays are rebuilt, so any RMG still holding an active number would point at a reset
    // slot; the list is emptied to match.
    clear(); // Delete Rmgs
  }
  
  /**
   * Remove rmgs that are neither checked nor started and uncheck the rmg with the given system name
   * @param sysnam
   */
  public void register(String sysnam)
  {
    // Walks backwards so removing an entry does not shift the indices still to be visited.
    for (int i = size(); i > 0; i--)
    {
      RMG rm = get(i - 1);
      if (!rm.isChecked() && !rm.isStarted())
      {
        remove(i - 1);
      }
      else
      {
        if (sysnam.equals(rm.getSysname()))
        {
          rm.setChecked(false);
        }
      }
    }
  }
  
  public synchronized void register()
  {
    // Stop unchecked started rmgs, start checked ones that are not started yet
    for (RMG next : getAll())
    {
      if (!next.isChecked() && next.isStarted())
      {
        // Stopping frees the channel and marks the slot inactive, but groupInUses stays set, so
        // register(String, String) will not reuse this slot.
        groupActivs[next.getActiveNumber()] = false;
        groupNames[next.getActiveNumber()] = "";
        groupIconns[next.getActiveNumber()] = -1;
        next.disableStarted();
      }
      
      if (next.isChecked() && !next.isStarted())
      {
        // Registration happens before the watch starts so the thread sees a valid active number;
        // on failure a restart is requested instead.
        next.setActiveNumber(register(next.getRmgName(), next.getRmglevel()));
        if (next.getActiveNumber() >= 0 && next.getChannel() >= 0)
        {
          RMGWatch rca = new RMGWatch(next);
          rca.setName("rmgwatch_" + next.getChannel());
          rca.start();
          next.enableStarted();
        }
        else
        {
          new RMGRestart(next).exec();
        }
      }
    }
  }

  /**
   * Register a rmg group in the first free slot
   * @param rmgGroupName
   * @param rmglevel
   * @return ActiveNumber (or -1 on failure)
   */
  public synchronized short register(String rmgGroupName, String rmglevel)
  {
    // A slot is free only when neither in use nor reconfiguring; the first free slot wins and its
    // index becomes the active number.
    for (short k = 0; k < rmgSize; k++)
    {
      if (!groupInUses[k] && !groupReconfs[k])
      {
        groupNames[k] = rmgGroupName;
        groupCounters[k] = 0;
        groupActivs[k] = true;
        groupInUses[k] = true;
        
        try
        {
          // The report level is the single digit at position 1 of rmglevel, e.g. "L3" gives 3; a
          // short string or a non-digit falls back to 9.
          groupLevels[k] = Byte.parseByte(rmglevel.substring(1, 2));
        }
        catch (Exception e)
        {
          groupLevels[k] = 9;
          XOMSX.doLog("Rmg: *Warning* "
            + "RegisterRmgGroup " + rmgGroupName + " *Failed*"+
            "\r\nReportLevel " + rmglevel + " is invalid. Use defaultValue 9.");
        }
        
        return k;
      }
    }
    
    XOMSX.doLog("Rmg: " + "RegisterRmgGroup " + rmgGroupName + " *Failed*"+
    "\r\nNo Ressources available. LomsPoolSize exceeded!");
    // Callers treat a negative active number as failed registration.
    return -1;
  }
  
  public synchronized String getInfo(short active_number)
  {
    return groupNames[active_number] + " on Channel " + groupIconns[active_number];
  }
  
  public synchronized short getLomsIndex(String lomsName)
  {
    for (short k = 0; k < rmgSize; k++)
    {
      if (lomsName.equals(groupNames[k]))
        return k;
    }
    return (short)-1;
  }
  
  // GETTER / SETTER
  
  public synchronized short getRmgSize()
  {
    return rmgSize;
  }
  
  public synchronized void setRmgSize(short aRmgSize)
  {
    // Takes effect only at the next ini(); arrays keep their old length until then, so a larger
    // value here makes the loops index past them.
    rmgSize = aRmgSize;
  }
  
  /**
   * Reset group name
   * @param aIndex
   */
  public synchronized void resetGroupName(int aIndex)
  {
    groupNames[aIndex] = "";
  }
  
  /**
   * Set the groups time
   * @param aIndex
   * @param aValue
   */
  public synchronized void setGroupTime(int aIndex, String aValue)
  {
    groupTimes[aIndex] = aValue;
  }
  
  /**
   * Reset group counter
   * @param aIndex
   */
  public synchronized void resetGroupCounter(int aIndex)
  {
    groupCounters[aIndex] = 0;
  }
  
  /**
   * Increase the group counter
   * @param aIndex
   */
  public synchronized void increaseGroupCounter(int aIndex)
  {
    groupCounters[aIndex]++;
  }
  
  /**
   * Get the counter of group
   * @param aIndex
   * @return
   */
  public synchronized int getGroupCounter(int aIndex)
  {
    return groupCounters[aIndex];
  }
  
  /**
   * Reset the group event
   * @param aIndex
   */
  public synchronized void resetGroupEvent(int aIndex)
  {
    groupEvents[aIndex] = 0;
  }
  
  /**
   * Increase the event of group
   * @param aIndex
   */
  public synchronized void increaseGroupEvent(int aIndex)
  {
    groupEvents[aIndex]++;
  }
  
  /**
   * Set individual icon-number for a group 
   * @param aIndex
   * @param aValue
   */
  public synchronized void setGroupIconn(int aIndex, short aValue)
  {
    groupIconns[aIndex] = aValue;
  }
  
  /**
   * Get individual icon-number for a group
   * @param aIndex
   * @return 
   */
  public synchronized short getGroupIconn(int aIndex)
  {
    return groupIconns[aIndex];
  }
  
  /**
   * Set group activ
   * @param aIndex
   * @param aValue
   */
  public synchronized void setGroupActiv(int aIndex, boolean aValue)
  {
    groupActivs[aIndex] = aValue;
  }
  
  /**
   * Get group actually activated ?
   * @param aIndex
   * @return 
   */
  public synchronized boolean getGroupActiv(int aIndex)
  {
    return groupActivs[aIndex];
  }
  
  /**
   * Set group in use
   * @param aIndex
   * @param aValue
   */
  public synchronized void setGroupInUse(int aIndex, boolean aValue)
  {
    groupInUses[aIndex] = aValue;
  }
  
  /**
   * Get group actually in use ?
   * @param aIndex
   * @return
   */
  public synchronized boolean getGroupInUse(int aIndex)
  {
    return groupInUses[aIndex];
  }
  
  
  /**
   * Set group reconfiguration flag
   * @param aIndex
   * @param aValue
   */
  public synchronized void setGroupReconf(int aIndex, boolean aValue)
  {
    groupReconfs[aIndex] = aValue;
  }
  
  /**
   * Set a group busy
   * @param aIndex
   * @param aValue
   */
  public synchronized void setGroupBusy(int aIndex, boolean aValue)
  {
    groupBusys[aIndex] = aValue;
  }
  
  /**
   * Get a group busy
   * @param aIndex
   * @return
   */
  public synchronized boolean getGroupBusy(int aIndex)
  {
    return groupBusys[aIndex];
  }
  
  /**
   * Set group wait
   * @param aIndex
   * @param aValue
   */
  public synchronized void setGroupWait(int aIndex, boolean aValue)
  {
    groupWaits[aIndex] = aValue;
  }
  
  /**
   * Get group wait ?
   * @param aIndex
   * @return
   */
  public synchronized boolean getGroupWait(int aIndex)
  {
    return groupWaits[aIndex];
  }
  
  /**
   * Set group level
   * @param aIndex
   * @param aValue
   */
  public synchronized void setGroupLevel(int aIndex, byte aValue)
  {
    groupLevels[aIndex] = aValue;
  }
  
  /**
   * Get group level
   * @param aIndex
   * @return
   */
  public synchronized byte getGroupLevel(int aIndex)
  {
    return groupLevels[aIndex];
  }
}
