/*
 * Streams a job's data file, or a named file of the job, as an attachment, using the provider from
 * HTTPServiceFactory and the locator, file name and byte limit read by ServletUtil. The file is
 * read twice. The first pass counts bytes up to the limit and, when an MD5 digest is available,
 * hashes them, so that Content-Length and Raw-Content-MD5 can be set before the body. The second
 * pass writes the same bytes.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.JobLocator;

import de.welreren.spooler.http.HTTPServiceFactory;
import de.welreren.spooler.http.JobDataProviderInt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetJobData extends AbstractHttpServlet {
  private static final long serialVersionUID = 1L;

	/* (non-Javadoc)
	 * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#isResourceRequiresSignature()
	 */
  @Override protected boolean isResourceRequiresSignature() { return true; }
	
	/* (non-Javadoc)
	 * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#isResourceHiddenInPCIMode()
	 */
	@Override protected boolean isResourceHiddenInPCIMode() { return false; }
	
	private static final Logger log = Logger.getLogger("spooler.http.get-job-data");

	/* (non-Javadoc)
	 * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#serveGetRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
		FileInputStream in = null;
		OutputStream out = null;
		try {
			JobLocator  locator 	= ServletUtil.getJobLocator(aRequest);
			String  fileName    	= ServletUtil.getFileName(aRequest);
			long 		limit				= ServletUtil.getJobDataLimit(aRequest);		
			// A limit of zero or below means unlimited: 0 or -1 becomes Long.MAX_VALUE.
			limit = limit > 0 ? limit : Long.MAX_VALUE;
			JobDataProviderInt 	provider  	= HTTPServiceFactory.getJobDataProvider();
			// A request with a file name is served through getData and typed "UNKNOWN". Only the
			// job data itself has its type looked up.
			File   file 			= fileName != null ? provider.getData(locator, fileName) : provider.getJobData(locator);
			if (!file.exists()) throw new IOException("unknown file[" + fileName + "]");
			String fileType 	= fileName != null ? "UNKNOWN" : provider.getJobDataType(locator);
			in = new FileInputStream(file);
			out = aResponse.getOutputStream();
			aResponse.setContentType(fileType);
			aResponse.setHeader("Content-Disposition", "attachment; filename=\"" + (fileName != null ? fileName : file.getName()) + "\"");
			byte[] buf = new byte[4096];
			int count = 0;
			long total = 0;
			MessageDigest md = getMD5MessageDigest();
			if (md != null) {
				// The limit is checked before each read, so it caps in whole buffer steps. With
				// limit 5000, two 4096-byte reads happen and total becomes 8192. Both passes stop
				// at the same point for an unchanged file.
				while (total < limit && (count = in.read(buf)) >= 0) { total += count; md.update(buf, 0, count); }
				aResponse.setHeader("Raw-Content-MD5", hexString(md.digest()));
			} else {
				while (total < limit && (count = in.read(buf)) >= 0) { total += count; }
			}
			aResponse.setHeader("Content-Length", String.valueOf(total));
			// A FileInputStream cannot rewind, so the second pass opens a new one.
			closeSilently(in);
			in = new FileInputStream(file);
			total = 0;
			while (total < limit && (count = in.read(buf)) >= 0) { total += count; out.write(buf, 0, count); }
		} catch (Exception e) {
			// This includes the "unknown file" IOException thrown when the resolved file does not
			// exist.
			processException(e, aResponse, "GET");
		} finally {
			closeSilently(in);
			closeSilently(out);
		}
	}

}
