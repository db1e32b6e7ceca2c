/*
 * Maintains a Lucene full-text index of spool jobs and answers text queries with job locators.
 * start must run first: it loads the extra variable names to index, opens the index directory and
 * one shared IndexWriter, and stop closes these, logging failures instead of throwing. The
 * synchronized add, update, remove and clear calls change the index through that writer and commit
 * each time. find opens its own read-only searcher per call, so it sees only committed documents.
 */
package de.welreren.spooler.ws.search.lucene;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;

import de.welreren.spooler.ws.search.IndexService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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

	private static final Logger log = Logger.getLogger( "spooler.ws.search.index-service-lucene" );

	private File indexDir;
	private Directory directory;
	private IndexWriter writer;
	private IndexSearcher searcher;
	private int maxSearchResults;
	private Set<String> indexVariables;
	private String indexVariablesFile;

	public IndexServiceLucene() {
		// Relative paths resolve against the working directory; setIndexDir only has effect when
		// called before start, because start opens the directory.
		indexDir = new File( "data/index" );
		maxSearchResults = 500;
		indexVariablesFile = "config/spooler.index";
	}

	public void start() throws Exception {
		// Loaded before the writer exists because every document built in add and update receives
		// this set.
		indexVariables = initIndexVariables();
		logIndexVariables();
		directory = FSDirectory.open( indexDir );
		// The same OMSAnalyzer is used by the QueryParser in find, so query text is tokenized the
		// way indexed text was.
		writer = new IndexWriter( directory, new OMSAnalyzer(), IndexWriter.MaxFieldLength.LIMITED );
		writer.setRAMBufferSizeMB( 64 );
		writer.setUseCompoundFile( false );
		// The following cast requires the writer's merge scheduler to be a
		// ConcurrentMergeScheduler; merges then run on up to 3 threads.
		writer.setMergeFactor( 5 );
		((ConcurrentMergeScheduler) writer.getMergeScheduler()).setMaxThreadCount( 3 );
		// Merges the existing segments at startup, so start takes longer as the index grows.
		writer.optimize();
		log.info( "started: max-search-results[" + maxSearchResults + "] index-dir[" + indexDir.getAbsolutePath() + "]" );
	}

	private void logIndexVariables() {
		// Configured names follow the fixed prefix in HashSet order, e.g. file lines "prio" and "
		// Owner " log "index-variables: ij, sj, status, PRIO, OWNER" in some order.
		StringBuffer sb = new StringBuffer( "index-variables: ij, sj, status" );
		Iterator<String> iter = indexVariables.iterator();
		String next;
		while( iter.hasNext() ) {
			next = iter.next();
			sb.append( ", " ).append( next );
		}
		log.info( sb.toString() );
	}

	/**
	 * Erzeugt das Set der indizierten Variablen/Eigenschaften aus
	 * CONFIG/spooler.index.
	 * 
	 * <ul>
	 * <li>CONFIG/spooler.index -> spooler.index
	 * </ul>
	 */
	private Set<String> initIndexVariables() {
		Set<String> set = new HashSet<String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader( new FileReader( new File( new File( "." ), indexVariablesFile ) ) );
			String next, variable;
			while( (next = reader.readLine()) != null ) {
				// Names are upper-cased and trimmed; blank lines are skipped and duplicates
				// collapse in the set.
				variable = next.toUpperCase().trim();
				if( variable.length() > 0 ) {
					set.add( variable );
				}
			}
		} catch( Exception e ) {
			log.warn( "can not load index-variables: " + e.getMessage() );
			// A read error discards any names already read, so indexing continues with no extra
			// variables rather than a partial set.
			set.clear();
		} finally {
			try {
				if( reader != null )
					reader.close();
			} catch( Exception e ) {}
		}
		return set;
	}

	public void stop() {
		// Each resource is closed in its own try, so a failure closing one still lets the others
		// close; the writer closes before its directory.
		if( writer != null ) {
			try {
				writer.close();
			} catch( Exception e ) {
				log.warn( "can not close index-writer: " + e.getMessage() );
			}
		}

		if( searcher != null ) {
			try {
				searcher.close();
			} catch( Exception e ) {
				log.warn( "can not close index-searcher: " + e.getMessage() );
			}
		}

		if( directory != null ) {
			try {
				directory.close();
			} catch( Exception e ) {
				log.warn( "can not close index-directory: " + e.getMessage() );
			}
		}
		log.info( "stopped" );
	}

	public void setIndexDir( String aIndexDir ) {
		indexDir = new File( aIndexDir );
	}

	@Override
	public synchronized void add( SpoolJob aJob ) throws Exception {
		writer.addDocument( SpoolJobDocument.create( aJob, indexVariables ) );
		// Committing per add makes the document visible to the next find, which opens a fresh
		// searcher.
		writer.commit();
	}

	@Override
	public synchronized void remove( JobLocator aLocator ) throws Exception {
		delelteFromIndex( aLocator );
	}

	private void delelteFromIndex( JobLocator aLocator ) throws Exception {
		Term term = new Term( "ID", SpoolJobDocument.getIndexDocumentID( aLocator ) );
		// Removes every document whose ID term matches, so duplicates for the same locator go too.
		writer.deleteDocuments( term );
		writer.commit();
	}

	@Override
	public synchronized void update( SpoolJob aJob ) throws Exception {
		// The delete commits on its own, so an unsynchronized find running between the two commits
		// may not see the job.
		delelteFromIndex( aJob.getJobLocator() );
		writer.addDocument( SpoolJobDocument.create( aJob, indexVariables ) );
		writer.commit();
	}

	@Override
	public List<JobLocator> find( String aQuery ) throws Exception {
		// Unqualified terms search STATUS, e.g. "done" means STATUS:done while "IJ:5" targets IJ;
		// parse errors propagate to the caller.
		QueryParser parser = new QueryParser( Version.LUCENE_CURRENT, "STATUS", new OMSAnalyzer() );
		Query query = parser.parse( aQuery );
		return find( query );
	}

	private List<JobLocator> find( Query aQuery ) throws Exception {
		List<JobLocator> list = new ArrayList<JobLocator>();
		IndexSearcher s = null;
		try {
			s = new IndexSearcher( directory, true );
			// Only the top maxSearchResults hits (500 by default) are returned; further matches
			// are dropped without notice.
			TopDocs docs = s.search( aQuery, maxSearchResults );
			for( ScoreDoc hit : docs.scoreDocs ) {
				Document next = s.doc( hit.doc );
				String ij = next.getField( "IJ" ).stringValue();
				String sj = next.getField( "SJ" ).stringValue();
				// Each hit must store numeric IJ and SJ fields; a missing field or non-numeric
				// value throws.
				list.add( new JobLocator( Long.valueOf( ij ), Long.valueOf( sj ) ) );
			}
		} finally {
			if( s != null )
				try {
					s.close();
				} catch( Exception e ) {
					log.warn( "can not close index-searcher: " + e.getMessage() );
				}
		}
		return list;
	}

	private void traceDocumentsID( String aText ) throws Exception {
		log.info( "----------" + aText + "-----------" );
		// Goes through find, so it lists at most maxSearchResults documents.
		for( JobLocator next : find( new MatchAllDocsQuery() ) ) {
			log.info( next );
		}
		log.info( "------------------------" );
	}

	@Override
	public synchronized void clear() throws Exception {
		writer.deleteDocuments( new MatchAllDocsQuery() );
		writer.commit();
	}

}
