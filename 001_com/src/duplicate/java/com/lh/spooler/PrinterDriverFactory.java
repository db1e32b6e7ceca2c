/*
 * Turns a printer's configuration into a ready-to-use output driver, either from a descriptor
 * object (the first getDriver) or from a legacy Printer record (the second getDriver). Each public
 * entry point picks a private create method by descriptor class or numeric type, and that method
 * copies settings such as host, port, queue and PJL flags into the driver. Every failure inside
 * that selection is caught and turned into an UnknownPrinterDriver plus a warning, so callers
 * normally get a driver back rather than an exception. The LPR and Konica Minolta drivers share
 * one static data-file counter that wraps from 999 back to 0.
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
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PrinterDriverFactory
{
	/**
	 * Receives the warning logged whenever a driver cannot be built and the unknown driver is used
	 * instead.
	 */
	private static Logger log = Logger.getLogger("spooler.printer-driver-factory");

	private static final int INITIAL_DATA_FILE_ID = 0;
	private static final int DATA_FILE_ID_MAX_VALUE = 999;
	/**
	 * Shared by every LPR and Konica Minolta driver created through either getDriver overload; the
	 * value last handed out is kept here, so the first call returns 1, not 0.
	 */
	private static int dataFileID = INITIAL_DATA_FILE_ID;

	/**
	 * lpr und konica/minolta protokol verwenden die id 000, 001,...999, 000
	 */
	private static int getNextDataFileID()
	{
		// Increments until the maximum and then wraps: 998 gives 999, 999 gives 0, 0 gives 1; the
		// result always stays within 0 to 999.
		dataFileID = (dataFileID < DATA_FILE_ID_MAX_VALUE) ? (dataFileID + 1) : 0; 
		return dataFileID;
	}

	/**
	 * Konstruktion von aDescriptor nach echtem Treiber
	 * 
	 * @param aDescriptor
	 *            descriptor contains information about the type of the driver
	 * @return instance of driver or created UnknownPrinterDriver
	 */
	public static PrinterDriverInt getDriver(PrinterDescriptor aDescriptor, SpoolJob aJob)
	{
		// These two null checks sit outside the try block, so the IllegalArgumentException reaches
		// the caller instead of being replaced by an unknown driver.
		if (aDescriptor == null) // sollte nicht vorkommen
		{
			throw new IllegalArgumentException("printer descriptor can't be NULL");
		}

		// подготовка дескриптора принтера
		AbstractPrinterDriverDescriptor driverDescriptor = // tritt nicht auf,
															// muss aber abgesichert werden
		aDescriptor.getDriverDescriptor();
		if (driverDescriptor == null) // sollte nicht vorkommen
		{
			throw new IllegalArgumentException("printer driver descriptor can't be NULL");
		}

		PrinterDriverInt res;

		// Any exception from here on, including the deliberate one for an unsupported type and
		// NullPointerExceptions from a null job, ends in the catch below.
		try
		{
			// 1) вычисление класса PrinterDriverDescriptor + создание
			// соответствующего драйвера
			if (driverDescriptor.getClass().equals(FilePrinterDriverDescriptor.class))
			{
				res = createFilePrinterDriver((FilePrinterDriverDescriptor) driverDescriptor, aJob);
			} else if (driverDescriptor.getClass().equals(RAWPrinterDriverDescriptor.class))
			{
				res = createRAWPrinterDriver((RAWPrinterDriverDescriptor) driverDescriptor);
			} else if (driverDescriptor.getClass().equals(LPRPrinterDriverDescriptor.class))
			{
				res = createLPRPrinterDriver((LPRPrinterDriverDescriptor) driverDescriptor, aJob);
			} else if (driverDescriptor.getClass().equals(KonicaMinoltaPrinterDriverDescriptor.class))
			{
				res = createKonicaMinoltaPrinterDriver((KonicaMinoltaPrinterDriverDescriptor) driverDescriptor);
			} else if (driverDescriptor.getClass().equals(IPDSPrinterDriverDescriptor.class))
			{
				res = createIPDSPrinterDriver((IPDSPrinterDriverDescriptor) driverDescriptor);
			} else if (driverDescriptor.getClass().equals(IPPPrinterDriverDescriptor.class))
			{
				// Drivers that take job variables get a fresh empty map when no job is given, so
				// they can be built without a job.
				res = new IPPPrinterDriver(aDescriptor, ( aJob != null ? aJob.getVars() : new HashMap<String,String>()),Spooler.getSpoolerInstance().getIPPPrinterStateService());
				
			} else if (driverDescriptor.getClass().equals(ManagementPrinterDriverDescriptor.class))
			{
				res = createManagementPrinterDriver((ManagementPrinterDriverDescriptor) driverDescriptor);
			} else if (driverDescriptor.getClass().equals(OMS2OMSPrinterDriverDescriptor.class))
			{
				res = createOMS2OMSPrinterDriver((OMS2OMSPrinterDriverDescriptor) driverDescriptor);
			} else if (driverDescriptor.getClass().equals(FaxPrinterDriverDescriptor.class))
			{
				res = new FaxPrinterDriver((FaxPrinterDriverDescriptor) driverDescriptor, ( aJob != null ? aJob.getVars() : new HashMap<String,String>()));
				
			} else if (driverDescriptor.getClass().equals(MailPrinterDriverDescriptor.class))
			{
				res = new MailPrinterDriver((MailPrinterDriverDescriptor) driverDescriptor, ( aJob != null ? aJob.getVars() : new HashMap<String,String>()));
				
			} else if (driverDescriptor.getClass().equals(OMSRemoteFTPPrinterDriverDescriptor.class))
			{
				res = new OMSRemoteFTPPrinterDriver((OMSRemoteFTPPrinterDriverDescriptor) driverDescriptor, ( aJob != null ? aJob.getVars() : new HashMap<String,String>()));
				
			} else if (driverDescriptor.getClass().equals(OMSRemoteFilePrinterDriverDescriptor.class))
			{
				res = new OMSRemoteFilePrinterDriver((OMSRemoteFilePrinterDriverDescriptor) driverDescriptor, ( aJob != null ? aJob.getVars() : new HashMap<String,String>()));
				
			} else if (driverDescriptor.getClass().equals(OMSRemoteHTTPPrinterDriverDescriptor.class))
			{
				res = createOMSRemoteHTTPPrinterDriver((OMSRemoteHTTPPrinterDriverDescriptor) driverDescriptor, ( aJob != null ? aJob.getVars() : new HashMap<String,String>()));
				
			} else if (driverDescriptor.getClass().equals(AKIPrinterDriverDescriptor.class))
			{
				res = new AKIPrinterDriver((AKIPrinterDriverDescriptor) driverDescriptor);
				
			} else if (driverDescriptor.getClass().equals(DocxworldFilePrinterDriverDescriptor.class))
			{
				res = new DocxworldFilePrinterDriver((DocxworldFilePrinterDriverDescriptor) driverDescriptor, ( aJob != null ? aJob.getVars() : new HashMap<String,String>()));
				
			} else if (driverDescriptor.getClass().equals(DocxworldFTPPrinterDriverDescriptor.class))
			{
				res = new DocxworldFTPPrinterDriver((DocxworldFTPPrinterDriverDescriptor) driverDescriptor, ( aJob != null ? aJob.getVars() : new HashMap<String,String>()));
				
			} else if (driverDescriptor.getClass().equals(DocxworldSFTPPrinterDriverDescriptor.class))
			{
				res = new DocxworldSFTPPrinterDriver((DocxworldSFTPPrinterDriverDescriptor) driverDescriptor, ( aJob != null ? aJob.getVars() : new HashMap<String,String>()));
				
			} else
			{
				// Thrown only to reach the shared catch block; it does not escape this method.
				throw new RuntimeException("There is no suitable printer for type " + driverDescriptor.getClass());

			}

		} catch (Exception e)
		{
			// The cause is logged, but the caller only sees an UnknownPrinterDriver and cannot
			// tell which step failed.
			res = createUnknownPrinterDriver();
			log.warn("Unable to create printer-driver. unknown-printer-driver will be used", e);
		}
		return res;
	}
	
	
	
	/**
	 * Konstruktion des Treibers anhand der alten PrinterEntity
	 *
	 * @param aPrinterData
	 *            printer data contains the type of the driver
	 * @return instance of driver or created UnknownPrinterDriver
	 */
	public static PrinterDriverInt getDriver(Printer aPrinterData)
	{
		PrinterDriverInt res;

		try
		{
			// printer type: 1 = file, 2 = raw, 0 = lpd
			int printerType = aPrinterData.getTyp();
			{
				
				if (printerType == 1)
				{
					res = createFilePrinterDriver(aPrinterData);
				} else if (printerType == 2)
				{
					res = createRAWPrinterDriver(aPrinterData);
				} else if (printerType == 0)
				{
					res = createLPRPrinterDriver(aPrinterData);
				} else
				{
					throw new RuntimeException("There is no suitable printer for type " + printerType);

				}
			} 

		} catch (Exception e)
		{
			res = createUnknownPrinterDriver();
			log.warn("Unable to create printer-driver. unknown-printer-driver will be used", e);
		}
		return res;
	}

	private static OMSRemoteHTTPPrinterDriver createOMSRemoteHTTPPrinterDriver(OMSRemoteHTTPPrinterDriverDescriptor aDescriptor, Map<String,String> aVars)
	{
		// The protocol, host and port come from the spooler's HTTP service at creation time, so
		// the driver is configured with that service's public values rather than anything in the
		// descriptor.
		OMSRemoteHTTPPrinterDriver driver = new OMSRemoteHTTPPrinterDriver(aDescriptor,aVars);
		SpoolerInt sp=Spooler.getSpoolerInstance();
		HTTPService hs = sp.getHTTPService();
		driver.setProtocol(hs.getPublicProtocol());
		driver.setHost(hs.getPublicHost());
		driver.setPort(hs.getPublicPort());
		return driver;
		
	}

	private static PrinterDriverInt createFilePrinterDriver(FilePrinterDriverDescriptor aDriverDescriptor,
			SpoolJob aJob) throws Exception
	{

		// The explicit NullPointerException is caught by getDriver, so a missing output file name
		// also ends as an unknown driver.
		if (aDriverDescriptor.getOutputFileName() == null)
		{
			throw new NullPointerException("FilePrinterDriverDescriptor's outputFileName can't be NULL");
		}
		// The configured name is passed through the job's getNoVariableString before use; this
		// dereferences aJob, so a null job fails here and the caller gets an unknown driver.
		String fileName = aJob.getNoVariableString(aDriverDescriptor.getOutputFileName());
		File file = new File(fileName);
		FilePrinterDriver res;
		// FilePrinterPJLDriver is a FilePrinterDriver, which is why one variable can hold both,
		// and setAppendData applies to either.
		if (aDriverDescriptor.isPjlCompatible())
		{
			res = new FilePrinterPJLDriver(file);
		} else
		{
			res = new FilePrinterDriver(file);
		}
		res.setAppendData(aDriverDescriptor.isAppendData());
		return res;
	}

	private static PrinterDriverInt createManagementPrinterDriver(ManagementPrinterDriverDescriptor aDescriptor)
			throws Exception
	{
		// The descriptor is not read; the result is whatever ManagementPrinterDriver.getInstance()
		// returns.
		return ManagementPrinterDriver.getInstance();
	}

	private static PrinterDriverInt createOMS2OMSPrinterDriver(OMS2OMSPrinterDriverDescriptor aDescriptor)
			throws Exception
	{
		return new OMS2OMSPrinterDriver(Spooler.getSpoolerInstance().getOMS2OMSService(), aDescriptor.getProtocol(), aDescriptor.getHostName(), aDescriptor
				.getPort(), aDescriptor.isCompressData());
	}

	private static PrinterDriverInt createRAWPrinterDriver(RAWPrinterDriverDescriptor aDriverDescriptor)
			throws Exception
	{
		int port;
		try
		{
			// A null, empty or non-numeric port string fails to parse and falls back to 9100; for
			// example "abc" gives 9100 and "9101" gives 9101.
			port = Integer.parseInt(aDriverDescriptor.getPort());
		} catch (Exception e)
		{
			port = 9100;
		}
		PrinterDriverInt res;
		// The feedback driver needs both flags; with feedback enabled but PJL off, the plain RAW
		// driver is used.
		if (aDriverDescriptor.isPjlFeedbackEnabled() && aDriverDescriptor.isPjlCompatible())
		{
			res = new RAWPrinterPJLFeedbackDriver(aDriverDescriptor.getHostName(), port);
		} else if (aDriverDescriptor.isPjlCompatible())
		{
			res = new RAWPrinterPJLDriver(aDriverDescriptor.getHostName(), port);
		} else
		{
			res = new RAWPrinterDriver(aDriverDescriptor.getHostName(), port);
		}
		return res;
	}

	private static PrinterDriverInt createIPDSPrinterDriver(IPDSPrinterDriverDescriptor aDescriptor) throws Exception
	{
		return new IPDSPrinterDriver(aDescriptor.getWorkDirectory(), aDescriptor.getProgramName());
	}

	private static PrinterDriverInt createKonicaMinoltaPrinterDriver(
			KonicaMinoltaPrinterDriverDescriptor aDriverDescriptor) throws Exception
	{
		int port;
		try
		{
			// As in the LPR case, an unparsable port falls back to 515.
			port = Integer.parseInt(aDriverDescriptor.getPort());
		} catch (Exception e)
		{
			port = 515;
		}
		long timeout;
		try
		{
			// An unparsable timeout string falls back to 60000; it is applied below whether or not
			// isTimeoutEnabled is set.
			timeout = Long.parseLong(aDriverDescriptor.getTimeout());
		} catch (Exception e)
		{
			timeout = 60000;
		}
		// Each construction takes the next shared data-file ID, so even a driver that is later
		// thrown away advances the counter.
		KonicaMinoltaPrinterDriver res = new KonicaMinoltaPrinterDriver(aDriverDescriptor.getHostName(), port,
				PrinterDriverFactory.getNextDataFileID())
		{
			// The anonymous subclass supplies job lookup through JobHandlerUtil, so the driver can
			// find a SpoolJob from a JobLocator.
			public SpoolJob getJob(JobLocator aJobLocator)
			{
				return JobHandlerUtil.getJob(aJobLocator);
			}
		};
		// Unlike the LPR driver, the queue name is set as given, with no variable replacement and
		// no null-to-empty conversion.
		res.setQueueName(aDriverDescriptor.getQueue());
		res.setDataFileFirst(aDriverDescriptor.isDataFileFirst());
		res.setStandardPortsOnly(aDriverDescriptor.isStandardPortsOnly());
		res.setTimeoutEnabled(aDriverDescriptor.isTimeoutEnabled());
		res.setTimeout(timeout);
		return res;
	}

	private static PrinterDriverInt createLPRPrinterDriver(LPRPrinterDriverDescriptor aDriverDescriptor, SpoolJob aJob)
			throws Exception
	{
		int port;
		try
		{
			port = Integer.parseInt(aDriverDescriptor.getPort());
		} catch (Exception e)
		{
			port = 515;
		}
		LPRPrinterDriver res = new LPRPrinterDriver(aDriverDescriptor.getHostName(), port, getNextDataFileID())
		{
			public SpoolJob getJob(JobLocator aJobLocator)
			{
				return JobHandlerUtil.getJob(aJobLocator);
			}
		};

		String queueName = aDriverDescriptor.getQueue();
		// A null queue becomes the empty string; otherwise it is passed through the job's
		// getNoVariableString, so a null job with a configured queue throws and ends as an unknown
		// driver.
		queueName = queueName == null?"":aJob.getNoVariableString(queueName);
		res.setQueueName(queueName);
		res.setPjlCompatible(aDriverDescriptor.isPjlCompatible());
		res.setDataFileFirst(aDriverDescriptor.isDataFileFirst());
		res.setStandardPortsOnly(aDriverDescriptor.isStandardPortsOnly());
		return res;
	}

	private static PrinterDriverInt createUnknownPrinterDriver()
	{
		return new UnknownPrinterDriver();
	}
	
	
	private static PrinterDriverInt createFilePrinterDriver(Printer aPrinterData)
	{
		FilePrinterDriver res;
		// No append setting is applied here, unlike the descriptor-based file driver.
		if (aPrinterData.isPJLActiv())
		{
			// The resource string is used directly as the file path, with no variable replacement.
			res = new FilePrinterPJLDriver(new File(aPrinterData.getResource()));
		} else
		{
			res = new FilePrinterDriver(new File(aPrinterData.getResource()));
		}
		return res;
	}


	private static PrinterDriverInt createRAWPrinterDriver(Printer aPrinterData) throws Exception
	{
		PrinterDriverInt res = null;
		String hostName = aPrinterData.getHost();
		// The port is taken as stored, with no fallback value, unlike the descriptor-based RAW
		// driver.
		int port = aPrinterData.getRAWPort();
		// As with descriptors, the PJL feedback driver is chosen only when both the request flag
		// and PJL are active.
		if (aPrinterData.isPJLRequestActiv() && aPrinterData.isPJLActiv())
		{
			res = new RAWPrinterPJLFeedbackDriver(hostName,port);
		} else if (aPrinterData.isPJLActiv())
		{
			res = new RAWPrinterPJLDriver(hostName,port);
		} 
		else {
			res = new RAWPrinterDriver(hostName,port);
		}
		return res;
	}

	/**
	 * aPrinterData is final so the anonymous subclass below can keep a reference to it.
	 */
	private static PrinterDriverInt createLPRPrinterDriver(final Printer aPrinterData)
	{
		// The overridden getters read the Printer record on every call instead of copying values
		// once, so later changes to that record are seen by this driver.
		return new LPRPrinterDriver(aPrinterData.getHost(),aPrinterData.getLPDPort(), getNextDataFileID())
		{
			public SpoolJob getJob(JobLocator aJobLocator)
			{
				return JobHandlerUtil.getJob(aJobLocator);
			}

			public String getQueueName()
			{
				return (aPrinterData.getQueue());
			}

			public boolean isPjlCompatible()
			{
				return aPrinterData.isPJLActiv();
			}

			public boolean isDataFileFirst()
			{
				return aPrinterData.isDataFileFirst();
			}

			public boolean isStandardPortsOnly()
			{
				// The LPR driver's standard-ports setting is backed by the record's fix-send-ports
				// flag.
				return aPrinterData.isFixSendPorts();
			}
		};
	}


}
