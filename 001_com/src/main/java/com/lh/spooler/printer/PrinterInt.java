package com.lh.spooler.printer;

import com.lh.spooler.JobLocator;

/**
 * interfejs, który musi być implementowany przez wszelkie obsługiwane drukarki
 */
public interface PrinterInt {
    /**
     * metoda drukuje określone zadanie
     */
    public void print(JobLocator aJobLocator);
    
    /**
     * metoda drukuje określone zadanie, ale tylko fragment od strony aFromPage
     * do strony aToPage
     */
    public void print(JobLocator aJobLocator, int aFromPage, int aToPage);
    
    /**
     * metoda anuluje bieżące zadanie;
     * może być wykorzystana w przypadku, kiedy użytkownik zdecyduje się skasować job
     */
    public void cancel();
    
    /**
     * anuluje wybrany job ;) pod warunkiem, że jest bieżącym
     */
    public void cancel(final JobLocator aJobLoactor);
    
    /**
     * metoda dodaje słuchacza procedury wydrukowania -> powiadomienia o tym, że
     * drukowanie zostało zakończone; nie są to informacje o spodziewanym problemie
     */
    public void addPrinterListener(PrinterListenerInt aListener);

    /**
     * usuwa słuchacza
     */
    public void removePrinterListener(PrinterListenerInt aListener);
}
