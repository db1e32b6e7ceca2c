package com.lh.xom;

import com.lh.spooler.SAPCom;
import com.lh.xom.queue.StringQueue;

/**
 * Implements SAP CheckProcess for the Spooler.
 * Runs the direct SAP calls (printer state, job delete, job info) and the ping
 * in a thread of its own.
 *
  */
public class XOMSCom3 implements Runnable {

    // operation selector
    private final int code;

    // lfn of the relevant singlerun
    private final int lfn;

    private int index;

    private boolean verify;
    private boolean count_thread = true;

    // thread log, also used as monitor to notify waiting callers
    public StringQueue threadlog = new StringQueue(8);

    private boolean success;
    private boolean status;
    private boolean activ = true;
    private String mess = "";
    private String condition;

    private String event = "";

    public XOMSCom3(int aCode, int aLFN, String aCondition) {

        code = aCode;
        lfn = aLFN;
        condition = aCondition;

    }

    /**
     * Executes XOMSCom3.
     */
    public void exec() {
        if (XOMSX.isFullThreadPool()) {
            count_thread = false;
            Thread t = new Thread(this);
            t.start();

        } else {
            XOMSX.executeRunnable(this, "Xomscom3");
        }

    }

    public void run() {

        String sub;
        StringQueue sb = new StringQueue(64);

        threadlog.append("DIRECT");
        success = true;

        switch (code) {

            case 2: // direkter Druckerstatus
                sb.append("\u0002" + condition + "\n\0");
                try {
                    mess = transfer(sb);
                } catch (Exception e) {
                    report("GetPrinterState", XOMSX.handle_exception(e));
                }
                break;

            case 3: // setjobdelete
                sb.append("\u0003" + Integer.toString(lfn) + "\n\0");
                try {
                    if (transfer(sb).equals("true")) {
                        status = true;
                    } else {
                        status = false;
                    }
                } catch (Exception e) {
                    report("SetJobDelete", XOMSX.handle_exception(e));
                }
                break;

            case 4: // direkter Jobstatus
                sb.append("\u0004" + Integer.toString(lfn) + "\n\0");
                try {
                    sub = transfer(sb);
                    if (sub.startsWith("true")) {
                        status = true;
                    } else {
                        status = false;
                    }
                    if (status) {
                        mess = sub.substring(sub.indexOf('\n') + 1);
                    }
                } catch (Exception e) {
                    report("GetJobInfo", XOMSX.handle_exception(e));
                }
                break;

            default: // "ping" - Befehl liegt im Patternstring

                if (!XOMSServer.exit) {
                    condition = XOMSServer.omsname + "\n-ready\n" + XOMSServer.task_id + "\n\0";
                } else {
                    condition = XOMSServer.omsname + "\n-down" + condition + "\n" + XOMSServer.task_id + "\n\0";
                }
                sb.append(condition);

                mess = transfer(sb);
                break;

        }

        try {
            Thread.sleep(50);
        } catch (Exception x) {
        }

        activ = false;

        // send signal to waiting
        synchronized (threadlog) {
            threadlog.notify();
        }

        if (count_thread) {
            XOMSX.increaseThreadAmount(-1);
        }

        // only in case of a successful operation
        if (verify && success) {
            if (index < 0) {
                if (status) {
                    String s = "Job deleted by SAP request, Lfn: " + lfn;
                    JobState sj = new JobState("J" + lfn + "\n" + s + "\n6\n1\n2\n4\n\0");
                    sj.exec();
                }
            } else {

                short key = XOMSCom.getJobDAO().getJob(index).getpermission(false);
                // this catch the possibility that the original job have been deleted since startup this operation
                if (XOMSCom.getJobDAO().getJob(index).getLfn() == lfn) {
                    if (status) {
                        XOMSCom.getJobDAO().getJob(index).setAge((short) 0);
                    } else {
                        XOMSCom.getJobDAO().getJob(index).setInvalid(true);
                    }
                }
                XOMSCom.getJobDAO().getJob(index).resetpermission(key);
            }
        }
    }

    private String transfer(StringQueue aQueue) {

        SAPCom sapCom = XOMSCom.getOMSCom();

        String result = "";

        switch (aQueue.charAt(0)) {
            case '\u0002':
                result = sapCom.getprinterinfo(aQueue.substring(1, aQueue.length() - 2));
                break; //Function: 2
            case '\u0003':
                result = sapCom.setjobdelete(Integer.parseInt(aQueue.substring(1, aQueue.length() - 2))) + "";
                break; //Function: 3
            case '\u0004':
                result = sapCom.getjobinfo(Integer.parseInt(aQueue.substring(1, aQueue.length() - 2)));
                if (result.equals("UNKNOWN") || result.length() == 0) {
                    result = "false";
                } else {
                    result = "true\n" + result;
                }
                break; //Function: 4
            default:
                String[] cmd = aQueue.split('\n');
                if (cmd[2].equals(XOMSCom.TASK_ID)) { //answered by my partner

                    if (cmd[1].startsWith("-ready")) {
                        XOMSCom.setThreadFlags(4, true);
                        XOMSCom.setThreadFlags(7, false);
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }

                        if (!XOMSCom.getThreadFlags(0)) {
                            XOMSCom10 oc10 = new XOMSCom10();
                            oc10.setPriority(4);
                            oc10.setName("xomscom10");
                            oc10.start();
                        }
                    }
                    if (cmd[1].startsWith("-down")) {
                        XOMSCom.setThreadFlags(4, false);
                        XOMSCom.setThreadFlags(5, false);
                    }
                    XOMSCom.setThreadFlags(6, cmd[1].endsWith("!"));
                }

        }

        return result;

    }

    private void report(String owner, String error) {

        event = "XomsCom3: Call of SAPCOM Class failed! [" + owner + "]" + error;
        XOMSX.doLog(event);
        threadlog.append('X');
        success = false;
    }

    public boolean get_success() {
        return success;
    }

    public boolean get_status() {
        return status;
    }

    public String get_message() {
        return mess;
    }

    public boolean is_active() {
        return activ;
    }

    public void setVerify(int pos) {
        verify = true;
        index = pos;
    }

}
