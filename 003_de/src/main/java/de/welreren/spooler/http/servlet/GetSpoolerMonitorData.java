package de.welreren.spooler.http.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This servlet serves the monitoring data stored in .csv files
 *
 */
public class GetSpoolerMonitorData extends AbstractHttpServlet {

	private static final Logger log = Logger.getLogger("spooler.http.servlet.monitor-data");

	/** Generated serial UID */
	private static final long serialVersionUID = 1L;

	/** File format details */
	private final FormatDescriptor descriptor;

	@Override
	protected boolean isResourceRequiresSignature() {
		return false;
	}

	@Override
	protected boolean isResourceHiddenInPCIMode() {
		return true;
	}

	/** Class constructor */
	public GetSpoolerMonitorData() {
		// The pattern puts the day before the month, so it must match how the CSV lines are
		// written. SimpleDateFormat is not thread-safe, and this single instance is shared by
		// every request the servlet handles, so it parses under its own lock.
		final SimpleDateFormat csvDateFormatter = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss");
		this.descriptor = new FormatDescriptor() {

			@Override
			public long getTimestamp(@Nonnull final String aLine) {
				try (final Scanner scanner = new Scanner(aLine)) {
					// Only the first ';' field holds the date. An empty line throws
					// NoSuchElementException from next().
					final String dateStr = scanner.useDelimiter(";").next();
					synchronized (csvDateFormatter) {
						return csvDateFormatter.parse(dateStr).getTime();
					}
				} catch (final ParseException aE) {
					// A line whose date does not parse gets -1, so it sorts before any "from"
					// value of zero or more and never opens the output.
					return -1;
				}
			}

			@Override
			@Nonnull
			public String getContentType() {
				return "text/csv";
			}

			@Override
			@Nonnull
			public Path getLogFilePath() {
				return getSpooler().getConfig().getLogsDirectory().resolve("monitor.csv");
			}

		};
	}

	@Override
	protected void serveGetRequest(final HttpServletRequest aRequest, final HttpServletResponse aResponse) throws Exception {
		addNoCacheHeaders(aResponse);
		ServletUtil.setAccessControlAllowOriginHeader(aResponse);
		aResponse.setHeader("Access-Control-Allow-Methods", "GET");
		aResponse.setContentType(descriptor.getContentType());
		// A bad "from" value is parsed before the try block, so its IllegalArgumentException
		// bypasses processException.
		final long from = getTimestampParameter(aRequest);
		try (final PrintWriter out = aResponse.getWriter()) {
			final File patternFile = descriptor.getLogFilePath().toFile();
			final File workDir = patternFile.getParentFile();
			final String fileNamePattern = patternFile.getName();
			// Every file whose name starts with "monitor.csv" in the logs directory is collected,
			// so rotated copies with suffixes are included.
			final File[] dataFiles = workDir.listFiles(aPath -> aPath.getName().startsWith(fileNamePattern));
			final List<File> files = dataFiles != null ? Arrays.asList(dataFiles) : new ArrayList<>();
			final List<File> trimmedFiles = trimUnnecessaryFiles(files, from);
			new FilesProcessor(log) {
				boolean isFirstFound = false;

				@Override
				protected boolean process(final BufferedReader aReader) throws NoSuchElementException, IOException {
					String line;
					while ((line = aReader.readLine()) != null) {
						// Lines are skipped only until the first one at or after "from". From then
						// on every line is copied, so later lines with older or unparsable dates
						// still get through.
						if (!isFirstFound
								&& !(isFirstFound = descriptor.getTimestamp(line) >= from)) {
							continue;
						}
						out.write(line);
						out.write("\n");
					}
					out.flush();
					return true;
				}

			}.processFiles(trimmedFiles);
		} catch(final Exception aE) {
			processException(aE, aResponse, "GET");
		}
	}

	/**
	 * Files are walked from newest to oldest by modification time, and each one is kept. The walk
	 * stops after the first file whose first line is older than "from", or which is empty, so that
	 * file is the oldest one kept.
	 */
	private List<File> trimUnnecessaryFiles(final List<File> aFiles, final long aFrom) throws IOException {
		// Trim unneeded files
		final List<File> result = new ArrayList<>();
		// Sort files by last update time (not file name, the time we need)
		final List<File> reversedFiles = new ArrayList<>(aFiles);
		reversedFiles.sort((aLeft, aRight) -> Long.compare(aRight.lastModified(), aLeft.lastModified()));
		// Analyze them and collect needed ones only
		new FilesProcessor(log) {

			@Override
			public void preprocess(final File aFile) {
				result.add(aFile);
			}

			@Override
			protected boolean process(final BufferedReader aReader) throws NoSuchElementException, IOException {
				final String line = aReader.readLine();
				// A file is judged by its first line alone, which assumes the lines in each file
				// are in ascending date order.
				return line != null && aFrom <= descriptor.getTimestamp(line);
			}

		}.processFiles(reversedFiles);
		// The list is reversed back to oldest first, so the output stays in chronological order.
		Collections.reverse(result);
		return result;
	}

	private static long getTimestampParameter(final HttpServletRequest aRequest) {
		final String parameterName = "from";
		final String value = aRequest.getParameter(parameterName);
		if(value == null) {
			// With no "from" parameter the value is 0, so the whole history is sent.
			return 0;
		}
		try {
			return Long.parseLong(value);
		} catch(final NumberFormatException aE) {
			throw new IllegalArgumentException("parameter[" + parameterName + "] "
					+ "value (" + value + ") is not a timestamp value");
		}
	}

	/** Class to unify file processing logic */
	private static abstract class FilesProcessor {

		/** Attached logger */
		private final Logger log;

		/**
		 * Class constructor
		 *
		 * @param aLog Logger to use.
		 */
		public FilesProcessor(final Logger aLog) {
			this.log = aLog;
		}

		/**
		 * This method is called before the processing starts
		 *
		 * @param aFile File to preprocess
		 */
		protected void preprocess(final File aFile) {
			// does nothing
		}

		/**
		 * This method performs custom file content analysis
		 *
		 * @param aReader {@link BufferedReader} to read and process
		 * @return <code>true</code> if the process must continue with the next
		 * 			file, <code>false</code> - if we can safely stop importing files
		 * @throws NoSuchElementException if the date cannot be read in the file
		 * @throws ParseException if the date in the file cannot be parsed
		 * @throws IOException is thrown on any IO exception on the file
		 */
		protected abstract boolean process(final BufferedReader aReader) throws NoSuchElementException, ParseException, IOException;

		/**
		 * Processes files by preprocessing and processing them in order
		 *
		 * @param aFiles List of {@link File}s to process
		 * @throws IOException is thrown on any exception reading files
		 */
		public void processFiles(final List<File> aFiles) throws IOException {
			// Process every file in the given order until the processor asks to stop
			for(final File file : aFiles) {
				// preprocess runs before the file is opened, so a file that fails to open has
				// already been recorded.
				preprocess(file);
				try(final BufferedReader reader = new BufferedReader(new FileReader(file))) {
					if(!process(reader)) {
						break;
					}
				} catch (final NoSuchElementException aE) {
					final String msg = "date cannot be read in file[" + file.getName() + "]"; 
					log.error(msg, aE);
					// The logged cause is not attached to the thrown exception; only the message
					// carries through.
					throw new IllegalStateException(msg);
				} catch (final ParseException aE) {
					final String msg = "date cannot be parsed in file[" + file.getName() + "]"; 
					log.error(msg, aE);
					throw new IllegalStateException(msg);
				}
			}
		}

	}

	private interface FormatDescriptor {

		/**
		 * Extracts timestamp from the given record
		 * @param aLine Line to extract timestamp from
		 * @return timestamp
		 */
		long getTimestamp(@Nonnull String aLine);

		/**
		 * @return File path
		 */
		@Nonnull
		Path getLogFilePath();

		/**
		 * @return Content type corresponding to the given format
		 */
		@Nonnull
		String getContentType();

	}

}
