package de.welreren.spooler.http.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Spooler Online Help.
 * 
 */
@SuppressWarnings("serial")
public class GetHelp extends AbstractHttpServlet {
  
  private static final long serialVersionUID = 1L;
  
  
  @Override
  protected boolean isResourceRequiresSignature() {
    // online-help should be accessible without signing-problems
    return false; // online-help should be accessible without signing-problems
  }

  
  @Override
  protected boolean isResourceHiddenInPCIMode() {
    // The whole help is redirected away while PCI mode is on.
    return true;
  }

  
  /**
   * Lists a single topic directory.
   * 
   * In case of: /manual/start/index.html, /manual/start/logo.gif
   * The topic: start generates three entries:
   * * start
   * : index.html
   * * : logo.gif
   * 
   * @param aWriter a PrintWriter for output.
   * @param aDir the directory specification.
   * @throws Exception if any error occurs during output.
   */
  private void traceTopicDir(PrintWriter aWriter, File aDir) throws Exception {
    // Writes a heading for one topic directory, then one link per entry, passing both topic and
    // file name as ctx and file query parameters.
    aWriter.write("<h3 class=\"oms-help-context\">" + aDir.getName() + "</h3>");
    File[] files = aDir.listFiles();
    if (files != null) {
      for (File file : files) {
        // Names are URL-encoded in the link target but written unescaped into the link text.
        aWriter.write("<a class=\"oms-help-link\" href=/oms/help?ctx=" + 
                      URLEncoder.encode(aDir.getName(), "UTF-8") +
                      "&file=" +
                      URLEncoder.encode(file.getName(), "UTF-8") +
                      ">" + file.getName() +
                      "</a><br>");
      }
    }
    aWriter.write("<br><br>");
  }
  
  
  /**
   * Lists all files lying direct below the manual directory.
   * @param aWriter a PrintWriter for output.
   * @param aFiles a List with those files.
   * @throws Exception if any error occurs during output.
   */
  private void traceCommonFiles(PrintWriter aWriter, List<File> aFiles) throws Exception {
    // A null or empty list writes nothing, not even the heading.
    if (aFiles != null && !aFiles.isEmpty()) {
      aWriter.write("<h3 class=\"oms-help-context\">* * *</h3>");
      for (File file : aFiles) {
        aWriter.write("<a class=\"oms-help-link\" href=/oms/help?" + 
                      "file=" +
                      URLEncoder.encode(file.getName(), "UTF-8") +
                      ">" + file.getName() +
                      "</a><br>");
      }
    }
  }
  
  
  /**
   * Returns the help home directory.
   * @return a File specification.
   */
  private File getHelpHomeDir() {
    // The manual directory is a sibling of the directory two levels above the config directory,
    // e.g. <install>/conf/x gives <install>/manual.
    return new File(new File(getSpooler().getConfig().getConfigdir()).getParentFile().getParentFile(), "manual"); 
  }
  
  
  /**
   * Checks that a requested file lies below the given base directory.
   * @param aBase the base directory.
   * @param aFile the requested file.
   * @return true if the file is inside the base directory.
   * @throws IOException if a path can't be resolved.
   */
  private static boolean isInside(File aBase, File aFile) throws IOException {
    // The separator is appended so that a sibling such as "manual2" does not count as inside
    // "manual", and the base itself does not count as inside.
    return aFile.getCanonicalPath().startsWith(aBase.getCanonicalPath() + File.separator);
  }
  
  
  /**
   * Returns a single file from manual home.
   * 
   * @param aRequest a HttpServletRequest.
   * @param aResponse a HttpServletResponse.
   * @param aContext the topic.
   * @param aFile the file.
   * @throws Exception if any error occurs during response.
   */
  private void doGetFile(HttpServletRequest aRequest, HttpServletResponse aResponse, String aContext, String aFile) throws Exception {

    File helpHome = getHelpHomeDir();
    if (helpHome.exists() && aFile != null) {
      File helpFile = aContext != null ? new File(new File(helpHome, aContext), aFile) : new File(helpHome, aFile);
      // Canonical paths resolve ".." in the ctx and file parameters, so requests that point
      // outside the manual directory are ignored.
      if (helpFile.exists() && !helpFile.isDirectory() && isInside(helpHome, helpFile)) {
        FileInputStream in = null;
        OutputStream out = null;
        try {
          in = new FileInputStream(helpFile);
          out = aResponse.getOutputStream();
          aResponse.setHeader("Content-Length", String.valueOf(helpFile.length()));
          // copy from in to out
          byte[] buf = new byte[4096];
          int count = 0;
          while ((count = in.read(buf)) >= 0) {
            out.write(buf, 0, count);
          }
        } catch (Exception e) {
          // Errors during streaming are reported here, but once bytes have been sent the response
          // is already committed and the error only reaches the log.
          processException(e, aResponse, "GET");
        } finally {
          // clean up
          closeSilently(in);
          closeSilently(out);
        }
      }
    }
    
  }
  
  
  /**
   * Returns a license file from the installation directory.
   * 
   * @param aRequest a HttpServletRequest.
   * @param aResponse a HttpServletResponse.
   * @param aLicenseFile the licensefile.
   * @throws Exception if any error occurs during response.
   */
  private void doGetLicenseFile(HttpServletRequest aRequest, HttpServletResponse aResponse, String aLicenseFile) throws Exception {

    if (aLicenseFile != null) {
      File configDir = new File(getSpooler().getConfig().getConfigdir());
      File installDir = configDir.getParentFile().getParentFile();
      File licenseFile = new File(installDir, aLicenseFile);
      // Any file below the install directory can be served except files below the config
      // directory.
      if (licenseFile.exists() && !licenseFile.isDirectory() && isInside(installDir, licenseFile)
          && !isInside(configDir, licenseFile)) {
        FileInputStream in = null;
        OutputStream out = null;
        try {
          in = new FileInputStream(licenseFile);
          out = aResponse.getOutputStream();
          aResponse.setHeader("Content-Length", String.valueOf(licenseFile.length()));
          // copy from in to out
          byte[] buf = new byte[16384];
          int count = 0;
          while ((count = in.read(buf)) >= 0) {
            out.write(buf, 0, count);
          }
        } finally {
          // clean up
          closeSilently(in);
          closeSilently(out);
        }
      } else {
        // license can't be found
        OutputStream out = null;
        try {
          String fileNotFound = "LICENSEFILE NOT FOUND : " + licenseFile.getName();
          out = aResponse.getOutputStream();
          // Uses the platform default charset both for the length and for the bytes written, so
          // the two always match.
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
   * Writes a directory listing of the help manual to the response stream.
   * 
   * @param aRequest a HttpServletRequest.
   * @param aResponse a HttpServletResponse.
   * @throws Exception if any error occurs during response.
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
            if (file.isDirectory()) {
              traceTopicDir(out, file);
            } else {
              commonFiles.add(file);
            }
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
  
  
  @Override
  protected void serveGetRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
    // Set first so the listing writer and any error output use UTF-8.
    aResponse.setCharacterEncoding("UTF-8");
    String context = aRequest.getParameter("ctx");
    String file = aRequest.getParameter("file");
    String licensefile = aRequest.getParameter("licensefile");
    // licensefile wins over ctx and file; with none of the three, the manual listing is returned.
    if (licensefile != null) {
      doGetLicenseFile(aRequest, aResponse, licensefile);
    } else if (context != null || file != null) {
      doGetFile(aRequest, aResponse, context, file);
    } else {
      doGetList(aRequest, aResponse);
    }
  }
  
}
