/*
 * Holds the status of one serializable device: a status message, a checked switch, identifiers and
 * four on/off flags. The host printer and system name are fixed when the object is built, while
 * the other fields have setters. Each flag changes only through its enable or disable method, so
 * it always holds one of the two marker strings.
 */
package com.lh.xom;

import java.io.Serializable;

public class XOMSDevice implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Flag getters return these marker strings as they are, so callers compare text ("X" or ".")
     * rather than a boolean.
     */
    private static final String ENABLED = "X";
    
    private static final String DISABLED = ".";
    
    /**
     * A new device starts with this message, checked true, classcode 4, queue and printing
     * enabled, and alarm and printing-now disabled.
     */
    private String message = "Device Ready";
    
    private boolean checked = true;
    
    private String rmgid;
    
    private short rmgNum;
    
    private int classcode = 4;
    
    private String queueFlag = ENABLED;
    
    private String printingFlag = ENABLED;
    
    private String alarmFlag = DISABLED;
    
    private String printingNowFlag = DISABLED;
    
    private final String sysname;

    private final String hostPrinter;
    
    /**
     * The arguments are stored as given, with no null checks. Their order (printer, rmgid,
     * sysname, rmgNum) differs from the order of the fields.
     */
    public XOMSDevice(String aHostPrinter, String aRMGID, String aSysname, short aRMGNum)   {
        hostPrinter = aHostPrinter;
        rmgid = aRMGID;
        sysname = aSysname;
        rmgNum = aRMGNum;
    }
    
    public String getSysname() {
        return sysname;
    }

    public String getHostPrinter() {
        return hostPrinter;
    }

    public String getRmgid() {
        return rmgid;
    }

    public void setRmgid(String aRmgid) {
        rmgid = aRmgid;
    }

    public String getPrintingNowFlag() {
        return printingNowFlag;
    }

    public void enablePrintingNowFlag() {
        printingNowFlag = ENABLED;
    }

    public void disablePrintingNowFlag() {
        printingNowFlag = DISABLED;
    }

    public String getQueueFlag() {
        return queueFlag;
    }

    public void enableQueueFlag() {
        queueFlag = ENABLED;
    }

    public void disableQueueFlag() {
        queueFlag = DISABLED;
    }

    public String getPrintingFlag() {
        return printingFlag;
    }

    public void enablePrintingFlag() {
        printingFlag = ENABLED;
    }

    public void disablePrintingFlag() {
        printingFlag = DISABLED;
    }

    public String getAlarmFlag() {
        return alarmFlag;
    }

    public void enableAlarmFlag() {
        alarmFlag = ENABLED;
    }

    public void disableAlarmFlag() {
        alarmFlag = DISABLED;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String aMessage) {
        message = aMessage;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean aChecked) {
        checked = aChecked;
    }

    /**
     * Has no backing field, so every instance reports 1 and no setter can change it.
     */
    public int getAreaCode() {
        return 1;
    }

    public int getClasscode() {
        return classcode;
    }

    public void setClasscode(int aClasscode) {
        classcode = aClasscode;
    }

    public short getRmgNum() {
        return rmgNum;
    }

    public void setRmgNum(short aRmgNum) {
        rmgNum = aRmgNum;
    }
    
}
