/*
 * Builds the Lucene document for a spool job and the ID string that identifies it;
 * IndexServiceLucene uses the same ID for adding and deleting, so both agree on the key.
 */
package de.welreren.spooler.ws.search.lucene;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import java.util.Iterator;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class SpoolJobDocument {

  // hide
  private SpoolJobDocument() {
  }

  public static String getIndexDocumentID(JobLocator aLocator) {
    // The X separators keep id pairs apart: 1 and 23 give X1X23X while 12 and 3 give X12X3X; a
    // null locator gives "null".
    return aLocator==null?"null":"X"+aLocator.getInfoJobID()+"X"+aLocator.getJobID()+"X";
  }

  public static Document create(SpoolJob aJob,Set<String> aVars) {
    Document doc=new Document();
    // ID, IJ and SJ are stored whole for exact lookup and for rebuilding locators in find; STATUS
    // and the variables are analyzed but not stored, so they can be searched, not read back.
    doc.add(new Field("ID",getIndexDocumentID(aJob.getJobLocator()),Field.Store.YES,Field.Index.NOT_ANALYZED_NO_NORMS));
    doc.add(new Field("IJ",String.valueOf(aJob.getJobLocator().getInfoJobID()),Field.Store.YES,Field.Index.NOT_ANALYZED_NO_NORMS));
    doc.add(new Field("SJ",String.valueOf(aJob.getJobLocator().getJobID()),Field.Store.YES,Field.Index.NOT_ANALYZED_NO_NORMS));
    String v=SpoolJob.getStateName(aJob.getState());
    doc.add(new Field("STATUS",v,Field.Store.NO,Field.Index.ANALYZED));
    if (aVars!=null) {
      for (Iterator<String> it=aVars.iterator();it.hasNext();) {
        String key=it.next();
        String value=aJob.getVar(key);
        // Variables the job lacks are left out, so a query on such a field never matches this job.
        if (value!=null) {
    doc.add(new Field(key,value,Field.Store.NO,Field.Index.ANALYZED));
        }
      }
    }
    return doc;
  }

}
