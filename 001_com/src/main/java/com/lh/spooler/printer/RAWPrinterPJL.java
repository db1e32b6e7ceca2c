package com.lh.spooler.printer;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer.exception.DeliveryProblemException;
import com.lh.spooler.printer.exception.PrintCanceledException;

import de.welreren.util.PFCopyUtils;
import de.welreren.util.RuntimeController;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/**
 * klasa służy do drukowania z wykorzystaniem komend PJL
 */
public class RAWPrinterPJL extends RAWPrinter {
    /**
     * The port is passed through, and UNDEFINED_PORT still maps to the standard port through
     * getPort.
     */
    public RAWPrinterPJL(String hostName, int port) throws Exception  {
        super(hostName, port);
    }

    /**
     * metoda działa jak sendData w RAWPrinter, tylko dane są otoczone
     * komendami PJL rozpoczynającą i kończącą zlecenie
     */
    protected void sendData(File aFile, JobLocator aJobLocator, int aFromPage, int aToPage) throws Exception {
        //wysłanie pliku do drukarki
        SocketConnection connection = new SocketConnection(getHostName(), getPort());
        FileInputStream input = null;
        
        try {
            connection.open();
            // wysyłamy dokument
            OutputStream output = connection.getOutput();
            RuntimeController rc = getRuntimeController();
            
            RequestedPart part = getRequestedPart(aFile, aFromPage, aToPage, rc);
            input = new FileInputStream(part.getFile());

            // komenda startowa, dane, komenda końcowa
            String command = getJobStartCommandString(part.getPageFrom(), part.getPageTo(), String.valueOf(aJobLocator));
            // Order matters: start command, document bytes, then end command, all on the same
            // stream and controller.
            PFCopyUtils.copy(command, output, rc);
            PFCopyUtils.copy(input, output, rc);
            PFCopyUtils.copy(getJobEndCommandString(String.valueOf(aJobLocator)), output, rc);
    
            // sprawdzamy, czy drukowanie zostało anulowane
            if (rc.isCanceled()) {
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
            connection.close();
            
            if (input != null) {
                input.close();
            }
        }
    }
    
    /**
     * metoda zwraca komendę otwierającą zlecenie wysdrukowywania
     */
    protected String getJobStartCommandString(int aFromPage, int aToPage, String aName) {
        // Every getJobStartCommandString and getJobEndCommandString throws here, so subclasses
        // must override the range overload and the end overload that sendData calls. Otherwise
        // each job ends as a delivery problem.
        throw new RuntimeException("unsupported method call");
    }

    /**
     * metoda zwraca komendę otwierającą zlecenie wysdrukowywania
     */
    protected String getJobStartCommandString(String aName) {
        throw new RuntimeException("this method should never be called");
    }
    
    /**
     * metoda zwraca komendę otwierającą zlecenie wysdrukowywania
     */
    protected String getJobStartCommandString(String aName, int aFromPage, int aToPage) {
        throw new RuntimeException("this method should never be called");
    }    
    
    /**
     * metoda zwraca komendę zamykającą wysdrukowywanie
     */
    protected String getJobEndCommandString(String aName) {
        throw new RuntimeException("this method should never be called");
    }    
}
