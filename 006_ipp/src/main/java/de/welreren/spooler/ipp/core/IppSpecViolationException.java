/*
 * Defines an unchecked exception for IPP spec violations, so code can throw it without declaring
 * it; the four constructors hand message and cause straight to RuntimeException.
 */
package de.welreren.spooler.ipp.core;

/**
 * IppSpecViolationException for violations of the IPP Spec
 */
public class IppSpecViolationException extends RuntimeException {
	
	 public IppSpecViolationException() {
         super();
     }

     public IppSpecViolationException(String msg) {
         super(msg);
     }

     public IppSpecViolationException(String msg, Throwable nested) {
         super(msg, nested);
     }

     public IppSpecViolationException(Throwable nested) {
         super(nested);
     }
     
     /**
      * Prints one sample instance, whose toString gives the class name followed by the message.
      */
     public static void main(String[] args) {
    	System.out.println( new IppSpecViolationException("response of operation get-job-attributes does not contain required job-attributes group") );
         
	}
}
