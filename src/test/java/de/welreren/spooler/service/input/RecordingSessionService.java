/*
 * Implements the producer session service for tests. create makes a numbered session dir and
 * stores its name under session.home; allocate stores a locator under session.allocate; commit
 * reads the named file from that dir and appends a Commit; rollback appends the session. Every
 * method is synchronized on the instance, and commit and rollback call notifyAll. A test thread
 * can therefore block in await until another thread has recorded enough, while reading the public
 * lists directly.
 */
package de.welreren.spooler.service.input;

import com.lh.spooler.JobLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper at the hand-on point of the producers: keeps the session dirs in a work dir, the way
 * the server's session service does, and records what is committed (file content and properties)
 * and rolled back, instead of handing it to the job handler.
 */
public class RecordingSessionService implements SpoolJobProducerSessionService {

    /** one committed job */
    public static class Commit {
        /**
         * The name passed to commit, relative to the session dir.
         */
        public final String file;
        /**
         * The file's bytes, read during commit.
         */
        public final byte[] data;
        /**
         * A copy of the session's properties at commit, including session.home and
         * session.allocate.
         */
        public final Map<String, String> sessionProperties;
        /**
         * A copy of the properties passed to commit.
         */
        public final Map<String, String> properties;

        Commit(String aFile, byte[] aData, Map<String, String> aSessionProperties, Map<String, String> aProperties) {
            file = aFile;
            data = aData;
            sessionProperties = aSessionProperties;
            properties = aProperties;
        }
    }

    private final File workDir;
    /**
     * One counter serves both session names and job numbers: a first create gives
     * session1.lock.dir, and an allocate after it gives [1:2].
     */
    private int next = 1;
    /**
     * Public so tests can read them; they are written only inside the synchronized methods.
     */
    public final List<Commit> commits = new ArrayList<Commit>();
    public final List<SpoolJobProducerSession> rollbacks = new ArrayList<SpoolJobProducerSession>();

    public RecordingSessionService(File aWorkDir) {
        workDir = aWorkDir;
    }

    public synchronized SpoolJobProducerSession create() throws SpoolJobProducerException {
        return create(new HashMap<String, String>());
    }

    public synchronized SpoolJobProducerSession create(Map<String, String> aProperties) throws SpoolJobProducerException {
        // mkdirs returns false when the dir already exists or cannot be made; both cases refuse
        // the session.
        String name = "session" + (next++) + ".lock.dir";
        if (!new File(workDir, name).mkdirs()) {
            throw new SpoolJobProducerException("can not create session dir " + name);
        }
        SpoolJobProducerSession session = new SpoolJobProducerSession();
        // The caller's map is copied before session.home is added, so that map stays unchanged;
        // session.home holds a name relative to the work dir.
        Map<String, String> properties = new HashMap<String, String>(aProperties);
        properties.put("session.home", name);
        session.setProperties(properties);
        return session;
    }

    public synchronized JobLocator allocate(SpoolJobProducerSession aSession) throws SpoolJobProducerException {
        // Draws the next number from the counter shared with create, so numbers rise across
        // sessions and jobs. The locator is stored as a string so commit can parse it back.
        JobLocator locator = JobLocator.valueOf("[1:" + (next++) + "]");
        aSession.getProperties().put("session.allocate", locator.toString());
        return locator;
    }

    public synchronized JobLocator commit(SpoolJobProducerSession aSession, String aFile, Map<String, String> aProperties)
        throws SpoolJobProducerException {
        try {
            // The file is looked up at workDir/session.home/aFile. A session without session.home
            // gives a null child, and new File throws NullPointerException, which the catch below
            // wraps.
            File file = new File(new File(workDir, aSession.getProperties().get("session.home")), aFile);
            if (!file.isFile()) {
                throw new SpoolJobProducerException("can not find file: " + file);
            }
            String allocated = aSession.getProperties().get("session.allocate");
            // A session committed without an earlier allocate is allocated here, which uses up a
            // number from the counter.
            JobLocator locator = allocated != null ? JobLocator.valueOf(allocated) : allocate(aSession);
            commits.add(new Commit(aFile, Files.readAllBytes(file.toPath()),
                new HashMap<String, String>(aSession.getProperties()), new HashMap<String, String>(aProperties)));
            // Wakes any thread blocked in await so it can recheck the counts.
            notifyAll();
            return locator;
        } catch (SpoolJobProducerException e) {
            throw e;
        } catch (Exception e) {
            throw new SpoolJobProducerException("can not commit session", e);
        }
    }

    public synchronized void rollback(SpoolJobProducerSession aSession) {
        rollback(aSession, null);
    }

    /**
     * The properties are ignored; only the session is recorded.
     */
    public synchronized void rollback(SpoolJobProducerSession aSession, Map<String, String> aProperties) {
        rollbacks.add(aSession);
        notifyAll();
    }

    /** waits until at least the given number of commits and rollbacks happened */
    public synchronized void await(int aCommits, int aRollbacks, long aMillis) throws InterruptedException {
        // A fixed deadline, because wait can return early on notifyAll or spuriously; the loop
        // rechecks both counts and the time. Math.max(1, ...) prevents wait(0), which would wait
        // with no limit, and a negative value, which wait rejects. The method returns without
        // error at the deadline.
        long end = System.currentTimeMillis() + aMillis;
        while ((commits.size() < aCommits || rollbacks.size() < aRollbacks) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
    }
}
