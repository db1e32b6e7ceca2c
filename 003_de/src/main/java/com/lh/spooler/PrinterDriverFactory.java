/*
 * Turns printer configuration into a ready printer driver. One getDriver overload picks a
 * constructor by the exact class of a PrinterDescriptor's driver descriptor; the other picks by
 * the numeric type of a Printer record. Both delegate to private create methods. Any exception
 * thrown inside that dispatch is logged and replaced by an UnknownPrinterDriver, so callers get a
 * driver object once the initial null checks pass. The shared static state is a rolling data file
 * counter, handed to each LPR-style driver, and the work directory, which is read from the spooler
 * configuration once and then reused by the file drivers.
 */
package com.lh.spooler;

import com.lh.spooler.printer2.PrinterDriverInt;
import com.lh.spooler.printer2.UnknownPrinterDriver;
import com.lh.spooler.printer2.aki.AKIPrinterDriver;
import com.lh.spooler.printer2.docxworld.DocxworldFTPPrinterDriver;
import com.lh.spooler.printer2.docxworld.DocxworldFilePrinterDriver;
import com.lh.spooler.printer2.docxworld.DocxworldSFTPPrinterDriver;
import com.lh.spooler.printer2.fax.FaxPrinterDriver;
import com.lh.spooler.printer2.file.FilePrinterDriver;
import com.lh.spooler.printer2.file.FilePrinterPJLDriver;
import com.lh.spooler.printer2.ipds.IPDSPrinterDriver;
import com.lh.spooler.printer2.ipp.IPPPrinterDriver;
import com.lh.spooler.printer2.lpr.KonicaMinoltaPrinterDriver;
import com.lh.spooler.printer2.lpr.LPRPrinterDriver;
import com.lh.spooler.printer2.mail.MailPrinterDriver;
import com.lh.spooler.printer2.management.ManagementPrinterDriver;
import com.lh.spooler.printer2.oms2oms.OMS2OMSPrinterDriver;
import com.lh.spooler.printer2.omsremote.OMSRemoteFTPPrinterDriver;
import com.lh.spooler.printer2.omsremote.OMSRemoteFilePrinterDriver;
import com.lh.spooler.printer2.omsremote.OMSRemoteHTTPPrinterDriver;
import com.lh.spooler.printer2.raw.RAWPrinterDriver;
import com.lh.spooler.printer2.raw.RAWPrinterPJLDriver;
import com.lh.spooler.printer2.raw.RAWPrinterPJLFeedbackDriver;
import com.lh.spooler.workflow.JobHandlerUtil;

import de.welreren.spooler.http.HTTPService;
import de.welreren.spooler.printer.AbstractPrinterDriverDescriptor;
import de.welreren.spooler.printer.PrinterDescriptor;
import de.welreren.spooler.printer.aki.AKIPrinterDriverDescriptor;
import de.welreren.spooler.printer.docxworld.DocxworldFTPPrinterDriverDescriptor;
import de.welreren.spooler.printer.docxworld.DocxworldFilePrinterDriverDescriptor;
import de.welreren.spooler.printer.docxworld.DocxworldSFTPPrinterDriverDescriptor;
import de.welreren.spooler.printer.fax.FaxPrinterDriverDescriptor;
import de.welreren.spooler.printer.file.FilePrinterDriverDescriptor;
import de.welreren.spooler.printer.ipds.IPDSPrinterDriverDescriptor;
import de.welreren.spooler.printer.ipp.IPPPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.KonicaMinoltaPrinterDriverDescriptor;
import de.welreren.spooler.printer.lpr.LPRPrinterDriverDescriptor;
import de.welreren.spooler.printer.mail.MailPrinterDriverDescriptor;
import de.welreren.spooler.printer.management.ManagementPrinterDriverDescriptor;
import de.welreren.spooler.printer.oms2oms.OMS2OMSPrinterDriverDescriptor;
import de.welreren.spooler.printer.omsremote.OMSRemoteFTPPrinterDriverDescriptor;
import de.welreren.spooler.printer.omsremote.OMSRemoteFilePrinterDriverDescriptor;
import de.welreren.spooler.printer.omsremote.OMSRemoteHTTPPrinterDriverDescriptor;
import de.welreren.spooler.printer.raw.RAWPrinterDriverDescriptor;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * Diese Klasse erzeugt anhand des übergebenen Parameters PrinterDriver-Instanz.
 */
public class PrinterDriverFactory
{
    private static Logger log = Logger.getLogger("spooler.printer-driver-factory");
    /**
     * Bounds of the data file id counter shared by every LPR and Konica Minolta driver this class
     * creates.
     */
    private static final int INITIAL_DATA_FILE_ID = 0;
    private static final int DATA_FILE_ID_MAX_VALUE = 999;
    /**
     * Holds the last id handed out; it starts at 0, so the first call to getNextDataFileID returns
     * 1.
     */
    private static int dataFileID = INITIAL_DATA_FILE_ID;
    /**
     * Stays null until the first file printer driver is built, then caches the configured work
     * directory.
     */
    @Nullable
    private static Path workDirectory;

    /**
     * Liefert den naechsten DataFileID-Wert.
     */
    private static int getNextDataFileID()
    {
        // Wraps back to 0 instead of passing the maximum: after 998 comes 999, then 0, then 1, so
        // every id stays within 0 to 999.
        dataFileID = (dataFileID < DATA_FILE_ID_MAX_VALUE) ? dataFileID + 1 : INITIAL_DATA_FILE_ID;
        return dataFileID;
    }

    /**
     * Ermittelt den PrinterDriver anhand <code>aDescriptor</code> parameters
     *
     * @param aDescriptor   printer descriptor
     * @param aJob          optional job
     *
     * @return printer driver
     */
    public static PrinterDriverInt getDriver(PrinterDescriptor aDescriptor, SpoolJob aJob)
    {
        // These two checks run before the try block, so a null descriptor or null driver
        // descriptor reaches the caller as an IllegalArgumentException instead of becoming an
        // UnknownPrinterDriver.
        if(aDescriptor == null) throw new IllegalArgumentException("printer descriptor can't be NULL");
        AbstractPrinterDriverDescriptor driverDescriptor = aDescriptor.getDriverDescriptor();
        if(driverDescriptor == null) throw new IllegalArgumentException("printer driver descriptor can't be NULL");
        PrinterDriverInt res;
        try
        {
            // Matching compares exact classes, so a subclass of any of these descriptor types
            // matches no branch and ends in the else branch, which throws and therefore yields the
            // unknown driver.
            if (driverDescriptor.getClass().equals(FilePrinterDriverDescriptor.class))
            {
                // The output file name check inside createFilePrinterDriver throws within this
                // try, so a descriptor without a file name also leads to the unknown driver.
                res = createFilePrinterDriver((FilePrinterDriverDescriptor) driverDescriptor, aJob);
            }
            else if (driverDescriptor.getClass().equals(RAWPrinterDriverDescriptor.class))
            {
                res = createRAWPrinterDriver((RAWPrinterDriverDescriptor) driverDescriptor);
            }
            else if (driverDescriptor.getClass().equals(LPRPrinterDriverDescriptor.class))
            {
                res = createLPRPrinterDriver((LPRPrinterDriverDescriptor) driverDescriptor, aJob);
            }
            else if (driverDescriptor.getClass().equals(KonicaMinoltaPrinterDriverDescriptor.class))
            {
                res = createKonicaMinoltaPrinterDriver((KonicaMinoltaPrinterDriverDescriptor) driverDescriptor);
            }
            else if (driverDescriptor.getClass().equals(IPDSPrinterDriverDescriptor.class))
            {
                res = createIPDSPrinterDriver((IPDSPrinterDriverDescriptor) driverDescriptor);
            }
            else if (driverDescriptor.getClass().equals(IPPPrinterDriverDescriptor.class))
            {
                // IPP is the one branch that receives the whole PrinterDescriptor rather than its
                // driver descriptor, together with the spooler instance; without a job it gets a
                // new empty variable map.
                res = new IPPPrinterDriver(aDescriptor, aJob != null ? aJob.getVars() : new HashMap<>(), Spooler.getSpoolerInstance());
            }
            else if (driverDescriptor.getClass().equals(ManagementPrinterDriverDescriptor.class))
            {
                res = createManagementPrinterDriver((ManagementPrinterDriverDescriptor) driverDescriptor);
            }
            else if (driverDescriptor.getClass().equals(OMS2OMSPrinterDriverDescriptor.class))
            {
                res = createOMS2OMSPrinterDriver((OMS2OMSPrinterDriverDescriptor) driverDescriptor);
            }
            else if (driverDescriptor.getClass().equals(FaxPrinterDriverDescriptor.class))
            {
                // When a job exists, its variables are handed to the driver; otherwise these
                // constructors receive a new empty map.
                res = new FaxPrinterDriver((FaxPrinterDriverDescriptor) driverDescriptor, aJob != null ? aJob.getVars() : new HashMap<>());
            }
            else if (driverDescriptor.getClass().equals(MailPrinterDriverDescriptor.class))
            {
                res = new MailPrinterDriver((MailPrinterDriverDescriptor) driverDescriptor, aJob != null ? aJob.getVars() : new HashMap<>());
            }
            else if (driverDescriptor.getClass().equals(OMSRemoteFTPPrinterDriverDescriptor.class))
            {
                res = new OMSRemoteFTPPrinterDriver((OMSRemoteFTPPrinterDriverDescriptor) driverDescriptor, aJob != null ? aJob.getVars() : new HashMap<>());
            }
            else if (driverDescriptor.getClass().equals(OMSRemoteFilePrinterDriverDescriptor.class))
            {
                res = new OMSRemoteFilePrinterDriver((OMSRemoteFilePrinterDriverDescriptor) driverDescriptor, aJob != null ? aJob.getVars() : new HashMap<>());
            }
            else if (driverDescriptor.getClass().equals(OMSRemoteHTTPPrinterDriverDescriptor.class))
            {
                // The variables are chosen here, but host, port and protocol are filled in
                // afterwards by the helper.
                res = createOMSRemoteHTTPPrinterDriver((OMSRemoteHTTPPrinterDriverDescriptor) driverDescriptor, aJob != null ? aJob.getVars() : new HashMap<>());
            }
            else if (driverDescriptor.getClass().equals(AKIPrinterDriverDescriptor.class))
            {
                res = new AKIPrinterDriver((AKIPrinterDriverDescriptor) driverDescriptor);
            }
            else if (driverDescriptor.getClass().equals(DocxworldFilePrinterDriverDescriptor.class))
            {
                res = new DocxworldFilePrinterDriver((DocxworldFilePrinterDriverDescriptor) driverDescriptor, aJob != null ? aJob.getVars() : new HashMap<>());
            }
            else if (driverDescriptor.getClass().equals(DocxworldFTPPrinterDriverDescriptor.class))
            {
                res = new DocxworldFTPPrinterDriver((DocxworldFTPPrinterDriverDescriptor) driverDescriptor, aJob != null ? aJob.getVars() : new HashMap<>());
            }
            else if (driverDescriptor.getClass().equals(DocxworldSFTPPrinterDriverDescriptor.class))
            {
                res = new DocxworldSFTPPrinterDriver((DocxworldSFTPPrinterDriverDescriptor) driverDescriptor, aJob != null ? aJob.getVars() : new HashMap<>());
            }
            else
            {
                // Thrown inside the try so that the catch below handles it; an unmatched type
                // therefore also produces the unknown driver plus a logged warning.
                throw new RuntimeException("There is no suitable printer for type " + driverDescriptor.getClass());
            }
        }
        catch(Exception e)
        {
            // Catches any Exception from the branches, including failures in the helpers, and
            // returns the unknown driver. The warning keeps the cause in the log.
            res = createUnknownPrinterDriver();
            log.warn("Unable to create printer-driver. unknown-printer-driver will be used", e);
        }
        return res;
    }

    /**
     * Ermittelt den PrinterDriver anhand <code>aPrinterData</code> parameters
     *
     * @return Ausgabezieltreiber, der interne und externe Drucker ansteuern kann
     */
    public static PrinterDriverInt getDriver(Printer aPrinterData)
    {
        PrinterDriverInt res;
        try
        {
            // Typ 1 = FILE, 2 = RAW, 0 = LPR
            int printerType = aPrinterData.getTyp();
            if (printerType == 1)
            {
                res = createFilePrinterDriver(aPrinterData);
            }
            else if (printerType == 2)
            {
                res = createRAWPrinterDriver(aPrinterData);
            }
            else if (printerType == 0)
            {
                res = createLPRPrinterDriver(aPrinterData);
            }
            else
            {
                // Any type other than 0, 1 or 2, for example 3 or -1, ends here and is turned into
                // the unknown driver by the catch below.
                throw new RuntimeException("There is no suitable printer for type " + printerType);
            }
        }
        catch(Exception e)
        {
            // Same fallback as the descriptor overload: the exception is logged as a warning and
            // the caller still receives a driver.
            res = createUnknownPrinterDriver();
            log.warn("Unable to create printer-driver. unknown-printer-driver will be used", e);
        }
        return res;
    }

    /**
     * Protocol, host and port are not taken from the descriptor; they come from the public values
     * of the running spooler's HTTPService and are set after construction.
     */
    private static OMSRemoteHTTPPrinterDriver createOMSRemoteHTTPPrinterDriver(OMSRemoteHTTPPrinterDriverDescriptor aDescriptor, Map<String, String> aVars)
    {
        OMSRemoteHTTPPrinterDriver driver = new OMSRemoteHTTPPrinterDriver(aDescriptor, aVars);
        SpoolerInt sp = Spooler.getSpoolerInstance();
        HTTPService hs = sp.getHTTPService();
        driver.setProtocol(hs.getPublicProtocol());
        driver.setHost(hs.getPublicHost());
        driver.setPort(hs.getPublicPort());
        return driver;
    }

    /**
     * Liefert das Arbeitsverzeichnis; wird beim ersten Zugriff aus der Konfiguration gelesen.
     */
    @Nonnull
    private static Path getWorkDirectory()
    {
       // Read lazily on first use and then kept for the life of the class, so a later change to
       // the configured work directory does not reach newly created drivers.
       if (workDirectory == null)  workDirectory = Spooler.getSpoolerInstance().getConfig().getWorkDirectory();
       return workDirectory;
    }

    /**
     * Erzeugt den Treiber entsprechend den uebergebenen Parametern
     * @param aDriverDescriptor        Parameter fuer den zu erzeugenden Treiber (FILE-Printer). Darf nicht NULL sein
     * @param aJob                     Spooljob
     */
    @Nonnull
    private static PrinterDriverInt createFilePrinterDriver(@Nonnull FilePrinterDriverDescriptor aDriverDescriptor, @Nonnull SpoolJob aJob)
    {
       // The output file name must be set. It is passed through aJob.getNoVariableString before it
       // becomes the File, so this path needs a job.
       if(aDriverDescriptor.getOutputFileName() == null) throw new IllegalArgumentException("FilePrinterDriverDescriptor's outputFileName can't be NULL");
       File file = new File(aJob.getNoVariableString(aDriverDescriptor.getOutputFileName()));
       Path workDirectory = getWorkDirectory();
       boolean isAppendData = aDriverDescriptor.isAppendData();
       // PJL compatibility only chooses the driver class; the output file, work directory and
       // append flag are passed the same way to both.
       return (aDriverDescriptor.isPjlCompatible()) ? new FilePrinterPJLDriver(file, workDirectory, isAppendData) : new FilePrinterDriver(file, workDirectory, isAppendData);
    }

    /**
     * Erzeugt den Treiber entsprechend den uebergebenen Parametern
     */
    private static PrinterDriverInt createManagementPrinterDriver(ManagementPrinterDriverDescriptor aDriverDescriptor) throws Exception
    {
        // Nothing from the descriptor is used; the driver comes from
        // ManagementPrinterDriver.getInstance.
        return ManagementPrinterDriver.getInstance();
    }

    /**
     * Erzeugt den Treiber entsprechend den uebergebenen Parametern
     */
    private static PrinterDriverInt createOMS2OMSPrinterDriver(OMS2OMSPrinterDriverDescriptor aDriverDescriptor) throws Exception
    {
        // Protocol, host, port and the compression flag come from the descriptor, while the
        // OMS2OMS transport service comes from the running spooler.
        return new OMS2OMSPrinterDriver(Spooler.getSpoolerInstance().getOMS2OMSService(), aDriverDescriptor.getProtocol(),
                aDriverDescriptor.getHostName(), aDriverDescriptor.getPort(), aDriverDescriptor.isCompressData());
    }

    /**
     * Erzeugt den Treiber entsprechend den uebergebenen Parametern
     */
    private static PrinterDriverInt createRAWPrinterDriver(RAWPrinterDriverDescriptor aDriverDescriptor) throws Exception
    {
       int port;
       // A missing or non-numeric port falls back to 9100. For example, "abc" or null makes
       // parseInt throw and the port becomes 9100, while "9101" stays 9101.
       try { port = Integer.parseInt(aDriverDescriptor.getPort()); } catch(Exception e) { port = 9100; }
       PrinterDriverInt res;
       // The feedback driver needs both flags. Feedback enabled with PJL off gives the plain RAW
       // driver, and PJL on without feedback gives the PJL driver.
       if(aDriverDescriptor.isPjlFeedbackEnabled() && aDriverDescriptor.isPjlCompatible())
       {
           res = new RAWPrinterPJLFeedbackDriver(aDriverDescriptor.getHostName(), port);
       }
       else
       if(aDriverDescriptor.isPjlCompatible())
       {
           res = new RAWPrinterPJLDriver(aDriverDescriptor.getHostName(), port);
       }
       else
       {
           res = new RAWPrinterDriver(aDriverDescriptor.getHostName(), port);
       }
       return res;
    }

    /**
     * Erzeugt den Treiber entsprechend den uebergebenen Parametern
     */
    private static PrinterDriverInt createIPDSPrinterDriver(IPDSPrinterDriverDescriptor aDriver) throws Exception
    {
        // The work directory here comes from the IPDS descriptor, not from the cached spooler work
        // directory used by the file drivers.
        return new IPDSPrinterDriver(aDriver.getWorkDirectory(), aDriver.getProgramName());
    }

    /**
     * Erzeugt den Treiber entsprechend den uebergebenen Parametern
     */
    private static PrinterDriverInt createKonicaMinoltaPrinterDriver(KonicaMinoltaPrinterDriverDescriptor aDriverDescriptor) throws Exception
    {
       int port;
       // Uses the same port default as the LPR path: 515 when the port string does not parse. The
       // timeout defaults to 60000 when its string does not parse.
       try { port = Integer.parseInt(aDriverDescriptor.getPort()); } catch(Exception e) { port = 515; }
       long timeout;
       try { timeout = Long.parseLong(aDriverDescriptor.getTimeout()); } catch(Exception e) { timeout = 60000L; }
       // Each created driver takes the next data file id. The anonymous subclass supplies job
       // lookup by delegating to JobHandlerUtil.getJob.
       KonicaMinoltaPrinterDriver res = new KonicaMinoltaPrinterDriver(aDriverDescriptor.getHostName(), port, getNextDataFileID())
       {
          @Override
          public SpoolJob getJob(JobLocator aJobLocator)
          {
             return JobHandlerUtil.getJob(aJobLocator);
          }
       };
       // The queue name is passed on exactly as stored in the descriptor, without being resolved
       // against a job as in the LPR path.
       res.setQueueName(aDriverDescriptor.getQueue());
       res.setDataFileFirst(aDriverDescriptor.isDataFileFirst());
       res.setStandardPortsOnly(aDriverDescriptor.isStandardPortsOnly());
       res.setTimeoutEnabled(aDriverDescriptor.isTimeoutEnabled());
       // The timeout value is set whether or not timeouts are enabled; the enabled flag is passed
       // separately above.
       res.setTimeout(timeout);
       return res;
    }

    /**
     * Erzeugt den Treiber entsprechend den uebergebenen Parametern
     */
    private static PrinterDriverInt createLPRPrinterDriver(LPRPrinterDriverDescriptor aDriverDescriptor, SpoolJob aJob) throws Exception
    {
       int port;
       try { port = Integer.parseInt(aDriverDescriptor.getPort()); } catch(Exception e) { port = 515; }
       // Like the Konica Minolta driver, this takes the next data file id and resolves jobs
       // through JobHandlerUtil in an anonymous subclass.
       LPRPrinterDriver res = new LPRPrinterDriver(aDriverDescriptor.getHostName(), port, getNextDataFileID())
       {
          @Override
          public SpoolJob getJob(JobLocator aJobLocator)
          {
             return JobHandlerUtil.getJob(aJobLocator);
          }
       };
       String queueName = aDriverDescriptor.getQueue();
       // A null queue becomes an empty string without touching the job. Otherwise the name is
       // passed through the job's getNoVariableString, so aJob is only used when a queue is
       // configured.
       queueName = queueName == null ? "": aJob.getNoVariableString(queueName);
       res.setQueueName(queueName);
       res.setPjlCompatible(aDriverDescriptor.isPjlCompatible());
       res.setDataFileFirst(aDriverDescriptor.isDataFileFirst());
       res.setStandardPortsOnly(aDriverDescriptor.isStandardPortsOnly());
       return res;
    }

    /**
     * Erzeugt den UnknownPrinterDriver
     */
    private static PrinterDriverInt createUnknownPrinterDriver()
    {
       return new UnknownPrinterDriver();
    }

    /**
     * Erzeugt den Treiber entsprechend den uebergebenen Parametern
     * @param aPrinterData        Parameter fuer den zu erzeugenden Treiber (FILE-Printer). Darf nicht NULL sein
     */
    @Nonnull
    private static PrinterDriverInt createFilePrinterDriver(@Nonnull Printer aPrinterData)
    {
       // On this path the printer's resource string is used as the output file as it stands, with
       // no job-based resolution, and isPJLActiv picks the PJL variant.
       File output = new File(aPrinterData.getResource());
       Path workDirectory = getWorkDirectory();
       boolean isAppendData = aPrinterData.isFileAppend();
       return (aPrinterData.isPJLActiv()) ? new FilePrinterPJLDriver(output, workDirectory, isAppendData) : new FilePrinterDriver(output, workDirectory, isAppendData);
    }

    /**
     * Erzeugt den Treiber entsprechend den uebergebenen Parametern
     */
    private static PrinterDriverInt createRAWPrinterDriver(Printer aPrinterData) throws Exception
    {
       PrinterDriverInt res = null;
       String hostName = aPrinterData.getHost();
       // The port is taken directly from the printer record, without the parse-and-default step
       // used for descriptors.
       int port = aPrinterData.getRAWPort();
       // Same choice as the descriptor path: feedback only when both the PJL request flag and the
       // PJL flag are set.
       if(aPrinterData.isPJLRequestActiv() && aPrinterData.isPJLActiv())
       {
          res = new RAWPrinterPJLFeedbackDriver(hostName, port);
       }
       else
       if(aPrinterData.isPJLActiv())
       {
          res = new RAWPrinterPJLDriver(hostName, port);
       }
       else
       {
          res = new RAWPrinterDriver(hostName, port);
       }
       return res;
    }

    /**
     * Erzeugt den Treiber entsprechend den uebergebenen Parametern
     */
    private static PrinterDriverInt createLPRPrinterDriver(final Printer aPrinterData)
    {
       // Instead of calling setters, this anonymous subclass overrides the getters. Queue name,
       // PJL flag, data-file order and port restriction are therefore read from aPrinterData on
       // each call. The parameter is final so the inner class can capture it.
       return new LPRPrinterDriver(aPrinterData.getHost(), aPrinterData.getLPDPort(), getNextDataFileID())
       {
          @Override
          public SpoolJob getJob(JobLocator aJobLocator)
          {
             // Job lookup is delegated to JobHandlerUtil, as in the descriptor-based LPR driver.
             return JobHandlerUtil.getJob(aJobLocator);
          }

          @Override
          public String getQueueName()
          {
             return aPrinterData.getQueue();
          }

          @Override
          public boolean isPjlCompatible()
          {
             return aPrinterData.isPJLActiv();
          }

          @Override
          public boolean isDataFileFirst()
          {
             return aPrinterData.isDataFileFirst();
          }

          @Override
          public boolean isStandardPortsOnly()
          {
             return aPrinterData.isFixSendPorts();
          }
       };
    }

}
