/*
 * Fetches one file from one or more URLs and joins the pieces into a single temporary file. Each
 * URL is fetched in turn, with up to five attempts, into its own temp file, and its body is
 * checked against a Content-MD5 header when the server sends one; joinFiles then appends all later
 * pieces to the first and deletes them. A FatalIOException ends the retrying at once, while any
 * other IOException, including an MD5 mismatch, leads to another attempt.
 */
package de.welreren.spooler.http;

import de.welreren.util.FileUtil;
import de.welreren.util.HashUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Performs multipart download of one file from a list of URIs.
 * 
 */
public final class HTTPDownloader {

	private static final Logger log = Logger.getLogger("spooler.http.file-download.service.downloader");
	private static final String MD5_HEADER_NAME = "Content-MD5";

	private final HttpClient httpClient;

	private final int retryAttempts = 5;

	public HTTPDownloader(HttpClient aHttpClient) {
		this.httpClient = aHttpClient;
	}

	/**
	 * Pieces are fetched one after another and joined in list order; an empty list makes joinFiles
	 * throw IndexOutOfBoundsException.
	 */
	public File download(List<String> aSourceURIs, Header aHeader) throws IOException {
		List<File> files = new ArrayList<File>();
		for (String uri : aSourceURIs) {
			files.add(this.download(uri, aHeader));
		}
		return joinFiles(files);
	}

	private File download(String aSourceURI, Header aHeader) throws IOException {
		File file = null;
		// Attempts follow each other with no pause; after five failures the loop ends with a plain
		// IOException.
		for (int retry = 0; retry < this.retryAttempts; retry++) {
			try {
				HttpMethod method = new GetMethod(aSourceURI);
				if (aHeader != null) {
					method.setRequestHeader(aHeader);
				}
				executeMethod(method);
				file = getTargetFile();
				writeToFile(file, method);
				return file;
			} catch (FatalIOException e) {
				// Rethrows the wrapped cause, such as the temp-file error, or the fatal exception
				// itself when the cause is a bad status.
				IOException exception = (e.cause != null) ? e.cause : e;
				log.error("can't download " + aSourceURI + " because of fatal io exception", exception);
				throw exception;
			} catch (IOException e) {
				log.warn("attempt #" + (retry + 1) + " of " + this.retryAttempts
						+ " to download " + aSourceURI + " is unsuccessful", e);
				// Deletes the partial piece so that the next attempt starts with a fresh temp
				// file.
				if (file != null && file.exists()) {
					file.delete();
				}
			}
		}
		throw new IOException("can't download " + aSourceURI + " after " + this.retryAttempts
				+ " attempts");
	}

	private static void writeToFile(File aFile, HttpMethod aMethod) throws IOException {
		// The output stream is closed last, so the MD5 check in its close runs only after the
		// whole body has been copied, and a mismatch surfaces here as an IOException.
		try (OutputStream out = getOutputStream(aFile, getMD5String(aMethod))) {
			try (InputStream in = new BufferedInputStream(aMethod.getResponseBodyAsStream())) {
				IOUtils.copyLarge(in, out);
			}
		}
	}

	/**
	 * Uses the first element of the Content-MD5 header as a hex or base64 digest (the element
	 * parsing cuts base64 "==" padding off at the '='); with no header or no element, nothing is
	 * checked.
	 */
	private static String getMD5String(HttpMethod aMethod) {
		return aMethod.getResponseHeader(MD5_HEADER_NAME) == null ? null : aMethod
				.getResponseHeader(MD5_HEADER_NAME).getElements().length == 0 ? null : aMethod
				.getResponseHeader(MD5_HEADER_NAME).getElements()[0].getName();
	}

	private void executeMethod(HttpMethod aMethod) throws IOException, FatalIOException {
		int statusCode = this.httpClient.executeMethod(aMethod);
		// Only 200 is accepted; any other status, 206 or 404 alike, is fatal and is not retried.
		if (statusCode != HttpURLConnection.HTTP_OK) {
			throw new FatalIOException("can't download file '" + aMethod.getURI()
					+ "' because of invalid server response: " + statusCode);
		}
	}

	private static File joinFiles(List<File> aFiles) throws IOException {
		// The first piece becomes the result and is opened in append mode; with only one piece it
		// is returned untouched.
		File result = aFiles.remove(0);
		if (aFiles.isEmpty()) {
			return result;
		}

		try (FileOutputStream outStream = new FileOutputStream(result, true); FileChannel out = outStream.getChannel()) {
			for (File file : aFiles) {
				try (FileChannel in = new FileInputStream(file).getChannel()) {
					// transferTo may move fewer bytes than requested in one call, so it is repeated until
					// the whole file is appended.
					long size = in.size();
					long position = 0;
					while (position < size) {
						position += in.transferTo(position, size - position, out);
					}
				}
				FileUtil.deleteSilently(file);
			}
		}
		return result;
	}

	private static File getTargetFile() throws FatalIOException {
		try {
			return File.createTempFile("download", ".spo");
		} catch (IOException e) {
			throw new FatalIOException("can't create temporary file", e);
		}
	}

	/**
	 * Open failures become IllegalStateException, which is not an IOException and so escapes the
	 * retry loop in download.
	 */
	private static OutputStream getOutputStream(File aFile, @Nullable String aMD5String) {
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(aFile));
			return aMD5String == null ? out : new MD5VerifyingOutputStream(out, aMD5String);
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("can't locate temporary file for downloading", e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("can't initiate message digest for MD5 checks", e);
		}
	}

	private static final class FatalIOException extends IOException {
		private static final long serialVersionUID = 1L;
		/**
		 * Kept separately so that download can rethrow the underlying error; it is null for a
		 * status failure.
		 */
		public final IOException cause;

		public FatalIOException(String aMessage, IOException aException) {
			super(aMessage, aException);
			this.cause = aException;
		}

		public FatalIOException(String aMessage) {
			super(aMessage);
			this.cause = null;
		}
	}

	private static final class MD5VerifyingOutputStream extends DigestOutputStream {
		private final String md5String;

		public MD5VerifyingOutputStream(OutputStream aStream, String aMD5String)
				throws NoSuchAlgorithmException {
			super(aStream, MessageDigest.getInstance("MD5"));
			this.md5String = aMD5String;
		}

		@Override
		public void close() throws IOException {
			// super.close flushes and closes the file first; the digest covers every byte written
			// through this stream.
			super.close();
			byte[] digest = this.getMessageDigest().digest();
			// The check passes if the header equals the hex digest ignoring case, or equals the
			// unpadded base64 digest exactly; otherwise the IOException makes download retry.
			if (!this.md5String.equalsIgnoreCase(HashUtil.hex(digest))
					&& !this.md5String.equals(Base64.getEncoder().withoutPadding().encodeToString(digest))) {
				throw new IOException("written md5 checkum mismatch control md5 checksum");
			}
		}
	}
}
