package com.lh.spooler.printer;

import com.lh.spooler.JobLocator;

/**
 * interfejs, który musi być implementowany przez wszelkie obiekty chcecy
 * być informowane o statucie, który sie zmienił
 */
public interface PrinterListenerInt {
    /**
     * metoda wołana, kiedy dokument zostanie anulowany na prośbę użytkownika,
     * kiedy np. ten je usunie, a drukowanie było jeszcze w toku
     */
    public void documentCanceled(JobLocator aJobLocator);

    /**
     * metoda wołana, kiedy została wydrukowana wybrana strona
     */
    public void pagePrinted(JobLocator aJobLocator, int aPageNumber);
    
    /**
     * dokument, określony poprzez aJobLocator, został wydrukowany
     */
    public void documentPrinted(JobLocator aJobLocator);
    
    /*
     * dokument, został wydrukowany, a wydruk był rozłożony na aPrintedPages stron
     */
    public void documentPrinted(JobLocator aJobLocator, int aPrintedPages);
    
    /**
     * dokument, najprawdopodobniej został wydrukowany; w innym wypadku 
     * spooler nie jest w stanie stwierdzić, co się stało z pliekiem PDF; 
     * @param aPrintedPages ilość wydrukowanych stron, możliwa do oszacowania
     */
    public void documentPossiblyPrinted(JobLocator aJobLocator, int aPrintedPages, String aMessage);
    
    /**
     * dokument nie został wydrukowany poprawnie 
     */
    public void documentFailed(JobLocator aJobLocator, final String aMessage);
    
    /**
     * wybrana drukarka jest niedostępna (kabel? spooler?)
     */
    public void deliveryProblem(final String aHostName, JobLocator aJobLocator, final String aMessage);
        
	/**
	 * w metodzie tej wstrzykujemy wyświetlacz wraz z jego komunikatem.
	 * metoda powinna być wykorzystana do tych wszystkich spoolerów, do których jest potrzebna
	 * @param aHostName host, na którym znajduje się monitorowana drukarka
	 * @param aMessage wiadomość z wyświetlacza urządzenia
	 */
	public void displayMessageChanged(final String aHostName, final String aMessage);
}
