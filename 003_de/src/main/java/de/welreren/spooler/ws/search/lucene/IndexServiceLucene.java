/*
 * Keeps a Lucene index of spool jobs in the "index" folder of the spooler's data directory. start
 * must run first: it loads the job variable names to index from the spooler.index file in the
 * internal config directory and opens one IndexWriter on the directory. add, update, remove and
 * clear share that writer under the object's lock and commit every change at once. find parses the
 * query with the same analyzer used for indexing, opens a new read-only searcher per call, and
 * rebuilds JobLocators from the stored IJ and SJ fields.
 */
package de.welreren.spooler.ws.search.lucene;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import de.welreren.spooler.SpoolerFactory;
import de.welreren.spooler.ws.search.IndexService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class IndexServiceLucene implements IndexService {

  private final static Logger log=Logger.getLogger("spooler.ws.search.index-service-lucene");

  private Directory directory;
  private IndexWriter writer;
  private IndexSearcher searcher;
  /**
   * Cap on hits per find; further matches are dropped silently, so 600 matching jobs return only
   * the 500 best-scored.
   */
  private final int maxSearchResults=500;

  private SpoolerFactory spoolerFactory;
  /**
   * Upper-cased variable names; SpoolJobDocument.create makes each one a field, and an empty set
   * means only ID, IJ, SJ and STATUS are indexed.
   */
  private Set<String> indexVariables;
  private Path indexDirectory;
  private Path indexVariablesFile;

  public void start() throws Exception {
    /*
     * index-diretory and index-variables
    */
    indexVariablesFile=spoolerFactory.getSpooler().getConfig().getInternalConfigDirectory().resolve("spooler.index");
    indexDirectory=spoolerFactory.getSpooler().getConfig().getDataDirectory().resolve("index");

    /*
     * init the indexer
    */
    indexVariables=initIndexVariables();
    logIndexVariables();
    directory=FSDirectory.open(indexDirectory.toFile());
    // OMSAnalyzer splits on whitespace and lower-cases, and find uses it too, so indexed and
    // queried terms compare alike.
    writer=new IndexWriter(directory,new OMSAnalyzer(),IndexWriter.MaxFieldLength.LIMITED);
    // Documents are buffered in up to 64 MB of RAM, though every change method commits right after
    // writing.
    writer.setRAMBufferSizeMB(64.0);
    writer.setUseCompoundFile(false);
    // Segments are merged after 5 accumulate rather than more, keeping the segment count low for
    // searchers, with up to 3 concurrent merge threads.
    writer.setMergeFactor(5);
    ((ConcurrentMergeScheduler)writer.getMergeScheduler()).setMaxThreadCount(3);
    // Merges the existing index down to one segment before any new writes.
    writer.optimize();
    log.info("started: max-search-results["+maxSearchResults+"] index-dir["+indexDirectory+"]");
  }

  private void logIndexVariables() {
    // ij, sj and status come first because every document gets those fields; the configured names
    // follow in set order.
    StringBuffer sb=new StringBuffer("index-variables: ij, sj, status");
    for (Iterator<String> it=indexVariables.iterator();it.hasNext();) {
      sb.append(", ").append(it.next());
    }
    log.info(sb.toString());
  }

  /**
   * One name per line, trimmed and upper-cased, blank lines dropped and duplicates merged, so "
   * cost", "" and "Cost" yield just COST. A missing or unreadable file gives an empty set, also
   * discarding names read before the failure, instead of failing start.
   */
  private Set<String> initIndexVariables() {
    Set<String> set=new HashSet<String>();

    BufferedReader reader=null;
    try {
      reader=new BufferedReader(new FileReader(indexVariablesFile.toFile()));
      String next;
      while ((next=reader.readLine())!=null) {
        next=next.toUpperCase().trim();
        if (next.length()>0) { // empty lines
          set.add(next);
        }
      }
    }
    catch (Exception e) {
      log.warn("can not load index-variables: "+e.getMessage());
      set.clear();
    }
    finally {
      if (reader!=null) {
        try {
          reader.close();
        }
        catch (Exception e) {
          // do nothing
        }
      }
    }

    return set;
  }

  /**
   * Each resource is closed in its own try so one failure does not keep the others open; the
   * writer closes before the directory it writes to.
   */
  public void stop() {
    if (writer!=null) {
      try {
        writer.close();
      }
      catch (Exception e) {
        log.warn("can not close index-writer: "+e.getMessage());
      }
    }
    if (searcher!=null) {
      try {
        searcher.close();
      }
      catch (Exception e) {
        log.warn("can not close index-searcher: "+e.getMessage());
      }
    }
    if (directory!=null) {
      try {
        directory.close();
      }
      catch (Exception e) {
        log.warn("can not close index-directory: "+e.getMessage());
      }
    }
    log.info("stopped");
  }

  /**
   * Committing per document lets the next find see it, since find opens a new searcher;
   * synchronized so add, update, remove and clear do not interleave on the writer.
   */
  public synchronized void add(SpoolJob aJob) throws Exception {
    writer.addDocument(SpoolJobDocument.create(aJob,indexVariables));
    writer.commit();
  }

  public synchronized void remove(JobLocator aLocator) throws Exception {
    delelteFromIndex(aLocator);
  }

  private void delelteFromIndex(JobLocator aLocator) throws Exception {
    // ID is indexed without analysis, so the whole "X<infoJobID>X<jobID>X" string must match as
    // one term.
    Term term=new Term("ID",SpoolJobDocument.getIndexDocumentID(aLocator));
    writer.deleteDocuments(term);
    writer.commit();
  }

  /**
   * Deleting first makes this work for jobs not yet indexed as well; the delete and the add commit
   * separately, so a find run between them does not see the job.
   */
  public synchronized void update(SpoolJob aJob) throws Exception {
    delelteFromIndex(aJob.getJobLocator());
    writer.addDocument(SpoolJobDocument.create(aJob,indexVariables));
    writer.commit();
  }

  public List<JobLocator> find(String aQuery) throws Exception {
    // A bare term with no field name searches STATUS, so "w" is read as STATUS:w.
    QueryParser parser=new QueryParser(Version.LUCENE_CURRENT,"STATUS",new OMSAnalyzer());
    Query query=parser.parse(aQuery);
    return find(query);
  }

  private List<JobLocator> find(Query aQuery) throws Exception {
    List<JobLocator> list=new ArrayList<JobLocator>();
    IndexSearcher s=null;
    try {
      // A new read-only searcher per call sees everything committed so far; finally closes it even
      // when the search fails.
      s=new IndexSearcher(directory,true);
      TopDocs docs=s.search(aQuery,maxSearchResults);
      for (int ix=0;ix<docs.scoreDocs.length;ix++) {
        ScoreDoc hit=docs.scoreDocs[ix];
        Document next=s.doc(hit.doc);
        String ij=next.getField("IJ").stringValue();
        String sj=next.getField("SJ").stringValue();
        // IJ holds the info-job id and SJ the job id, both stored as decimal strings by
        // SpoolJobDocument.
        list.add(new JobLocator(Long.valueOf(ij),Long.valueOf(sj)));
      }
    }
    finally {
      if (s!=null) {
        try {
          s.close();
        }
        catch (Exception e) {
          log.warn("can not close index-searcher: "+e.getMessage());
        }
      }
    }
    return list;
  }

  @SuppressWarnings("unused")
  private void traceDocumentsID(String aText) throws Exception {
    log.info("----------"+aText+"-----------");
    List<JobLocator> docIDs=find(new MatchAllDocsQuery());
    for (Iterator<JobLocator> it=docIDs.iterator();it.hasNext();) {
      log.info(it.next());
    }
    log.info("------------------------");
  }

  public synchronized void clear() throws Exception {
    // Deletes every document by a match-all query and commits, leaving an empty index that the
    // same writer keeps using.
    writer.deleteDocuments(new MatchAllDocsQuery());
    writer.commit();
  }

  public void setSpoolerFactory(SpoolerFactory aSpoolerFactory) {
    spoolerFactory=aSpoolerFactory;
  }

}
