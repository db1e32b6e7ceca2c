/*
 * Serves CSV monitoring rows whose timestamp is at or after a "from" instant. The rows are read
 * from rolled files that all start with the configured file name. The request parameter is read
 * either as epoch milliseconds or as a date in dateFormatter's pattern. trimUnnecessaryFiles walks
 * the files newest first and keeps only those that can hold rows from that instant on; a streaming
 * pass then copies rows from the first match onward. Both passes subclass FilesProcessor, which
 * opens each file in turn, hands its reader to process and stops when process returns false.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetSpoolerMonitorData extends AbstractHttpServlet {

	private final Logger log = Logger.getLogger("spooler.http.servlet.monitor-data");

	private static final long serialVersionUID = 1L;
	
	/**
	 * Pattern is year-day-month; timestamps in the CSV and the "from" parameter must use that
	 * order. SimpleDateFormat is not thread-safe and this instance is shared by all requests to
	 * the servlet, so it parses under its own lock.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss");

	@Override
	protected boolean isResourceRequiresSignature() {
		return false;
	}

	@Override
	protected boolean isResourceHiddenInPCIMode() {
		return true;
	}

	@Override
	protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
		
		addNoCacheHeaders(aResponse);
		ServletUtil.setAccessControlAllowOriginHeader(aResponse);
		aResponse.setHeader("Access-Control-Allow-Methods", "GET");
		aResponse.setContentType("text/csv");

		// The default of 0 stands for "no from given", so every row of every file is sent.
		long from = getTimestampParameter(aRequest, "from", 0);

		try (PrintWriter out = aResponse.getWriter()) {

			String path = Config.getProperty("spooler.history-monitor.file", "..//log//monitor.csv");
			File patternFile = new File(path);

			File workDir = patternFile.getParentFile();
			final String fileNamePattern = patternFile.getName();
			// Every file in the configured path's parent folder whose name begins with that path's
			// file name is a candidate; with the default path, both monitor.csv and monitor.csv.1
			// match.
			File dataFiles[] = workDir.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File aPathname) {
					return aPathname.getName().startsWith(fileNamePattern);
				}
			});
			
			List<File> files = dataFiles != null ? Arrays.asList(dataFiles) : new ArrayList<File>();
			List<File> trimmedFiles = trimUnnecessaryFiles(files, from);
			
			new FilesProcessor(log) {
				
				// The flag lives in the anonymous instance, so once a row at or after from is seen
				// it stays true for the rest of this file and for all later files.
				boolean isFirstFound = false;

				@Override
				protected boolean process(BufferedReader aReader) throws NoSuchElementException, ParseException, IOException {
					String csvLine = null;
					while ((csvLine = aReader.readLine()) != null) {
						
						// The assignment sets the flag for good. After that, rows are written
						// without parsing their date, so only the rows before the first match must
						// start with a parseable timestamp. Rows are taken to be in time order.
						if (isFirstFound || (isFirstFound = (getDate(csvLine).getTime() >= from))) {
							out.write(csvLine);
							out.write("\n");
						}
					}
					out.flush();
					return true; // always process all files.
				}
				
			}.processFiles(trimmedFiles);
		}
		catch (Exception e) {
			processException(e, aResponse, "GET");
		}
	}
	
	private List<File> trimUnnecessaryFiles(List<File> aFiles, long aFrom) throws FileNotFoundException, IOException {
		List<File> result = new ArrayList<File>();
		List<File> reversedFiles = new ArrayList<File>(aFiles);
		// Sorted by last-modified time, newest first.
		Collections.sort(reversedFiles,  new Comparator<File>() {

			@Override
			public int compare(File aLeft, File aRight) {
				return Long.compare(aRight.lastModified(), aLeft.lastModified());
			}
		});

		new FilesProcessor(log) {
			
			@Override
			public void preprocess(File aFile) {
				// The file is added before its first line is read, so the file that ends the walk
				// is kept as well.
				result.add(aFile);
			}
			
			@Override
			protected boolean process(BufferedReader aReader) throws NoSuchElementException, ParseException, IOException {
				String firstLine = aReader.readLine();
				// An empty file gives a null first line; keep it and continue with older files.
				if (firstLine == null) {
					return true;
				}
				// Returning false stops at the first file that begins at or before aFrom, because
				// older files can't hold wanted rows. Example: files begin at 10:00, 12:00 and
				// 14:00 and aFrom is 13:00. The 14:00 file continues the walk, the 12:00 file is
				// kept and stops it, and the reversal yields 12:00 then 14:00.
				return aFrom < getDate(firstLine).getTime();
			}
			
		}.processFiles(reversedFiles);
		
		// Restores oldest-first order so that rows are streamed in time order.
		Collections.reverse(result);
		return result;
	}
	
	private Date getDate(String aCsvLine) throws NoSuchElementException, ParseException {
		String dateStr;
		try (Scanner scanner = new Scanner(aCsvLine)) {
			// The timestamp is the first ';'-separated field. A line without ';' is taken whole,
			// and an empty line makes next throw NoSuchElementException.
			dateStr = scanner.useDelimiter(";").next();
		}
		synchronized (dateFormatter) {
			return dateFormatter.parse(dateStr);
		}
	}

	private long getTimestampParameter(HttpServletRequest aRequest, String aParameterName, long aDefaultValue) {
		String value = aRequest.getParameter(aParameterName);
		if (value == null) {
			return aDefaultValue;
		}
		
		try {
			// A purely numeric value is always read as milliseconds; the date pattern is tried
			// only after that fails.
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			try {
				Date date;
				synchronized (dateFormatter) {
					date = dateFormatter.parse(value);
				}
				return date.getTime();
			}	catch (ParseException e2) {
				throw new IllegalArgumentException("parameter["+aParameterName+"] value ("+value+") is not a timestamp value");
			}
		}
	}
	
	private static abstract class FilesProcessor {
		
		private final Logger log;
		
		public FilesProcessor(Logger aLog) {
			this.log = aLog;
		}
		
		protected abstract boolean process(BufferedReader aReader) throws NoSuchElementException, ParseException, IOException ;

		protected void preprocess(File aFile) {
		}
		
		/**
		 * Date read or parse failures are logged and rethrown as IllegalStateException naming the
		 * file. IOException passes through unchanged.
		 */
		public void processFiles(List<File> aFiles) throws FileNotFoundException, IOException {
			
			for (File file : aFiles) {
				preprocess(file);
				try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
					if (! process(reader)) {
						return;
					}
				}
				catch (NoSuchElementException e) {
					String msg = "date cannot be read in file["+file.getName()+"]";
					log.error(msg, e);
					throw new IllegalStateException(msg);
				}
				catch (ParseException e) {
					String msg = "date cannot be parsed in file["+file.getName()+"]";
					log.error(msg, e);
					throw new IllegalStateException(msg);
				}
			}
		}
	}
}
