/*
 * Lists IPP operation codes, the standard ones and a CUPS range from 0x4001 to 0x400D, and
 * converts between number, constant name and a printable form. A static map, built once from
 * values() after all constants exist, gives lookup by number, and lookup by name goes through
 * valueOf.
 */
package de.welreren.spooler.ipp.core;

import java.util.HashMap;

public enum IppOperationCode {

    PRINT_JOB(0x02),
    PRINT_URI(0x03),

    VALIDATE_JOB(0x04),
    CREATE_JOB(0x05),
    SEND_DOCUMENT(0x06),
    SEND_URI(0x07),
    CANCEL_JOB(0x08),

    GET_JOB_ATTRIBUTES(0x09),
    GET_JOBS(0x0A),
    GET_PRINTER_ATTRIBUTES(0x0B),

    HOLD_JOB(0x0C),
    RELEASE_JOB(0x0D),
    RESTART_JOB(0x0E),
    /* reserved (0x0F) */

    PAUSE_PRINTER(0x10),
    RESUME_PRINTER(0x11),
    PURGE_JOBS(0x12),

    SET_PRINTER_ATTRIBUTES(0x13),
    SET_JOB_ATTRIBUTES(0x14),

    GET_PRINTER_SUPPORTED_VALUES(0x15),

    CREATE_PRINTER_SUBSCRIPTION(0x16),
    CREATE_JOB_SUBSCRIPTION(0x17),

    GET_SUBSCRIPTION_ATTRIBUTES(0x18),
    GET_SUBSCRIPTIONS(0x19),
    RENEW_SUBSCRITPTION(0x1A),
    CANCEL_SUBSCRIPTION(0x1B),
    GET_NOTIFICATIONS(0x1C),
    SEND_NOTIFICATIONS(0x1D),
    GET_PRINTER_SUPPORT_FILES(0x21),
    ENABLE_PRINTER(0x22),
    DISABLE_PRINTER(0x23),

    PAUSE_PRINTER_AFTER_CURRENT_JOB(0x24),
    HOLD_NEW_JOBS(0x25),
    RELEASE_HELD_NEW_JOBS(0x26),
    DEACTIVATE_PRINTER(0x27),
    ACTIVATE_PRINTER(0x28),
    RESTART_PRINTER(0x29),
    SHUTDOWN_PRINTER(0x2A),
    STARTUP_PRINTER(0x2B),
    REPROCESS_JOB(0x2C),
    CANCEL_CURRENT_JOB(0x2D),
    SUSPEND_CURRENT_JOB(0x2E),
    RESUME_JOB(0x2F),

    PROMOTE_JOB(0x30),
    SCHDULE_JOB_AFTER(0x31),

    CUPS_GET_DEFAULT(0x4001),
    CUPS_GET_PRINTERS(0x4002),
    CUPS_ADD_PRINTER(0x4003),
    CUPS_DELETE_PRINTER(0x4004),
    CUPS_GET_CLASSES(0x4005),
    CUPS_ADD_CLASS(0x4006),
    CUPS_DELETE_CLASS(0x4007),
    CUPS_ACCEPT_JOBS(0x4008),
    CUPS_REJECT_JOBS(0x4009),
    CUPS_SSET_DEFAULT(0x400A),
    CUPS_GET_DEVICES(0x400b),
    CUPS_GET_PPDS(0x400C),
    CUPS_MOVE_JOB(0x400D);

    protected final int code;

    /**
     * Keyed by operation number; a number with no constant, such as 0x0F or 0x20, looks up as
     * null.
     */
    protected static HashMap<Integer, IppOperationCode> operationCodes = new HashMap<Integer, IppOperationCode>();

    static {
        for (IppOperationCode item : IppOperationCode.values()) {
            operationCodes.put(item.code, item);
        }
    }

    IppOperationCode(int code) {
        this.code = code;
    }

    public String toString() {
        // For example, GET_JOB_ATTRIBUTES prints as "0009 ( 9) = GET_JOB_ATTRIBUTES"; %2d only
        // sets a minimum width, so 0x4001 prints as "4001 (16385) = CUPS_GET_DEFAULT".
        return String.format("%04X (%2d) = %s", code, code, name());
    }

    public static IppOperationCode toIppOperationCode(int code) {
        return operationCodes.get(code);
    }

    /**
     * Unlike the numeric lookup, which returns null, valueOf throws IllegalArgumentException for
     * an unknown name and matches names case-sensitively.
     */
    public static IppOperationCode toIppOperationCode(String name) {
        return IppOperationCode.valueOf(name);
    }

    /**
     * Prints every constant in declaration order, then one lookup by name as a check.
     */
    public static void main(String[] args) {
        for (IppOperationCode item : IppOperationCode.values()) {
            System.out.println(item);
        }
        System.out.println(toIppOperationCode("GET_PRINTER_ATTRIBUTES"));
    }

}
