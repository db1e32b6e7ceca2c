/*
 * Works like the plain job-data download, but wraps the bytes in a single-entry ZIP named after
 * the file, with a "<name>.zip" attachment name set by addZipHeaders. A first pass hashes the
 * uncompressed bytes up to the limit into Raw-Content-MD5. No Content-Length is sent, because the
 * compressed size is unknown in advance. A second pass on a fresh stream writes the same bytes
 * into the entry.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.http.HTTPServiceFactory;
import de.welreren.spooler.http.JobDataProviderInt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetJobDataCompressed extends AbstractHttpServlet {
  private static final long serialVersionUID = 1L;
	
	/* (non-Javadoc)
	 * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#isResourceRequiresSignature()
	 */
  @Override protected boolean isResourceRequiresSignature() { return true; }
  @Override protected boolean isResourceHiddenInPCIMode() { return false; }	
	
	private static final Logger log = Logger.getLogger("spooler.http.get-job-data-compressed");

	/* (non-Javadoc)
	 * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#serveGetRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
		FileInputStream in = null;
		ZipOutputStream out = null;
		try {
			JobLocator  locator 	= ServletUtil.getJobLocator(aRequest);
			String  fileName    	= ServletUtil.getFileName(aRequest);
			long 		limit				= ServletUtil.getJobDataLimit(aRequest);		
			limit = limit > 0 ? limit : Long.MAX_VALUE;
			JobDataProviderInt 	provider  	= HTTPServiceFactory.getJobDataProvider();
			File   file 			= fileName != null ? provider.getData(locator, fileName) : provider.getJobData(locator);
			if (!file.exists()) throw new IOException("unknown file[" + fileName + "]");
			String fileType 	= fileName != null ? "UNKNOWN" : provider.getJobDataType(locator);
			in = new FileInputStream(file);
			addZipHeaders(aResponse, file.getName() + ".zip");
			aResponse.setContentType(fileType);
			out = new ZipOutputStream(aResponse.getOutputStream());
			// The entry uses the resolved file's own name, even when the request named the file.
			out.putNextEntry(new ZipEntry(file.getName()));
			byte[] buf = new byte[4096];
			int count = 0;
			long total = 0;
			MessageDigest md = getMD5MessageDigest();
			if (md != null) {
				// As in the plain download, the limit is checked before each read, so with limit
				// 5000 and 4096-byte reads the digest covers 8192 bytes.
				while (total < limit && (count = in.read(buf)) >= 0) { total += count; md.update(buf, 0, count); }
				aResponse.setHeader("Raw-Content-MD5", hexString(md.digest()));
			}
			closeSilently(in);
			in = new FileInputStream(file);
			total = 0;
			while (total < limit && (count = in.read(buf)) >= 0) {
				total += count;
				out.write(buf, 0, count);
				// Flushing after each chunk pushes compressed data out as it is produced instead
				// of buffering the whole entry.
				out.flush();
			}
			// Ends the entry. The archive's central directory is written only when the stream is
			// finished or closed, which happens in the finally block.
			out.closeEntry();
		} catch (Exception e) {
			processException(e, aResponse, "GET");
		} finally {
			closeSilently(in);
			closeSilently(out);
		}
	}

}
