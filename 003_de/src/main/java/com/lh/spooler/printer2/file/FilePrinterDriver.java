/*
 * Writes a print job's data to an output path. Existing non-regular paths, such as device nodes,
 * are written in place; any other path is resolved against the work directory, written to a temp
 * file in the same directory and then moved over the destination. print opens the job stream,
 * sends it down one of these routes and reports the outcome through FeedbackReporter. Failures
 * travel as FilePrinterDriverException, which carries the feedback type to report. doPrint is the
 * hook subclasses override to wrap the payload, and one static TempFileFactory is shared by all
 * instances.
 */
package com.lh.spooler.printer2.file;

import com.lh.spooler.JobLocator;
import com.lh.spooler.printer2.AbstractPrinterDriver;
import com.lh.spooler.printer2.PrintJobCommand;
import com.lh.spooler.printer2.PrinterDriverFeedbackHandlerInt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

/**
 * Prints data to a regular file or to an existing special file
 */
public class FilePrinterDriver extends AbstractPrinterDriver {
	private static final Logger log = Logger.getLogger("spooler.printer.driver.file");

	private final Path destination;
	private final boolean isAppendData;
	private final boolean isSpecialFile;

	public FilePrinterDriver(@Nonnull File aOutputFile, @Nonnull Path aWorkDirectory, boolean aIsAppendData) {
		Path outputPath = aOutputFile.toPath();
		// A path counts as special only if it already exists and is not a regular file. A missing
		// path is treated as regular, so it will be created through the temp-file route.
		isSpecialFile = Files.exists(outputPath) && !Files.isRegularFile(outputPath);
		// Path.resolve returns an absolute outputPath unchanged, so only relative names end up
		// under the work directory.
		destination = isSpecialFile ? outputPath : aWorkDirectory.resolve(outputPath);
		isAppendData = aIsAppendData;
	}

	@Override
	public void print(@Nonnull PrintJobCommand aCommand, @Nonnull PrinterDriverFeedbackHandlerInt aDriverFeedback) {
		FeedbackReporter reporter = new FeedbackReporter(aDriverFeedback, aCommand.getJobLocator());
		// The source is closed by try-with-resources. The other failures are all wrapped, so an
		// IOException reaching the last catch comes from closing the stream; it is only logged and
		// sends no feedback.
		try (InputStream source = getInputStream(aCommand)) {
			if (isSpecialFile) {
				copyData(destination, source, aCommand);
			}
			else {
				copyDataWithTempFile(source, aCommand);
			}
			// The stopped flag is checked only after the data has been written, and it decides
			// between the printed and aborted feedback.
			if (!aCommand.isStopped()) {
				reporter.send("job printed", FeedbackType.PRINTED);
			}
			else {
				reporter.send("job aborted", FeedbackType.ABORTED);
			}
		}
		catch (FilePrinterDriverException e) {
			// Every FilePrinterDriverException is built with a non-null cause, so the cause's
			// message can be appended here.
			reporter.send(e.getMessage() + ": " + e.getCause().getMessage(), e.feedbackType);
		}
		catch (IOException e) {
			log.warn("error while closing stream", e);
		}
	}

	private void copyData(@Nonnull Path aDestination, @Nonnull InputStream aSource, @Nonnull PrintJobCommand aCommand) throws FilePrinterDriverException {
		List<OpenOption> options = new ArrayList<>();
		// With WRITE alone the existing special file is opened without create or truncate. Without
		// append mode the options list stays empty, and Files.newOutputStream then creates or
		// truncates the temp file. With APPEND it adds to the copy placed in the temp file.
		if (isSpecialFile) {
			options.add(StandardOpenOption.WRITE);
		}
		else if (isAppendData) {
			options.add(StandardOpenOption.APPEND);
		}

		try (OutputStream out = Files.newOutputStream(aDestination, options.toArray(new OpenOption[0]))) {
			doPrint(aSource, out, aCommand);
		}
		catch (Exception e) {
			// Any exception from doPrint, including one thrown by a subclass hook, is reported as
			// a delivery problem rather than a failure.
			throw new FilePrinterDriverException("unable to transfer data", e, FeedbackType.DELIVERY_PROBLEM);
		}
	}
	private void copyDataWithTempFile(@Nonnull InputStream aSource, @Nonnull PrintJobCommand aCommand) throws FilePrinterDriverException {
		TempFileFactory tempFileFactory = getTempFileFactory();

		// The temp file is created beside the destination, so the final move stays within one
		// directory.
		Path workingDir = destination.getParent();
		Path temp;
		try {
			if (Files.notExists(workingDir)) {
				Files.createDirectories(workingDir);
			}
			temp = tempFileFactory.createTempFile(workingDir);
		}
		catch (IOException e) {
			throw new FilePrinterDriverException("unable to create temporary file", e, FeedbackType.FAILED);
		}

		// In append mode the current output is copied to the temp file, so new data is appended to
		// it before it is moved over the destination.
		if (isAppendData && Files.exists(destination)) {
			try {
				// The destination stays in place until the temp file is moved over it.
				Files.copy(destination, temp, StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e) {
				throw new FilePrinterDriverException("unable to copy output file to temporary location", e, FeedbackType.FAILED);
			}
		}

		// If copying fails, the exception leaves here and the temp file stays in the working
		// directory; the previous output is still in the destination.
		copyData(temp, aSource, aCommand);

		try {
			Files.move(temp, destination, StandardCopyOption.ATOMIC_MOVE);
			// The destination gets group write permissions after the move, using the mode chosen
			// when the temp file was created.
			tempFileFactory.updateFilePermissions(destination);
		}
		catch (IOException e) {
			throw new FilePrinterDriverException("unable to write to destination", e, FeedbackType.FAILED);
		}
	}

	protected void doPrint(InputStream aSource, OutputStream aDestination, PrintJobCommand aCommand) throws Exception {
		copy(aSource, aDestination, aCommand);
	}

	@Nonnull
	private InputStream getInputStream(@Nonnull PrintJobCommand aCommand) throws FilePrinterDriverException {
		try {
			return aCommand.getDataStream();
		}
		catch (Exception e) {
			throw new FilePrinterDriverException("unable to open source stream", e, FeedbackType.FAILED);
		}
	}
	private static class FilePrinterDriverException extends Exception {
		private final FeedbackType feedbackType;

		private FilePrinterDriverException(@Nonnull String aMessage, @Nonnull Throwable aCause, @Nonnull FeedbackType aFeedbackType) {
			super(aMessage, aCause);
			feedbackType = aFeedbackType;
		}
	}

	private static class TempFileFactory {
		// POSIX support is detected on the first temporary file creation
		private Boolean isPosixSupported = null;
		private Set<PosixFilePermission> permissions = null;

		@Nonnull
		public Path createTempFile(@Nonnull Path aWorkingDir) throws IOException {
			if (isPosixSupported != null) {
				return isPosixSupported ? createPosixTempFile(aWorkingDir) : createRegularTempFile(aWorkingDir);
			}
			// The first call tries the POSIX attribute. UnsupportedOperationException from
			// Files.createTempFile means the file system rejects it, so the call falls back to a
			// plain temp file.
			try {
				Path result = createPosixTempFile(aWorkingDir);
				isPosixSupported = true;
				return result;
			}
			catch (UnsupportedOperationException e) { // NOSONAR
				isPosixSupported = false;
				return createRegularTempFile(aWorkingDir);
			}
		}
		public void updateFilePermissions(@Nonnull Path aTarget) throws IOException {
			// depending on the target Filesystem, make sure we have group write permissions
			if (isPosixSupported == null) {
				throw new IllegalStateException("Posix support should be known at this point");
			}
			if (isPosixSupported) {
				Files.setPosixFilePermissions(aTarget, Objects.requireNonNull(permissions));
			}
			else {
				// The false argument applies read and write to all users, not just the owner, on
				// file systems without POSIX modes.
				aTarget.toFile().setReadable(true, false);
				aTarget.toFile().setWritable(true, false);
			}
		}


		@Nonnull
		private Path createPosixTempFile(@Nonnull Path aWorkingDir) throws IOException {
			// Owner and group may read and write, others only read. The same set is kept for
			// updateFilePermissions.
			permissions = PosixFilePermissions.fromString("rw-rw-r--");
			return Files.createTempFile(aWorkingDir, null, ".tmp", PosixFilePermissions.asFileAttribute(permissions));
		}
		@Nonnull
		private Path createRegularTempFile(@Nonnull Path aWorkingDir) throws IOException {
			Path result =  Files.createTempFile(aWorkingDir, null, ".tmp");
			result.toFile().setReadable(true, false);
			result.toFile().setWritable(true, false);
			return result;
		}
	}

	private static TempFileFactory tempFileFactory = null;

	@Nonnull
	private static TempFileFactory getTempFileFactory() {
		if (tempFileFactory == null) {
			tempFileFactory = new TempFileFactory();
		}
		return tempFileFactory;
	}

	private enum FeedbackType {
		FAILED, PRINTED, ABORTED, DELIVERY_PROBLEM
	}

	private class FeedbackReporter {
		private final PrinterDriverFeedbackHandlerInt handler;
		private final JobLocator jobLocator;

		private FeedbackReporter(@Nonnull PrinterDriverFeedbackHandlerInt aHandler, @Nonnull JobLocator aJobLocator) {
			handler = aHandler;
			jobLocator = aJobLocator;
		}

		private void send(@Nonnull String aMessage, @Nonnull FeedbackType aFeedbackType) {
			try {
				// Each feedback type maps to its matching callback on the handler, passing the
				// reporter's job locator.
				switch (aFeedbackType) {
					case FAILED:
						onJobFailed(handler, jobLocator, aMessage);
						break;
					case DELIVERY_PROBLEM:
						onJobDeliveryProblem(handler, jobLocator, aMessage);
						break;
					case PRINTED:
						onJobPrinted(handler, jobLocator, aMessage);
						break;
					case ABORTED:
						onJobAborted(handler, jobLocator, aMessage);
						break;
				}
			}
			catch (Exception e) {
				// Feedback errors are only logged, so print does not throw because of a failing
				// handler.
				log.error("can't send feedback", e);
			}
		}
	}
}
