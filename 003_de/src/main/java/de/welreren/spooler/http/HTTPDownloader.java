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
import java.nio.channels.FileChannel;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Downloads one or more URIs into temporary files, retrying transient failures and joining the
 * results into a single file.
 */
public final class HTTPDownloader {

  // *****************************/
  // constants / members
  // *****************************/

  private static final Logger log = Logger.getLogger("spooler.http.file-download.service.downloader");
  private static final String MD5_HEADER_NAME = "Content-MD5";

  private final HttpClient httpClient;
  private final int retryAttempts = 5;

  // *****************************/
  // constructor(s)
  // *****************************/

  /**
   * Constructor.
   *
   * @param aHttpClient To perform downloads by.
   */
  public HTTPDownloader(final @Nonnull HttpClient aHttpClient) {
    httpClient = aHttpClient;
  }

  // *****************************/
  // methods
  // *****************************/

  /**
   * Downloads every file, provided by its uri. All downloaded files are joined into one file.
   *
   * @param aSourceURIs the downloads' sources.
   * @param aHeader to attach
   * @return resulting file.
   * @throws IOException if download is failed.
   */
  public @Nonnull File download(final @Nonnull List<String> aSourceURIs, @Nullable final Header aHeader) throws IOException {

    // Files are kept in source order so the joined result preserves the order of aSourceURIs.
    final List<File> files = new ArrayList<>();

    for (final String uri : aSourceURIs) {
      files.add(download(uri, aHeader));
    }

    // An empty URI list makes joinFiles fail on remove(0) with IndexOutOfBoundsException rather
    // than an IOException.
    return joinFiles(files);
  }

  /**
   * Downloads file by its uri.
   *
   * @param aSourceURI uri of the source file.
   * @return downloaded file.
   * @throws IOException if download fails.
   */
  private @Nonnull File download(final @Nonnull String aSourceURI, @Nullable final Header aHeader) throws IOException {

    // *****************************/
    // retry attempts loop
    // *****************************/

    File file = null;

    // Each attempt builds a fresh GetMethod and temp file, so up to 5 requests may be sent for one
    // URI before giving up.
    for (int retry = 0; retry < retryAttempts; retry++) {

      try {

        final GetMethod method = new GetMethod(aSourceURI);

        if (aHeader != null) {
          method.setRequestHeader(aHeader);
        }

        executeMethod(method);

        file = getTargetFile();

        // write the response body into a fresh temporary file
        writeToFile(file, method);

        return file;

      } // no need for retry in case of fatal IOException
      catch (final FatalIOException e) {

        // Rethrows the underlying cause when one exists, so callers see the original IOException
        // rather than the wrapper.
        final IOException exception = e.cause != null ? e.cause : e;

        // report failure in case of fatal IOException happened
        log.error("can't download " + aSourceURI + " because of fatal io exception", exception);

        throw exception;
      } // any other IOException - retry
      catch (final IOException e) {

        // An MD5 mismatch surfaces here as a plain IOException on close, so a corrupt body is
        // retried like a network error.
        log.warn("attempt #" + (retry + 1) + " of " + retryAttempts + " to download " + aSourceURI + " is unsuccessful", e);

        // in case of fail, delete probably partially written file
        if (file != null && file.exists()) {
          // Removes the partial file of this attempt only; earlier successful files are unaffected
          // because each attempt gets its own file.
          file.delete();
        }

        // and retry all over again
      }
    }

    // Reached only when all attempts failed with non-fatal IOExceptions; the last cause is logged
    // but not chained.
    throw new IOException("can't download " + aSourceURI + " after " + retryAttempts + " attempts");
  }

  /**
   * Writes every byte with checking every md5 checksum if it's presented in response.
   *
   * @param aFile to write every byte from stream.
   * @param aMethod to retrieve stream and headers from.
   * @throws IOException if smth went wrong during writing.
   */
  private static void writeToFile(final @Nonnull File aFile, final @Nonnull HttpMethod aMethod) throws IOException {

    // Resources close in reverse order, so the input closes first and the output close (which runs
    // the MD5 check) comes last.
    try (final OutputStream out = getOutputStream(aFile, getMD5String(aMethod));
        final InputStream in = new BufferedInputStream(aMethod.getResponseBodyAsStream());) {

      IOUtils.copyLarge(in, out);
    }
  }

  /**
   * Retrieves md5 string from response headers if it's presented.
   *
   * @param aMethod to retrieve headers from.
   * @return md5 string.
   */
  private static @Nullable String getMD5String(final @Nonnull HttpMethod aMethod) {

    // The header value is compared in MD5VerifyingOutputStream as hex text or as the standard
    // base64 form, whose "==" padding the header element parsing cuts off at the '='.
    final Header md5Header = aMethod.getResponseHeader(MD5_HEADER_NAME);
    if (md5Header == null) {
      return null;
    }

    final HeaderElement[] elements = aMethod.getResponseHeader(MD5_HEADER_NAME).getElements();
    // Only the first element of the header is used; an empty header value means no verification.
    return elements.length == 0 ? null : elements[0].getName();
  }

  /**
   * Write downloader/client agnostic facade to execute method and check for 200 response.
   *
   * @param aMethod to execute
   * @throws IOException generic or fatal if method wasn't executed successfully.
   */
  private void executeMethod(final @Nonnull HttpMethod aMethod) throws IOException {

    final int statusCode = httpClient.executeMethod(aMethod);
    if (statusCode != HttpStatus.SC_OK) {
      // Any status other than 200, including redirects and 206, is treated as fatal and not
      // retried.
      throw new FatalIOException("can't download file '" + aMethod.getURI() + "' because of invalid server response: " + statusCode);
    }
  }

  /**
   * Joins files into single file.
   *
   * @param aFiles list of files to join.
   * @return joined file.
   * @throws IOException if in case of fail.
   */
  private static @Nonnull File joinFiles(final @Nonnull List<File> aFiles) throws IOException {

    // result file to write to.
    final File result = aFiles.remove(0);

    // if result file is the only file to be processed - do not copy
    if (aFiles.isEmpty()) {
      return result;
    }

    // Opened in append mode so the first file's content stays at the front.
    try (final FileOutputStream outStream = new FileOutputStream(result, true);
        final FileChannel out = outStream.getChannel();) {

      // append every remaining file to the result file
      for (final File file : aFiles) {

        try (final FileChannel in = new FileInputStream(file).getChannel();) {
          // transferTo may move fewer bytes than requested in one call, so it is repeated until
          // the whole file is appended.
          final long size = in.size();
          long position = 0;
          while (position < size) {
            position += in.transferTo(position, size - position, out);
          }
        }

        // appended file is not needed anymore
        FileUtil.deleteSilently(file);
      }
    }

    return result;
  }

  /**
   * Creates temporary file to download data.
   *
   * @return temporary file
   * @throws FatalIOException in case of impossibility to create temporary file.
   */
  private static @Nonnull File getTargetFile() throws FatalIOException {

    try {
      // Created in the default temp directory; deleting it is left to the caller or to the retry
      // cleanup.
      return File.createTempFile("download", ".spo");
    }
    catch (final IOException e) {
      throw new FatalIOException("can't create temporary file", e);
    }
  }

  /**
   * Gets output stream: if md5 String is null - returns right away, otherwise - adds md5 checksums verifying.
   *
   * @param aFile to write to.
   * @param aMD5String for every written byte
   * @return output stream.
   * @throws IllegalStateException if something went wrong.
   */
  private static @Nonnull OutputStream getOutputStream(final @Nonnull File aFile, final @Nullable String aMD5String) {

    OutputStream out;
    try {

      // buffered writing into the file
      out = new BufferedOutputStream(new FileOutputStream(aFile));

      // in case it's not md5 checksum is required
      if (aMD5String == null) {
        return out;
      }

      // otherwise wrap it up with md5 verifying
      return new MD5VerifyingOutputStream(out, aMD5String);
    }
    catch (final FileNotFoundException e) {
      // Also thrown as unchecked out of writeToFile, so it bypasses both retry catch blocks.
      throw new IllegalStateException("can't locate temporary file for downloading", e); // shouldn't happen

    }
    catch (final NoSuchAlgorithmException e) {
      throw new IllegalStateException("can't initiate message digest for MD5 checks", e); // shouldn't happen
    }
  }

  // *****************************/
  // inner classes
  // *****************************/

  /**
   * Fatal {@link IOException}: failed downloading shouldn't be tried to retry.
   */
  private static final class FatalIOException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Kept separately from getCause() so the catch block can rethrow it as an IOException without
     * casting.
     */
    public final IOException cause;

    public FatalIOException(final @Nonnull String aMessage, final @Nullable IOException aException) {

      super(aMessage, aException);

      cause = aException;
    }

    public FatalIOException(final @Nonnull String aMessage) {
      this(aMessage, null);
    }
  }

  /**
   * Verifies written data by md5 checksum.
   */
  private static final class MD5VerifyingOutputStream extends DigestOutputStream {

    private final String md5String;

    public MD5VerifyingOutputStream(final @Nonnull OutputStream aStream, final @Nonnull String aMD5String) throws NoSuchAlgorithmException {

      super(aStream, MessageDigest.getInstance("MD5"));

      md5String = aMD5String;
    }

    @Override
    public void close() throws IOException {

      super.close();

      // Hex digests compare ignoring case; base64 digests compare exactly, without the padding
      // that getMD5String drops.
      final byte[] digest = getMessageDigest().digest();
      if (!md5String.equalsIgnoreCase(HashUtil.hex(digest)) && !md5String.equals(Base64.getEncoder().withoutPadding().encodeToString(digest))) {
        throw new IOException("written md5 checksum mismatch control md5 checksum");
      }
    }
  }
}
