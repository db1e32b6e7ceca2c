/*
 * Handles a signed POST carrying a multipart upload with one zip archive and optional form fields,
 * and starts a printer import from it. The request token is read and its link expiration checked
 * first; upload() then splits the body into exactly one file item plus a map of form fields. The
 * printer manager's current importer is reused, replaced when finished, or left alone when busy.
 * The response body is that importer's id, sent as UTF-8 plain text.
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
 * Imports printers from an uploaded zip archive
 *
 */
public class ImportPrintersServlet extends RestServlet {

    private static final long serialVersionUID = 1L;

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
     * Returns BadRequestException when the body is not multipart, cannot be parsed, or has zero or
     * more than one file item. Form fields go into a map by name, and a repeated name keeps its
     * last value.
     */
    protected UploadResult upload(final HttpServletRequest request) throws Exception {
    UploadResult result = new UploadResult();

        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new BadRequestException("content should be multipart for this request");
        }

        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        List<FileItem> items = null;
        try {
            items = upload.parseRequest(request);
        } catch (FileUploadException e) {
            throw new BadRequestException(e);
        }
        if (items == null) {
            throw new BadRequestException("no items detected in request");
        }

        Iterator<FileItem> iter = items.iterator();
        FileItem fileItem = null;
        Map<String, String> properties = new HashMap<String, String>();
        while (iter.hasNext()) {
            FileItem item = iter.next();

            if (!item.isFormField()) {
                if(fileItem != null) {
                    throw new BadRequestException("this request should conain only one file item");
                }
                fileItem = item;
            }
            else {
                properties.put(item.getFieldName(), item.getString());
            }
        }

        if(fileItem == null) {
            throw new BadRequestException("request should contain one file item");
        }

        result.setFileItem(fileItem);
        result.setProperties(properties);
        return result;
    }

    @Override
    protected final void servePostRequest(final PrintWriter aWriter, final HttpServletRequest aRequest, final HttpServletResponse aResponse)
            throws Exception {
        // The token and its expiration are checked before the body is read, so an expired link
        // never has its upload parsed.
        Map<String, ? extends Object> params = getParamsFromRequestToken(aRequest);
        checkLinkExpiration(params);
        UploadResult result = upload(aRequest);
        if(result == null || result.getFileItem() == null) {
            throw new BadRequestException("illegal content for this request");
        }

        PrinterManagerImpl printerManager = Spooler.getSpoolerInstance().getPrinterManager();
        PrinterImporter importer = printerManager.getCurrentImporter();
        // While the importer is busy, no new import starts: the upload is ignored and the id of
        // the running importer is returned.
        if(!importer.isBusy()) {
            // A finished importer is replaced with a new one, while an idle importer that has not
            // finished is reused.
            if(importer.isFinished()) {
                importer = printerManager.getNewImporter();
            }
            ZipInputStream in = new ZipInputStream(result.getFileItem().getInputStream());
            // getNextEntry positions the stream at the first entry's data, and an archive with no
            // entries is rejected.
            ZipEntry entry = in.getNextEntry();
            if(entry == null) {
                throw new BadRequestException("there's no zip entry found");
            }
            importer.readImportInfo(in, getBooleanProperty(result, "deletePrinters"),
                    getBooleanProperty(result, "skipPrintersWithSameName"));
        }

        aWriter.write(importer.getId());
    }

    @Override
    protected final PrintWriter sendContentTypeAndDataHeader(final HttpServletResponse aResponse) throws IOException {
        // CORS headers are set here, allowing POST, before the writer is obtained.
        ServletUtil.setAccessControlAllowOriginHeader(aResponse);
        aResponse.addHeader("Access-Control-Allow-Methods", "POST");
        aResponse.setContentType(CONTENT_TYPE);
        return aResponse.getWriter();
    }

    private boolean getBooleanProperty(final UploadResult aResult, final String aPropertyName) {
        // A missing field defaults to "true", so both options stay on unless the form sends
        // another value; for example, "false" or "no" turns the option off.
        return "true".equalsIgnoreCase(aResult.getProperties().getOrDefault(aPropertyName, "true"));
    }

}
