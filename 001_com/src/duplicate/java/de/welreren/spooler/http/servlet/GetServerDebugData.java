/*
 * Packs the files of a configured log folder into a ZIP archive that is streamed back as the
 * response to a GET request. serveGetRequest hands off to deliver, which asks getFilesToArchive
 * for the folder's matching regular files, sets the download headers with a timestamped file name,
 * and then copies each file into its own archive entry. The include and exclude lists come from
 * configuration as comma-separated wildcard patterns. splitPatterns turns them into regular
 * expressions, and matchesAny tests each file name against them. Any failure is passed to
 * processException.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetServerDebugData extends AbstractHttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isResourceRequiresSignature() {
		return true;
	}

	@Override
	protected boolean isResourceHiddenInPCIMode() {
		return false;
	}

	/**
	 * Lists the folder's regular files whose names match an include pattern and no exclude
	 * pattern; fails with a server error if the folder is missing or not a directory.
	 */
	private List<File> getFilesToArchive(String aFolderName, String aIncludes, String aExcludes) throws Exception {
		File folder = new File(aFolderName);
		if (!folder.exists()) {
			throw new InternalServerErrorException("folder '"+aFolderName+" with files to archive can't be found");
		}
		if (!folder.isDirectory()) {
			throw new InternalServerErrorException("'"+aFolderName+" should be a folder");
		}

		List<String> includes = splitPatterns(aIncludes);
		List<String> excludes = splitPatterns(aExcludes);
		
		File[] files = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File aDir, String aName) {
				// Directories are skipped. A name passes only if it matches at least one include
				// pattern and none of the exclude patterns; when no excludes are configured, that
				// list is empty and rejects nothing.
				return new File(aDir, aName).isFile() && matchesAny(aName, includes) && ! matchesAny(aName, excludes);
			}
		});
		return Arrays.asList(files);
	}
	
	private boolean matchesAny(String aStr, List<String> aPatterns) {
		return aPatterns.stream().anyMatch(p -> aStr.matches(p));
	}
	
	private List<String> splitPatterns(String aPatternsStr) {
		// Dots are escaped before the wildcards are rewritten, so the dots that ".*" and "." bring
		// in stay regex wildcards; for example " *.log" becomes ".*\.log". A null string yields an
		// empty list.
		return Arrays.asList(aPatternsStr == null ? new String[]{} : aPatternsStr.split(","))
			.stream()
			.map(s -> s.trim().replace(".", "\\.").replace("*", ".*").replace("?", "."))
			.collect(Collectors.toList());
	}
	
	private void deliver(HttpServletResponse aResponse) throws ServletException, Exception {

		List<File> files = getFilesToArchive(
				Config.getProperty("spooler.debug-data.log-dir", "../log"),
				Config.getProperty("spooler.debug-data.log-dir.includes", "*"),
				Config.getProperty("spooler.debug-data.log-dir.excludes", null));

		// Headers are set before the output stream is opened, because they can no longer change
		// once the body has started.
		addZipHeaders(aResponse, "oms-spooler-" + ZIP_FILENAME_DATE_FORMAT.format(new Date()) + ".zip");

		try (
			ZipOutputStream out = new ZipOutputStream(aResponse.getOutputStream())
		) {
			for (File file : files) {
				try (
					InputStream in = new FileInputStream(file);
				) {
					// Each entry is named with the bare file name, so the archive has no folder
					// structure.
					out.putNextEntry(new ZipEntry(file.getName()));
					byte[] buf = new byte[4096];
					int count = 0;
					while((count = in.read(buf)) >= 0) {
						out.write(buf, 0, count);
						out.flush();
					}
					out.closeEntry();
				}
			}
		}
	}
	
	@Override
	protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
		try {
			deliver(aResponse);
		}
		catch (Exception e) {
			processException(e, aResponse, "GET");
		}
	}
	
}
