/*
 * Serves the help pages kept in the "manual" directory under the install directory. With no
 * parameters it renders an HTML index: each subdirectory becomes a heading with links carrying ctx
 * and file, and loose files are gathered under a final heading whose links carry only file. A
 * request with ctx and/or file streams the raw bytes of that file. A licensefile parameter streams
 * a file resolved against the install directory itself, or a short text message when that file is
 * missing. isInside keeps the file-serving paths within their base directory.
 */
package de.welreren.spooler.http.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The two overrides below report that this resource needs no request signature and is hidden in
 * PCI mode.
 */
public class GetHelp extends AbstractHttpServlet {
  private static final long serialVersionUID = 1L;
	
	/* (non-Javadoc)
	 * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#isResourceRequiresSignature()
	 */
  @Override protected boolean isResourceRequiresSignature() { return false; }
  @Override protected boolean isResourceHiddenInPCIMode() { return true; }	
	
	/**
	 * Writes one heading named after the directory, then one link per entry in listFiles order,
	 * which is unsorted. When listFiles returns null (unreadable directory), only the heading and
	 * spacing appear. Both names are URL-encoded in the query, so "a b.html" becomes "a+b.html" in
	 * the href, while the link text shows the raw name.
	 */
	private void traceTopicDir(PrintWriter aWriter, File aDir) throws Exception {
		aWriter.write("<h3 class=\"oms-help-context\">" + aDir.getName() + "</h3>");
		File[] files = aDir.listFiles();
		if (files != null) {
			for (File file : files) aWriter.write("<a class=\"oms-help-link\" href=/oms/help?ctx=" + URLEncoder.encode(aDir.getName(),"UTF-8") + "&file=" + URLEncoder.encode(file.getName(),"UTF-8") + ">" + file.getName() + "</a><br>");
		}
		aWriter.write("<br><br>");
	}
	
	/**
	 * Writes nothing for a null or empty list. The links carry no ctx, so doGetFile resolves them
	 * directly in the help home.
	 */
	private void traceCommonFiles(PrintWriter aWriter, List<File> aFiles) throws Exception {
		if (aFiles != null && !aFiles.isEmpty()) {
			aWriter.write("<h3 class=\"oms-help-context\">* * *</h3>");
			for (File file : aFiles) aWriter.write("<a class=\"oms-help-link\" href=/oms/help?file=" + URLEncoder.encode(file.getName(),"UTF-8") + ">" + file.getName() + "</a><br>");
		}
	}
	
	/**
	 * Recomputed on every call from the configured install directory, so a changed configuration
	 * is picked up without a restart.
	 */
	private File getHelpHomeDir() {
		return getSpooler().getConfig().getInstallDirectory().resolve("manual").toFile();
	}
	
	// true if the file lies below the given base directory (no escaping via ".." or absolute paths)
	private static boolean isInside(File aBaseDir, File aFile) {
		// Both paths are made absolute and normalized before the comparison. With base
		// /opt/x/manual, "manual/a/../../conf" normalizes to /opt/x/conf and fails.
		// Path.startsWith compares whole name elements, so /opt/x/manual2 is not inside
		// /opt/x/manual.
		return aFile.toPath().toAbsolutePath().normalize().startsWith(aBaseDir.toPath().toAbsolutePath().normalize());
	}
	
	/**
	 * The file is resolved under help/ctx when a context is given, otherwise under the help home.
	 * The response stays empty when the help home is missing, the file name is null, or the file
	 * is missing, is a directory or lies outside the help home.
	 */
	private void doGetFile(HttpServletRequest aRequest, HttpServletResponse aResponse, String aContext, String aFile) throws Exception {
		File helpHome = getHelpHomeDir();
		if (helpHome.exists() && aFile != null) {
			File helpFile = aContext != null ? new File(new File(helpHome, aContext), aFile) : new File(helpHome, aFile);
			if (helpFile.exists() && !helpFile.isDirectory() && isInside(helpHome, helpFile)) {
				FileInputStream in = null;
				OutputStream out = null;
				try {					
					in = new FileInputStream(helpFile);
					out = aResponse.getOutputStream();
					// The header is set before any byte is written, because headers added after
					// the response is committed are ignored. Its value is the size on disk, which
					// the copy loop below sends in 4096-byte chunks.
					aResponse.setHeader("Content-Length", String.valueOf(helpFile.length()));
					byte[] buf = new byte[4096];
					int count = 0;
					while ((count = in.read(buf)) >= 0) out.write(buf, 0, count);
				} catch (Exception e) {
					// Failures during the copy are handed to processException instead of reaching
					// serveGetRequest.
					processException(e, aResponse, "GET");
				} finally {
					closeSilently(in);
					closeSilently(out);
				}
			}
		}
	}
	
	/**
	 * Resolves against the install directory rather than the manual directory. Exceptions from the
	 * copy in the success branch are not caught here and propagate to the caller.
	 */
	private void doGetLicenseFile(HttpServletRequest aRequest, HttpServletResponse aResponse, String aLicenseFile) throws Exception {
		if (aLicenseFile != null) {
		  File licenseFile = getSpooler().getConfig().getInstallDirectory().resolve(aLicenseFile).toFile();
			if (licenseFile.exists() && !licenseFile.isDirectory() && isInside(getSpooler().getConfig().getInstallDirectory().toFile(), licenseFile)) {
				FileInputStream in = null;
				OutputStream out = null;
				try {
					in = new FileInputStream(licenseFile);
					out = aResponse.getOutputStream();
					aResponse.setHeader("Content-Length", String.valueOf(licenseFile.length()));
					byte[] buf = new byte[16384];
					int count = 0;
					while ((count = in.read(buf)) >= 0) out.write(buf, 0, count);
				} finally {
					closeSilently(in);
					closeSilently(out);
				}
			} else {
				// A missing file, a directory or a path outside the install directory is answered
				// with the text "LICENSEFILE NOT FOUND : <name>". Content-Length is computed from
				// the same getBytes() result that is written, so the two always agree.
				OutputStream out = null;
				try {
					String fileNotFound = "LICENSEFILE NOT FOUND : " + licenseFile.getName();
					out = aResponse.getOutputStream();
					aResponse.setHeader("Content-Length", String.valueOf(fileNotFound.getBytes().length));
					out.write(fileNotFound.getBytes());
				} catch (Exception e) {
					processException(e, aResponse, "GET");
				} finally {
					closeSilently(out);
				}				
			}
		}
	}	
	
	/**
	 * Topic sections are written as directories are met in the listing. Non-directories are held
	 * back and written together after all sections. A missing or unlistable help home yields a
	 * page with an empty body.
	 */
	private void doGetList(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
		PrintWriter out = aResponse.getWriter();
		try {
			out.write("<html>");
			out.write("<head><title>OMS-Spooler : Help</title><link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"/oms/css/style.css\" /><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head>");
			out.write("<body>");
			File helpHome = getHelpHomeDir();
			if (helpHome.exists()) {
				File[] files = helpHome.listFiles();
				if (files != null) {
					List<File> commonFiles = new ArrayList<File>();
					for (File file : files) {
						if (file.isDirectory()) traceTopicDir(out, file);
						else commonFiles.add(file);
					}
					traceCommonFiles(out, commonFiles);
				}
			}
			out.write("</body></html>");
		} catch (Exception e) {
			processException(e, aResponse, "GET");
		} finally {
			closeSilently(out);
		}
	}	
	
	/* (non-Javadoc)
	 * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#serveGetRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
		// Must come before getWriter is called in doGetList, since the character encoding can no
		// longer change once the writer exists.
		aResponse.setCharacterEncoding("UTF-8");
		String context 		= aRequest.getParameter("ctx");
		String file 			= aRequest.getParameter("file");
		String licensefile 	= aRequest.getParameter("licensefile");
		// licensefile takes precedence over ctx and file. The index is shown only when both ctx
		// and file are absent. A ctx without a file reaches doGetFile, which writes nothing.
		if (licensefile != null)
			doGetLicenseFile(aRequest, aResponse, licensefile);
		else if (context == null && file == null) 	
			doGetList(aRequest, aResponse);
		else
			doGetFile(aRequest, aResponse, context, file);
	}	

}
