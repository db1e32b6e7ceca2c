/*
 * A mutable holder for the outcome of a print attempt: six independent status flags, a message, an
 * exception and a printed-page count. A new object starts with every flag false, the message and
 * exception null, and a page count of 0. No setter clears another flag, so a caller can set
 * several at once.
 */
package com.lh.spooler.printer2;

public class DoPrintResult {
    
    /**
     * These message texts are not referenced anywhere inside this class.
     */
    public static final String MESSAGE_PRINTED = "job printed";
    public static final String MESSAGE_DELIVERED = "job delivered";
    public static final String MESSAGE_ABORTED = "job aborted";
    public static final String MESSAGE_ABORTED_AT_PRINTED = "job aborted at the printer";
    public static final String MESSAGE_DELIVERY_PROBLEM = "job delivery problem";
    public static final String MESSAGE_FAILED = "job failed";
    /**
     * Each flag is a separate boolean. Nothing keeps them mutually exclusive, so printed and
     * failed can both be true.
     */
    private boolean printed;
    private boolean aborted;
    private boolean abortedAtPrinter;
    private boolean delivered;
    private boolean deliveryProblem;
    private boolean failed;
    private String message;
    private Exception exception;
    /**
     * No range check is applied, so any int, including a negative one, is stored.
     */
    private int printedPages;
    
    public void setPrinted(boolean aPrinted) {
        printed = aPrinted;
    }
    
    public boolean isPrinted() {
        return printed;
    }
    
    public void setAborted(boolean aAborted) {
        aborted = aAborted;
    }
    
    public boolean isAborted() {
        return aborted;
    }
    
    public void setDelivered(boolean aDelivered) {
        delivered = aDelivered;
    }
    
    public boolean isDelivered() {
        return delivered;
    }
    
    public void setDeliveryProblem(boolean aDeliveryProblem) {
        deliveryProblem = aDeliveryProblem;
    }
    
    public boolean isDeliveryProblem() {
        return deliveryProblem;
    }
    
    public void setMessage(String aMessage) {
        message = aMessage;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setPrintedPages(int aPages) {
        printedPages = aPages;
    }
    
    public int getPrintedPages() {
        return printedPages;
    }
    
    public void setAbortedAtPrinter(boolean aAborted) {
        abortedAtPrinter = aAborted;
    }
    
    public boolean isAbortedAtPrinter() {
        return abortedAtPrinter;
    }
    
    public void setFailed(boolean aFailed) {
        failed = aFailed;
    }
    
    public boolean isFailed() {
        return failed;
    }
    
    public Exception getException() {
        return exception;
    }
    
    public void setException(Exception aException) {
        exception = aException;
    }
    
}
