/*
 * Snapshot of a finished TCB: the constructor copies its counters, names, times and message text,
 * and toString prints id, name and counts, then the three times, then messages and errors only
 * when their counts are above zero.
 */
package com.lh.spooler.execution;

public class TCBDone {
    short number = 0;
    short messagecount;
    short eccount;
    String name, started, stime, finished, messages, errorstr;
    String rsplist[];
    String newfilelist[];

    //make klon of _ti without heavy array
    public TCBDone(TCB ti) {
        number = ti.number;
        messagecount = ti.messagecount;
        eccount = ti.eccount;
        name = ti.name;
        started = ti.started; // creation time !
        finished = ti.finished;
        // The messages are turned into a String once, here.
        messages = ti.messages.toString();
        errorstr = ti.errorstr;
        // Both arrays are assigned by reference, so this object and the TCB share them.
        newfilelist = ti.newfilelist;
        rsplist = ti.rsplist; // evtl. array reference
        stime = ti.stime;
    } // klon
    public TCBDone() {
        number = (short) -1;
    }
    public String toString() {
      StringBuffer sb = new StringBuffer(512);
      sb.append("[" + number + "] [" + name + "] [" + messagecount + "," + eccount + "]\r\n");
      sb.append("CreateTime:" + started + " StartTime:" + stime + " EndTime:" + finished + "\r\n");
      if (messagecount > 0) {
        sb.append("Messages: " + messages + "\r\n");
      }
      if (eccount > 0) {
        sb.append("Errors: " + errorstr);
      }
      return sb.toString();
    }
}
// EOF
