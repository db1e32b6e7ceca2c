/*
 * Carries a printer redirection failure as a checked exception that records which of three cases
 * occurred and the two printer locators involved. The constructor asks the Type constant to build
 * the exception message from the locators, so each case words its own text. Callers can branch on
 * getType rather than parse the message.
 */
package de.welreren.spooler.printer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Exception handling printer redirection.
 * 
 * PrinterRedirectionException
 *
 */
public class PrinterRedirectionException extends Exception {

    private static final long serialVersionUID = 1L;
    

    /**
     * Each constant overrides getMessage: FROM_PRINTER_NOT_FOUND prints only aFrom,
     * TO_PRINTER_NOT_FOUND only aTo, and REDIRECTION_LOOP shows both as "from -> to".
     */
    public enum Type {
        
        REDIRECTION_LOOP {
            @Override
            @Nonnull
            public String getMessage (@Nonnull PrinterLocator aFrom, 
                                      @Nonnull PrinterLocator aTo) {
                return "redirection loop: " + aFrom + " -> " + aTo;
            }
        },
        FROM_PRINTER_NOT_FOUND {
            @Override
            @Nonnull
            public String getMessage (@Nonnull PrinterLocator aFrom, 
                                      @Nonnull PrinterLocator aTo) {
                return "can't find redirect-from descriptor: " + aFrom;
            }
        },
        TO_PRINTER_NOT_FOUND {
            @Override
            @Nonnull
            public String getMessage (@Nonnull PrinterLocator aFrom, 
                                      @Nonnull PrinterLocator aTo) {
                return "can't find redirect-to descriptor: " + aTo;
            }
        };
        
        @Nonnull
        public abstract String getMessage(@Nonnull PrinterLocator aFrom,
                                          @Nonnull PrinterLocator aTo);
    }

    
    /**
     * internal data
     */
    private final Type type;
    private final PrinterLocator from;
    private final PrinterLocator to;

    
    /**
     * constructor for all redirection problems with both printers (from & to)
     * 
     * @param aType
     * @param aFrom
     * @param aTo
     */
    public PrinterRedirectionException(@Nonnull Type aType,
                                       @Nonnull PrinterLocator aFrom,
                                       @Nullable PrinterLocator aTo) {
        // The message comes from aType before the fields are assigned, because the super call must
        // come first in a constructor.
        super(aType.getMessage(aFrom, aTo));
        this.type = aType;
        this.from = aFrom;
        this.to = aTo;
    }
    
    
    @Nonnull
    public Type getType() {
        return type;
    }


    @Nonnull
    public PrinterLocator getFrom() {
        return from;
    }


    /**
     * Can be null, since the constructor accepts a null aTo; check before use.
     */
    @Nullable
    public PrinterLocator getTo() {
        return to;
    }

    
}
