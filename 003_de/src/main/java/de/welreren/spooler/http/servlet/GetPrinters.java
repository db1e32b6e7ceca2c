package de.welreren.spooler.http.servlet;

import com.lh.spooler.xstream.XStreamFactory;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Processes requests for enumerating of printers.
 *
 * GET-requests deliver an XML with the printers list, serialized using XStream.
 */
public class GetPrinters extends RestServlet {

    private static final long serialVersionUID = 1L;

    private XStream serializer;

    /**
     * This lazy creation is not synchronized. Concurrent first requests may each build a
     * serializer, and any one of them works.
     */
    private XStream getSerializer() {
        if (serializer == null) {
            serializer = XStreamFactory.createSerializer();
        }
        return serializer;
    }

    /**
     * GET request is accessible for un-authorized access (printers are openly accessible)
     *
     * @see de.welreren.spooler.http.servlet.AbstractHttpServlet#isResourceRequiresSignature()
     */
    @Override
    protected boolean isResourceRequiresSignature() {
        return false;
    }

    @Override
    protected boolean isResourceHiddenInPCIMode() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see de.welreren.spooler.http.servlet.RestServlet#serveGetRequest(java.io.PrintWriter, javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void serveGetRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
        // The raw Collection is serialized as a whole, then wrapped in an "oms" element.
        Collection printers = getSpooler().getPrinterManager().enumerate();
        // XStream conversion
        addTag(aWriter, "oms", getSerializer().toXML(printers));
    }
}
