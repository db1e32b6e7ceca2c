package com.lh.spooler.printer;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer.exception.DeliveryProblemException;
import com.lh.spooler.printer.exception.PrintCanceledException;

import de.welreren.util.PFCopyUtils;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;

public class RAWPrinter extends AbstractPrinter {
    /** logger dla klasy */
    protected static Logger log = Logger.getLogger("spooler.printer.raw-printer");
    
    /**
     * Used when no port or UNDEFINED_PORT is given.
     */
    public static final int STANDARD_RAW_PORT = 9100;
    
    /**
     * konstruktor wykorzystuje standardowy port
     */
    public RAWPrinter(String hostName) throws Exception {
        this(hostName, STANDARD_RAW_PORT);
    }

    public RAWPrinter(String aHostName, int aPort) throws Exception {
        super(aHostName, aPort);
    }
    
    /**
     * Any failure other than cancel, including open or file errors, becomes
     * DeliveryProblemException. onPrinted is called from inside the try, so an exception escaping
     * it would also be reported as a delivery problem.
     */
    protected void sendData(File aFile, JobLocator aJobLocator, int aFromPage, int aToPage) throws Exception {
        //wysłanie pliku do drukarki
        SocketConnection connection = new SocketConnection(getHostName(), getPort());
        FileInputStream input = null;
        
        try {
            connection.open();
            // wysyłamy dokument
            RequestedPart part = getRequestedPart(aFile, aFromPage, aToPage, getRuntimeController());
            input = new FileInputStream(part.getFile());
    
            // The controller is passed to the copy so a cancel can take effect during the
            // transfer.
            PFCopyUtils.copy(input, connection.getOutput(), getRuntimeController());
    
            // sprawdzamy, czy drukowanie zostało anulowane
            if (getRuntimeController().isCanceled()) {
                throw new PrintCanceledException();
            }
            //wszystko ok -> informujemy o tym
            onPrinted(aJobLocator, aFromPage, aToPage);

        }
        catch(PrintCanceledException e) {
            // rzucamy dalej; AbstracPrinter obsługuje ten wyjątek w osobnej metodzie, metoda ta
            // ustawia zlecenie jako anulowane
            throw e;
        }
        catch (Exception e) {
            // każdy inny błąd traktujemy jako problem z dostarczeniem zlecenia
            throw new DeliveryProblemException("File coudn't be delivered to the printer", e);
        }
        finally {
            // The connection is closed before the file; if close throws, the file stream is not
            // closed.
            connection.close();
            
            if (input != null) {
                input.close();
            }
        }
    }
    
    /**
     * Replaces the UNDEFINED_PORT sentinel with port 9100; any other value, even 0, is kept.
     */
    public int getPort() {
        return (super.getPort() == AbstractPrinter.UNDEFINED_PORT ? STANDARD_RAW_PORT : super.getPort());
    }
}
