/*
 * Accepts a multipart upload of a ZIP file, starts a printer import from it and returns the
 * importer's id as plain text. servePostRequest first checks the request token's link expiry.
 * upload then collects the single file part and all form fields. The spooler's printer manager
 * supplies the importer: a busy importer is left running and only its id is returned, a finished
 * one is replaced by a new one, and any other is reused. The form fields "deletePrinters" and
 * "skipPrintersWithSameName" become the import flags.
 */
package de.welreren.spooler.http.servlet;

import com.lh.spooler.Spooler;

import de.welreren.spooler.printer.PrinterImporter;
import de.welreren.spooler.printer.PrinterManagerImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Importiert Drucker.
 *
 */
public class ImportPrintersServlet extends RestServlet {

	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** Content-Type. */
	public static final String CONTENT_TYPE = "text/plain; charset=utf-8";

	@Override
	protected boolean isResourceRequiresSignature() {
		return true;
	}

	@Override
	protected boolean isResourceHiddenInPCIMode() {
		return false;
	}

	/**
	 * Liest die Daten aus dem User-Request.
	 * @param aRequest Request
	 * @return UploadResult
	 * @throws Exception Exception
	 */
	protected UploadResult upload(HttpServletRequest aRequest) throws Exception {
		UploadResult result = new UploadResult();

		if (!ServletFileUpload.isMultipartContent(aRequest)) {
			throw new BadRequestException("content should be multipart for this request");
		}

		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		List<FileItem> items = null;
		try {
			items = upload.parseRequest(aRequest);
		}
		catch (FileUploadException e) {
			throw new BadRequestException(e);
		}

		if (items == null) {
			throw new BadRequestException("no items detected in request");
		}

		Iterator<FileItem> iter = items.iterator();
		FileItem fileItem = null;
		Map<String,String> properties = new HashMap<>();
		while(iter.hasNext()) {
			FileItem item = iter.next();
			if (!item.isFormField()) {
				// A second file part rejects the whole request. Form fields with the same name
				// overwrite each other, so the last one wins.
				if (fileItem != null) {
					throw new BadRequestException("this request should conain only one file item");
				}
				fileItem = item;
			}
			else {
				properties.put(item.getFieldName(), item.getString());
			}
		}

		if (fileItem == null) {
			throw new BadRequestException("request should contain one file item");
		}

		result.setFileItem(fileItem);
		result.setProperties(properties);

		return result;
	}
	
	@Override
	protected final void servePostRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse)
		throws Exception {

		Map<String, ? extends Object> params = getParamsFromRequestToken(aRequest);
		checkLinkExpiration(params);

		// The token checks above run before the multipart body is parsed.
		UploadResult result = upload(aRequest);

		if (result != null && result.getFileItem() != null) {
			PrinterManagerImpl printerManager = Spooler.getSpoolerInstance().getPrinterManager();
			PrinterImporter importer = printerManager.getCurrentImporter();
			// While an import is running, no new one is started; the response then carries the
			// running importer's id.
			if (! importer.isBusy()) {
				if (importer.isFinished()) {
					importer = printerManager.getNewImporter();
				}
				ZipInputStream in = new ZipInputStream(result.getFileItem().getInputStream());
				// getNextEntry positions the stream at the first entry's data before the stream is
				// handed to the importer. An archive with no entries is a bad request.
				ZipEntry entry = in.getNextEntry();
				if (entry == null) {
					throw new BadRequestException("there's no zip entry found");
				}
				importer.startImport(in, getBooleanProperty(result, "deletePrinters"), getBooleanProperty(result, "skipPrintersWithSameName"));
			}
			aWriter.write(importer.getId());
		}
		else {
			throw new BadRequestException("illegal content for this request");
		}

	}
	
	@Override
	protected final PrintWriter sendContentTypeAndDataHeader(HttpServletResponse aResponse) throws IOException {
		ServletUtil.setAccessControlAllowOriginHeader(aResponse);
		aResponse.addHeader("Access-Control-Allow-Methods", "POST");
		// The content type, including its charset, is set before getWriter, because the writer's
		// encoding is fixed when it is obtained.
		aResponse.setContentType(CONTENT_TYPE);
		return aResponse.getWriter();
	}
	
	private boolean getBooleanProperty(UploadResult aResult, String aPropertyName) {
		// A missing field counts as true. Any value other than "true" in any letter case counts as
		// false, so "TRUE" gives true and "yes" gives false.
		return "true".equalsIgnoreCase(aResult.getProperties().getOrDefault(aPropertyName, "true"));
	}

}
