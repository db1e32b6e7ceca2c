/*
 * Holds one callback group's settings and run state: the level, the job callback interval and
 * amount, further interval and amount values, the retry interval, the group name, the callback
 * target, the channel and the system name, plus flags and a pass counter that change while it
 * runs. RMGRestart reads activeNumber and channel to choose between releasing the group slot and
 * starting an RMGWatch. RMGWatch reads jcallbiv, jcallbackAmount, channel and activeNumber once at
 * start, then checks isAbort and calls increasePC on each pass.
 */
package com.lh.xom;

public class RMG
{
   private String r3CBTarget;
   private short channel;
   private String rmgName;
   private short jcallbiv;
   private short jcallbackAmount;
   private String rmglevel;
   private short dcallbackAmount;
   private short dcallbiv;
   private short retryiv;
   /**
    * Set to false by RMGRestart when a group with the same name is listed; toString then appends
    * the delete marker.
    */
   private boolean checked;
   private boolean started;
   /**
    * Once abort() sets it, nothing here clears it; RMGWatch breaks out of its loop on it and then
    * skips its release steps.
    */
   private boolean abort;
   /**
    * Stays -1 until a slot is assigned; RMGWatch and RMGRestart use it as the index into the
    * RMGDAO group tables.
    */
   private short activeNumber;
   /**
    * Counts the RMGWatch loop passes that reach its try block; it starts at 0 and is printed by
    * toString.
    */
   private int pc;
   private String sysname;

   public RMG()
   {
      checked = true;
      started = false;
      activeNumber = -1;
   }

   /**
    Create a new RMG with all attributes from the parameters.

    @param rmglevel level of the RMG group
    @param rmgid RMG name (Group name of the LOM Machines)
    @param channel Number for the channel
    */
   public RMG(String rmglevel, short jcallback_amount, short jcallbiv,
              short dcallback_amount, short dcallbiv, short retryiv,
              String rmgid, String r3_cbtarget, short channel, String sysnam)
   {
      checked = true;
      started = false;
      activeNumber = -1;
      this.rmglevel = rmglevel;
      jcallbackAmount = jcallback_amount;
      this.jcallbiv = jcallbiv;
      dcallbackAmount = dcallback_amount;
      this.dcallbiv = dcallbiv;
      this.retryiv = retryiv;
      rmgName = rmgid;
      r3CBTarget = r3_cbtarget;
      this.channel = channel;
      sysname = sysnam;
   }

   /**
    * Builds a two-line summary joined by \r\n; the second line lists retryiv, jcallbiv,
    * jcallbackAmount, dcallbiv and dcallbackAmount in that order, each preceded by a slash.
    */
   public String toString()
   {
      StringBuffer sb = new StringBuffer(256);

      sb.append("Loms:" + rmgName);
      sb.append(", System:" + sysname + " ANumber " + activeNumber +
                ", Channel " + channel +
                ", CallBackTarget " + r3CBTarget + "\r\n");
      sb.append("/" + retryiv + "/" + jcallbiv +
                "/" + jcallbackAmount +
                "/" + dcallbiv + "/" + dcallbackAmount);
      sb.append(" / PC=" + pc + " / ");
      sb.append(started ? "Status inactive " : "Status active ");
      if (!checked) {sb.append(",  ** marked for delete **\r\n");}

      return (sb.toString());
   }

   public short getJcallbackAmount()
   {
      return jcallbackAmount;
   }

   public void setJcallbackAmount(short aJcallbackAmount)
   {
      jcallbackAmount = aJcallbackAmount;
   }

   public short getJcallbiv()
   {
      return jcallbiv;
   }

   public void setJcallbiv(short aJcallbiv)
   {
      jcallbiv = aJcallbiv;
   }

   public void setDcallbackAmount(short aDcallbackAmount)
   {
      dcallbackAmount = aDcallbackAmount;
   }

   public void setDcallbiv(short aDcallbiv)
   {
      dcallbiv = aDcallbiv;
   }

   public void setRetryiv(short aRetryiv)
   {
      retryiv = aRetryiv;
   }

   public void increasePC()
   {
      pc++;
   }

   public String getRmgName()
   {
      return rmgName;
   }

   public String getRmglevel()
   {
      return rmglevel;
   }

   public void setRmglevel(String aRmglevel)
   {
      rmglevel = aRmglevel;
   }

   public String getR3CBTarget()
   {
      return r3CBTarget;
   }

   public void setR3CBTarget(String aR3cbTarget)
   {
      r3CBTarget = aR3cbTarget;
   }

   public short getChannel()
   {
      return channel;
   }

   public void setChannel(short aChannel)
   {
      channel = aChannel;
   }

   public void setChecked(boolean aChecked)
   {
      checked = aChecked;
   }

   public boolean isChecked()
   {
      return checked;
   }

   public void disableStarted()
   {
      started = false;
   }

   public void enableStarted()
   {
      started = true;
   }

   public boolean isStarted()
   {
      return started;
   }

   public boolean isAbort()
   {
      return abort;
   }

   public void abort()
   {
      this.abort = true;
   }

   public short getActiveNumber()
   {
      return activeNumber;
   }

   public void setActiveNumber(short aActiveNumber)
   {
      activeNumber = aActiveNumber;
   }

   public String getSysname()
   {
      return sysname;
   }
}
