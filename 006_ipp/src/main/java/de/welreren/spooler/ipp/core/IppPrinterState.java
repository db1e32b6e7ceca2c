/*
 * Models the three IPP printer-state values 3, 4 and 5, and converts between numeric code,
 * constant and text. A static map built from values() backs toIppPrinterState, which throws on an
 * unknown code, and getPrinterStateDescription turns that failure into its message so it can be
 * shown inline.
 */
package de.welreren.spooler.ipp.core;

import java.util.HashMap;

public enum IppPrinterState {

    IDLE(0x03),
    PROCESSING_A_JOB(0x04),
    STOPPED_AND_REQUIRES_INTERVENTION(0x05);

    protected static HashMap<Integer, IppPrinterState> printerStates = new HashMap<Integer, IppPrinterState>();

    static {
        for (IppPrinterState item : IppPrinterState.values()) {
            printerStates.put(item.code, item);
        }
    }

    protected int code;

    IppPrinterState(int code) {
        this.code = code;
    }

    /**
     * For example, IDLE prints as "printer-state=03 {idle}".
     */
    public String toString() {
        return String.format("printer-state=%02X {%s}", code, name().toLowerCase());
    }

    /**
     * Overloads rather than overrides Object.equals and compares only the code, so IDLE.equals(3)
     * is true.
     */
    public boolean equals(int code) {
        if (this.code == code)
            return true;
        return false;
    }

    public static IppPrinterState toIppPrinterState(int code) {
        IppPrinterState result = printerStates.get(code);
        if (result == null) {
            throw new IllegalArgumentException("invalid printer-state code " + code);
        }
        return result;
    }

    /**
     * For an unknown code, such as 7, this returns "invalid printer-state code 7" instead of a
     * name.
     */
    public static String getPrinterStateDescription(int code) {
        String result;
        try {
            IppPrinterState ippPrinterState = toIppPrinterState(code);
            result = ippPrinterState.name().toLowerCase();
        } catch (IllegalArgumentException e) {
            result = e.getMessage();
        }
        return result;
    }

    public static void main(String[] args) {
        for (IppPrinterState item : IppPrinterState.values()) {
            System.out.println(item);
        }
    }
}
