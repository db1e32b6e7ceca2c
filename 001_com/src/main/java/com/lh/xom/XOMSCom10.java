/*
 * Forwards buffered job states, kept as '\0'-terminated text in the JobStatesDAO, to JobState
 * workers. On start it restores the buffer from the file store, cleans it with checkStates and
 * waits for thread flag 4; then once a second it passes up to T_SIZE chars of complete states to
 * transfer, deletes them on success and saves the remainder to file. States sharing the number
 * after a leading 'J' go to one JobState in buffer order. Thread flag 5 ends the loop after a
 * final shutdown state is sent.
 */
package com.lh.xom;

import com.lh.xom.queue.IntegerQueue;
import com.lh.xom.queue.StringQueue;
import com.lh.xom.util.InterruptController;
import com.lh.xom.util.XOMSUtil;

import java.util.ArrayList;
import java.util.List;

public class XOMSCom10 extends Thread
{
  private final static int T_SIZE = 65536;

  @Override
  public void run()
  {
    boolean shutdown = false;
    String data = "";
    int i = 0;

    XOMSX.doLog("#XomsCom10 started");
    XOMSCom.setThreadFlags(0, true);
    // Restore States from disk to MemoryStructure
    data = XOMSCom.getJobStatesDAO().getJobStates();
    XOMSCom.getJobStatesDAO().clear();
    try
    {
      XOMSCom.getJobStatesDAO().appendJobStates(XOMSCom.getFileJobStatesDAO().restoreState());
    }
    catch(Exception e)
    {
      StringBuffer msg = new StringBuffer(String.valueOf(e.getMessage()));
      if(data.length() == 0)
      {
        msg.append("\r\nState(s) may be lost!");
      }
      XOMSX.doLog(msg.toString());
      if(data.length() > 0)
      {
        XOMSCom.getJobStatesDAO().appendJobStates(data);
      }
    }
    // validate the restored states
    if(XOMSCom.getJobStatesDAO().getJobStates().length() > 0)
    {
      i = checkStates(i);
    }
    // Blocks until flag 4 is set; flag 5 breaks out early so a shutdown still reaches the loop.
    while(!XOMSCom.getThreadFlags(4))
    {
      try
      {
        Thread.sleep(1000);
      }
      catch(Exception ee)
      {
        ;
      }
      if(XOMSCom.getThreadFlags(5))
      {
        break; // shutdown requested
      }
    }
    // The Thread loop
    System.out.println("*** InitializeDirectTransfer ***");
    do
    {
      if(!XOMSCom.getThreadFlags(5))
      {
        if(XOMSCom.getJobStatesDAO().getJobStates().length() > 0 && XOMSCom.getThreadFlags(4))
        {
          // take at most T_SIZE chars, cut after the last complete state
          int len;
          if((len = XOMSCom.getJobStatesDAO().getJobStates().length()) > T_SIZE)
          {
            len = T_SIZE;
          }
          data = XOMSCom.getJobStatesDAO().getJobStates().substring(0, len);
          // lastIndexOf(0) finds the last '\0', so i counts the chars of complete states: 70000
          // buffered chars whose last terminator within the first 65536 sits at index 65000 give i
          // = 65001. Without a terminator i is 0 and nothing is sent.
          i = data.lastIndexOf(0) + 1;
          data = data.substring(0, i);
          if(i == 0)
          {
            try
            {
              Thread.sleep(1000);
            }
            catch(Exception ee)
            {
              ;
            }
            continue;
          }
        }
        else
        {
          try
          {
            Thread.sleep(1000);
          }
          catch(Exception ee)
          {
            ;
          }
          continue;
        }
      }
      else
      {
        shutdown = true;
        i = 0;
        data = "shutdown\n\0";
      }
      // On failure the buffer is revalidated instead of trimmed; on success exactly the i sent
      // chars are removed from the front, so states appended meanwhile stay.
      if(!transfer(data))
      {
        i = checkStates(i);
      }
      else
      {
        XOMSCom.getJobStatesDAO().delete(0, i);
        XOMSCom.getFileJobStatesDAO().saveState("xomscom10", XOMSCom.getJobStatesDAO().getJobStates());
      }
      try
      {
        Thread.sleep(1000);
      }
      catch(Exception ee)
      {
        ;
      }
    }
    while(!shutdown);
    XOMSX.doLog("#xomscom10 stopped");
    XOMSCom.setThreadFlags(0, false);
  }

private boolean transfer(final String aState)
  {
    String[] status = aState.split("\0");
    IntegerQueue iq = new IntegerQueue();
    final List<JobState> transferThreads = new ArrayList<JobState>();

    try
    {
      for(int i = 0; i < status.length; i++)
      {
        // States not starting with 'J', lowercase 'j' included, run at once under number 0; for
        // the others the number between 'J' and the first newline is queued.
        if(status[i].charAt(0) != 'J')
        {
          JobState sj = new JobState(status[i], 0);
          sj.exec();
          transferThreads.add(sj);
          iq.add(0);
        }
        else
        {
          iq.add(Integer.parseInt(status[i].substring(1, status[i].indexOf('\n'))));
        }
      }
      for(int i = 0; i < iq.size(); i++)
      {
        int lfn;
        if((lfn = iq.get(i)) == 0)
        {
          continue;
        }
        // Trace for states Q, J5, J7, J5: iq is 0,5,7,5; at i=1 another 5 is found at 3, so states
        // 1 and 3 go to one JobState and both slots become 0; at i=2 the 7 is alone and runs
        // singly.
        if(iq.indexOf(i + 1, lfn) < 0)
        {
          JobState sj = new JobState(status[i], lfn);
          sj.exec();
          transferThreads.add(sj);
          iq.set(i, 0);
        }
        else
        {
          int start = i;
          StringQueue sq = new StringQueue(4096);
          do
          {
            sq.append(status[start]);
            sq.append('\0');
            iq.set(start, 0);
            start++;
          }
          while((start = iq.indexOf(start, lfn)) > 0);
          JobState sj = new JobState(sq.split('\0'), lfn);
          sj.exec();
          transferThreads.add(sj);
        }
      }
    }
    catch(Exception e)
    {
      // Any exception, such as a 'J' state without a newline or number, shuts the server down and
      // makes run revalidate the buffer.
      XOMSX.doLog("XomsCom1 StateTransfer to WorkPool failed! (DirectMode)\r\n" + XOMSX.handle_exception(e) + "\r\n:");
      XOMSCom.LOG.error("XomsCom1 SystemShutdown initialized -- TransferErrorLimitExceeded!");
      XOMSServer.shutdown(" XomsCom1 SystemShutdown initialized -- TransferErrorLimitExceeded!");
      return false;
    }

    boolean interrupted = XOMSUtil.sleep(100, 50, new InterruptController()
    {
      @Override
      public boolean isInterrupted()
      {
        for(JobState next : transferThreads)
        {
          if(!next.isFinished())
          {
            return false;
          }
        }
        return true;
      }
    });

    // A timeout is only logged; true is still returned, so run deletes the states even if some
    // JobState has not finished.
    if(!interrupted)
    {
      XOMSX.doLog("#XomsCom1: *Warning* JobStateTransfer exceeds TimeFrame, skipped.");
    }

    return true;
  }

  /**
   * Each '\0'-separated piece is cut to its first J, j, Q or D char, dropped if there is none, and
   * for J/j also dropped without a newline and an integer after the letter; e.g. xxJ12\nabc loses
   * two chars and is kept, Jab\n is dropped. Returns the scan position i left by the last piece,
   * or aI on an empty buffer.
   */
  private int checkStates(int aI)
  {
    StringQueue ersf = new StringQueue(XOMSCom.getJobStatesDAO().getJobStates());
    StringQueue sq = new StringQueue(XOMSCom.getJobStatesDAO().getJobStates().length());
    // Deletes only the copied length, so states appended after the copy end up behind the
    // reinserted ones.
    XOMSCom.getJobStatesDAO().delete(0, ersf.length());
    int i = aI;
    while(ersf.hasNext())
    {
      String s = ersf.getNext('\0');
      for(i = 0; i < s.length(); i++)
      {
        char ch = s.charAt(i);
        if(ch == 'J' || ch == 'j' || ch == 'Q' || ch == 'D')
        {
          break;
        }
      }
      if(i == s.length())
      {
        XOMSX.doLog("#XomsCom10.CheckState InvalidState removed.\r\n" + s.replace('\n', '#'));
        continue; // no valid state
      }
      if(i > 0)
      {
        XOMSX.doLog("#XomsCom10.CheckState InvalidState fixed.\r\n" + s.replace('\n', '#') + "\r\n<" + i + " leading Chars removed>");
      }
      s = s.substring(i);
      if(s.charAt(0) == 'J' || s.charAt(0) == 'j')
      {
        if((i = s.indexOf('\n')) < 0)
        {
          XOMSX.doLog("#XomsCom10.CheckState InvalidJobState removed.\r\n" + s.replace('\n', '#'));
          continue; // no valid lfn
        }
        try
        {
          Integer.parseInt(s.substring(1, i));
        }
        catch(NumberFormatException nfe)
        {
          XOMSX.doLog("#XomsCom10.CheckState InvalidState removed.\r\n" + s.replace('\n', '#'));
          continue;
        }
      }
      sq.append(s);
      sq.append('\0');
    }
    XOMSCom.getJobStatesDAO().insert(0, sq.toString());
    return i;
  }
}
