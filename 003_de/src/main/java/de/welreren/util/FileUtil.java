package de.welreren.util;

import com.lh.util.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class FileUtil
{
	private static final int RETRY_INTERVAL_MS = 200;
	private static final int DEFAULT_RETRIES = 5;

	/**
	 *	Delete File
	 *
	 * @param aFile file to delete
	 * @param aLogger logger to output debug info (use ==null to silent operation)
	 * @param aRetries the number of retries to do, before operation is aborted
	 * @return true, if all ok. false otherwise.
	 */
	public static boolean deleteSilently(File aFile, int aRetries, @Nullable Logger aLogger)
	{
		// A null or already missing file counts as deleted.
		if (aFile==null || !aFile.exists())
			return true;

		String filePath = aFile.getAbsolutePath();

		boolean deleted = false;

		// Any throwable, including an interrupt during the sleep, ends the retries and returns
		// false.
		try {
			// With aRetries of 0 or less nothing is tried and false is returned. Each failed
			// attempt waits 200 ms, the last one too, so the default of 5 retries can take about
			// one second.
			for (int retry=0; retry<aRetries; retry++) {
				deleted = Files.delete(aFile);
				if (deleted) {
					if (aLogger != null)
						aLogger.debug("deleted ["+filePath+"]");
					return deleted;
				}

				if (aLogger != null)
					aLogger.warn("cannot delete ["+ filePath +"], retries left["+(aRetries - retry - 1)+"]");

				Thread.sleep(RETRY_INTERVAL_MS);
			}
		} catch (Throwable t) {
			if (aLogger != null)
				aLogger.warn("cannot delete [" + filePath + "] because of exception", t);
		}

		return deleted;
	}

	/**
	 *	Delete File (shortcut)
	 *
	 * @param aFile file to delete
	 * @param aRetries the number of retries to do, before operation is aborted
	 * @return true, if all ok. false otherwise.
	 */
	public static boolean deleteSilently(File aFile, int aRetries)
	{
		return deleteSilently( aFile, aRetries, null);
	}

	/**
	 *	Delete File (shortcut)
	 *
	 * @param aFile file to delete
	 * @return true, if all ok. false otherwise.
	 */
	public static boolean deleteSilently(File aFile)
	{
		return deleteSilently( aFile, DEFAULT_RETRIES, null);
	}

	/**
	 *	Get actual timestamp/size hash of file
	 */
	public static String getFileUpdatedHash(File aFile, String aHash)
	{
		// Example: modified at 123456 ms with 2048 bytes gives "123456@2048". Returns null when
		// this equals aHash, otherwise the new value.
		String newHash = aFile.lastModified() + "@" + aFile.length();
		return aHash==null || !aHash.equals(newHash) ? newHash : null;
	}

	/**
	 *	Extract single file from zip
	 */
	public static void extractFile(File aZipFile, String aName, Path aDst) throws IOException
	{
		if (!aZipFile.canRead())
			throw new FileNotFoundException("File not exists");

		byte[] buffer = new byte[2048];

		try (FileInputStream fileIn = new FileInputStream(aZipFile);
			 BufferedInputStream bufferedIn = new BufferedInputStream(fileIn);
			 ZipInputStream zipIn = new ZipInputStream(bufferedIn)) {
			ZipEntry entry;
			// Only the first entry with exactly this name is written, and it overwrites aDst. If
			// there is no such entry, the method returns without creating aDst.
			while ((entry = zipIn.getNextEntry()) != null)
			{
				if (entry.getName().equals(aName)) {
					try (FileOutputStream fileOut = new FileOutputStream(aDst.toFile());
						 BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut, buffer.length)) {
						int len;
						while ((len = zipIn.read(buffer)) > 0)
							bufferedOut.write(buffer, 0, len);
					}
					return;
				}
			}
		}
	}

	/* Characters not allowed in filenames: everything except (Unicode) word characters, '.', '_', '(' and ')' */
	private static final java.util.regex.Pattern INVALID_FILENAME_REGEX = java.util.regex.Pattern.compile("[^\\w._()]+", java.util.regex.Pattern.UNICODE_CHARACTER_CLASS);

	/* Replaces each run of unwanted characters of the given filename with an underscore. Only allows word characters and ._() */
	@Nonnull
	public static String sanitizeFilename(@Nonnull String aFilename)
	{
		// Each run becomes one underscore: "a  b/c.txt" gives "a_b_c.txt".
		return INVALID_FILENAME_REGEX.matcher(aFilename).replaceAll("_");
	}
}
