/*
 * Builds the printer driver descriptors the spooler offers, each filled with fixed defaults.
 * getDescriptorList creates a fresh instance of every descriptor type through the public create
 * methods, in a fixed order, and then sets the given locale on each. The create methods can also
 * be called alone to get one descriptor with its defaults. Defaults come from the constants below
 * or are written inline. Several constants are shared between descriptor types, so changing one
 * changes the defaults of each type that uses it.
 */
package de.welreren.spooler.printer;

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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/*
 * Do not put any complicated/configurable/dependent logic here.
 * It should be flat and stupid and not dependent on external configs
 * as good as possible. 
 * 
 */

public class PrinterDriverDescriptorRegistry {
    /**
     * All defaults are held as strings, as the descriptor setters receive them; this port is used
     * only by the OMS2OMS descriptor.
     */
    private static final String DEFAULT_OMS2OMS_PORT = "12100";
    /**
     * Shared, together with DEFAULT_LPR_QUEUE, by both descriptors of the lpr package; 515 is the
     * standard LPD port.
     */
    private static final String DEFAULT_LPR_PORT = "515";
    /**
     * 9100 is the usual port for raw socket printing and is set only on the RAW descriptor.
     */
    private static final String DEFAULT_RAW_PORT = "9100";
    private static final String DEFAULT_LPR_QUEUE = "LPT1";
    /**
     * Set only on the second descriptor of the lpr package; the plain LPR descriptor gets no
     * timeout here.
     */
    private static final String DEFAULT_TIMEOUT = "60000";
    /**
     * Standard SMTP port, set on the mail descriptor.
     */
    private static final String DEFAULT_SMTP_PORT = "25";
    /**
     * Standard IPP port, paired with DEFAULT_IPP_PATH on the IPP descriptor.
     */
    private static final String DEFAULT_IPP_PORT = "631";
    private static final String DEFAULT_IPP_PATH = ("");
    /**
     * Shared by the three OMS remote descriptors: file, FTP and HTTP.
     */
    private static final String DEFAULT_OMS_REMOTE_PORT = "62616";
    /**
     * Main port of the file, FTP and SFTP descriptors of one package; the FTP and SFTP variants
     * also get a separate FTP or SFTP port.
     */
    private static final String DEFAULT_DOCXWORLD_REMOTE_PORT = "80";
    /**
     * Standard FTP port, shared by both FTP variants.
     */
    private static final String DEFAULT_FTP_PORT = "21";
    /**
     * Standard SSH port, which SFTP runs over.
     */
    private static final String DEFAULT_SFTP_PORT = "22";

    /**
     * Factory method for getting a list of all PrinterDriverDescriptors.
     * 
     * @param aLocale
     *            the current locale to be set for the descriptors, must not be <code>null</code>
     * @return the list of PrinterDriverDescriptors, each having the default init values
     */
    public static Collection getDescriptorList(final Locale aLocale) {
        // Raw list: entries go in as their concrete types and are cast to
        // AbstractPrinterDriverDescriptor below, so each create method must return a subclass of
        // it or the loop throws ClassCastException. Callers see the insertion order.
        final List result = new ArrayList();

        // create entries!

        result.add(createDocxworldFilePrinterDriverDescriptor());
        result.add(createDocxworldFTPPrinterDriverDescriptor());
        result.add(createDocxworldSFTPPrinterDriverDescriptor());
        result.add(createFaxPrinterDriverDescriptor());
        result.add(createIPDSPrinterDriverDescriptor());
        result.add(createIPPPrinterDriverDescriptor());
        result.add(createKonicaMinoltaDriverDescriptor());
        result.add(createLPRPrinterDriverDescriptor());
        result.add(createMailPrinterDriverDescriptor());
        result.add(createManagementPrinterDriverDescriptor());
        result.add(createOMS2OMSPrinterDriverDescriptor());
        result.add(createAKIPrinterDriverDescriptor());
        result.add(createOMSRemoteFilePrinterDriverDescriptor());
        result.add(createOMSRemoteFTPPrinterDriverDescriptor());
        result.add(createOMSRemoteHTTPPrinterDriverDescriptor());
        result.add(createRAWPrinterDriverDescriptor());
        result.add(createFilePrinterDriverDescriptor());

        // and init with locale!
        final Iterator it = result.iterator();

        // Descriptors obtained from a create method alone get no locale from this class.
        while (it.hasNext()) {
            final AbstractPrinterDriverDescriptor desc = (AbstractPrinterDriverDescriptor) it.next();
            desc.setLocale(aLocale);
        }

        return result;
    }

    /**
     * Every create method returns a new instance per call, so changing one descriptor does not
     * affect any other list.
     */
    public static MailPrinterDriverDescriptor createMailPrinterDriverDescriptor() {
        final MailPrinterDriverDescriptor res = new MailPrinterDriverDescriptor();
        res.setSmtpPort(DEFAULT_SMTP_PORT);
        return res;
    }

    public static DocxworldFilePrinterDriverDescriptor createDocxworldFilePrinterDriverDescriptor() {
        final DocxworldFilePrinterDriverDescriptor res = new DocxworldFilePrinterDriverDescriptor();
        res.setPort(DEFAULT_DOCXWORLD_REMOTE_PORT);
        return res;
    }
    
    public static DocxworldFTPPrinterDriverDescriptor createDocxworldFTPPrinterDriverDescriptor() {
        final DocxworldFTPPrinterDriverDescriptor res = new DocxworldFTPPrinterDriverDescriptor();
        res.setPort(DEFAULT_DOCXWORLD_REMOTE_PORT);
        res.setFtpPort(DEFAULT_FTP_PORT);
        return res;
    }
    
    /**
     * Besides both ports, the SFTP variant gets timeout and retry entries in its generic
     * properties.
     */
    public static DocxworldSFTPPrinterDriverDescriptor createDocxworldSFTPPrinterDriverDescriptor() {
        final DocxworldSFTPPrinterDriverDescriptor res = new DocxworldSFTPPrinterDriverDescriptor();
        res.setPort(DEFAULT_DOCXWORLD_REMOTE_PORT);
        res.setSftpPort(DEFAULT_SFTP_PORT);
        // default timeout 30 seconds, 3 retries
        res.getProperties().setProperty("eoms.input.producer.sftp.timeout", String.valueOf(30000));
        res.getProperties().setProperty("eoms.input.producer.sftp.retries", String.valueOf(3));
        return res;
    }
    
    public static OMSRemoteHTTPPrinterDriverDescriptor createOMSRemoteHTTPPrinterDriverDescriptor() {
        final OMSRemoteHTTPPrinterDriverDescriptor res = new OMSRemoteHTTPPrinterDriverDescriptor();
        res.setPort(DEFAULT_OMS_REMOTE_PORT);
        return res;
    }

    public static OMSRemoteFTPPrinterDriverDescriptor createOMSRemoteFTPPrinterDriverDescriptor() {
        final OMSRemoteFTPPrinterDriverDescriptor res = new OMSRemoteFTPPrinterDriverDescriptor();
        res.setPort(DEFAULT_OMS_REMOTE_PORT);
        res.setFtpPort(DEFAULT_FTP_PORT);
        return res;
    }

    public static OMSRemoteFilePrinterDriverDescriptor createOMSRemoteFilePrinterDriverDescriptor() {
        final OMSRemoteFilePrinterDriverDescriptor res = new OMSRemoteFilePrinterDriverDescriptor();
        res.setPort(DEFAULT_OMS_REMOTE_PORT);
        return res;
    }

    /**
     * These host and port defaults are inline rather than constants, so they are shared with no
     * other descriptor.
     */
    public static AKIPrinterDriverDescriptor createAKIPrinterDriverDescriptor() {
        final AKIPrinterDriverDescriptor res = new AKIPrinterDriverDescriptor();
        res.setEomsHost("localhost");
        res.setEomsPort("8080");
        res.setJmsHost("localhost");
        res.setJmsPort("61616");
        return res;
    }

    /**
     * The fax, management, IPDS and file descriptors get no defaults here and keep whatever their
     * constructors set.
     */
    public static FaxPrinterDriverDescriptor createFaxPrinterDriverDescriptor() {
        return new FaxPrinterDriverDescriptor();
    }

    public static ManagementPrinterDriverDescriptor createManagementPrinterDriverDescriptor() {
        return new ManagementPrinterDriverDescriptor();
    }

    public static IPDSPrinterDriverDescriptor createIPDSPrinterDriverDescriptor() {
        return new IPDSPrinterDriverDescriptor();
    }

    public static IPPPrinterDriverDescriptor createIPPPrinterDriverDescriptor() {
        final IPPPrinterDriverDescriptor res = new IPPPrinterDriverDescriptor();
        res.setPort(DEFAULT_IPP_PORT);
        res.setPath(DEFAULT_IPP_PATH);
        return res;
    }

    public static FilePrinterDriverDescriptor createFilePrinterDriverDescriptor() {
        return new FilePrinterDriverDescriptor();
    }

    /**
     * Same port and queue as the LPR descriptor, plus the only timeout default in this registry.
     */
    public static KonicaMinoltaPrinterDriverDescriptor createKonicaMinoltaDriverDescriptor() {
        final KonicaMinoltaPrinterDriverDescriptor res = new KonicaMinoltaPrinterDriverDescriptor();
        res.setPort(DEFAULT_LPR_PORT);
        res.setQueue(DEFAULT_LPR_QUEUE);
        res.setTimeout(DEFAULT_TIMEOUT);
        return res;
    }

    public static LPRPrinterDriverDescriptor createLPRPrinterDriverDescriptor() {
        final LPRPrinterDriverDescriptor res = new LPRPrinterDriverDescriptor();
        res.setPort(DEFAULT_LPR_PORT);
        res.setQueue(DEFAULT_LPR_QUEUE);
        return res;
    }

    public static RAWPrinterDriverDescriptor createRAWPrinterDriverDescriptor() {
        final RAWPrinterDriverDescriptor res = new RAWPrinterDriverDescriptor();
        res.setPort(DEFAULT_RAW_PORT);
        return res;
    }

    /**
     * Sets DEFAULT_OMS2OMS_PORT.
     */
    public static OMS2OMSPrinterDriverDescriptor createOMS2OMSPrinterDriverDescriptor() {
        final OMS2OMSPrinterDriverDescriptor res = new OMS2OMSPrinterDriverDescriptor();
        res.setPort(DEFAULT_OMS2OMS_PORT);
        return res;

    }

}
