/*
 * Keeps the known remote invoker systems in two snapshots, one parsed from a JSON registry file
 * and one built from spooler programs whose program file starts with "eoms", and picks an online
 * system for a system or group id. Each run() reloads the file only when its modification time
 * changes and swaps in the rebuilt inline snapshot only when its descriptors differ. It then pings
 * every system over HTTP to mark it ONLINE or OFFLINE. Merging keeps unchanged descriptors with
 * their status and passes replaced or dropped ones to the session factory to close. Snapshot swaps
 * and status writes happen under the registry's own monitor, while reading, merging, pinging and
 * closing run outside it. Lookups by id and group selection use the file snapshot only, and
 * start() must run before any query because both snapshots are null until then.
 */
package de.welreren.spooler.eoms;

import com.google.gson.Gson;
import com.lh.spooler.Config;
import com.lh.spooler.Program;
import com.lh.spooler.Spooler;
import com.lh.spooler.SpoolerInt;

import de.welreren.spooler.OMSProperties;

import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dom4j.io.SAXReader;

/**  
 * Registry for EOMS-systems. <br/>
 * <br/>
 * - Holds a list of known EOMS-systems.<br/>
 * - Pings each EOMS-system to keep track of its online/offline status.<br/>
 * - Reloads the list of known EOMS-systems once changed. Supports system's groups.<br/>
 * - Works with real or inline EOMS-systems.<br/>
 * - Closes the sessions of discarded, modified or offline EOMS-systems.<br/>
 */
public class EOMSRegistry {

    
    /**
     * Every descriptor starts OFFLINE, and only a successful ping marks it ONLINE. equals and
     * hashCode ignore the status, so a status change never counts as a configuration change.
     */
    public static enum SystemStatus { ONLINE, OFFLINE }
    
    
    // *** registry's LOG
    private static final Logger log = Logger.getLogger("spooler.eoms.registry");

    // *** state of the registry-file
    private long registryFileLastModified;

    // *** registry's data
    private Entry registry;
    /**
     * Holds only descriptors built from spooler programs, keyed by "[inline: <program name>]", and
     * never any groups. It is pinged and listed by getAllKnownSystems, but selectOnlineEOMSSystem
     * and getEOMSSystemByID never read it.
     */
    private Entry inlineRegistry;
    
    // *** session factory
    private EOMSSessionFactory sessionFactory;
    
    
    /**
     * Both snapshots must exist before run(), because merge reads the old snapshot's maps. The
     * first run then loads the file whenever its timestamp differs from the field's initial zero,
     * and the -1 used for a missing file also differs.
     */
    public void start() throws Exception {
        registry = new Entry(new HashMap<String, SystemDescriptor>(), new HashMap<String, SystemGroupDescriptor>());
        inlineRegistry = new Entry(new HashMap<String, SystemDescriptor>(), new HashMap<String, SystemGroupDescriptor>());
        run();
        // Without a spooler instance the registry runs in test mode: the file is looked up
        // relative to the working directory and no inline systems are found.
        log.info("started " + (Spooler.getSpoolerInstance() != null ? "with spooler" : "in test-mode") + ": " + registry.toString());
    }
    
    /**
     * Only logs. Nothing in this class schedules run(), so a refresh happens only when a caller
     * invokes it.
     */
    public void stop() {
        log.info("stopped");
    }
    
    
    /**
     * Optional. While it is null, discarded and changed systems are only logged, and after a
     * failed ping no session is closed at all.
     */
    public void setSessionFactory(EOMSSessionFactory aSessionFactory) {
        sessionFactory = aSessionFactory;
    }
    
    
    
    /**
     * Looks the id up in the current snapshots instead of writing to the pinged object. A result
     * for a descriptor that a concurrent reload replaced therefore lands on the replacement with
     * the same id, or is dropped with a warning if the id is gone. The file snapshot is searched
     * first, so it wins if both snapshots share an id.
     */
    private void setEOMSSystemOnline(String aSystemID, long aLastPingTime) {
        
        synchronized (this) {
            SystemDescriptor d = registry.systems.get(aSystemID);
            if (d == null) d = inlineRegistry.systems.get(aSystemID);
            if (d != null) {
                d.status = SystemStatus.ONLINE;
                d.ping = aLastPingTime;
            }
            else log.warn("ignoring the call to set-online unknown eoms-system[" + aSystemID + "]"); 
        }
    }
    
    /**
     * Uses the same lookup order as setEOMSSystemOnline. Only the status changes, so the last
     * successful ping time stays on the descriptor.
     */
    private void setEOMSSystemOffline(String aSystemID) {
        
        synchronized (this) {
            SystemDescriptor d = registry.systems.get(aSystemID);
            if (d == null) d = inlineRegistry.systems.get(aSystemID);
            if (d != null) {
                d.status = SystemStatus.OFFLINE;
            }
            else log.warn("ignoring the call to set-offline unknown eoms-system[" + aSystemID + "]"); 
        }
    }

    /** Maintains safe-switch of the online eoms invoker system.
     *  @param aSystemOrGroupID eoms system id.
     *  @return populated properties of the descriptor of the one of known eoms systems.
     *  @throws Exception if any. */
    public Properties selectOnlineEOMSSystem(final String aSystemOrGroupID) throws Exception {
        
        // Group ids are tried before system ids (see Entry.selectNextOnline), so a group shadows a
        // system with the same id, and inline systems cannot be reached here. Holding the monitor
        // keeps the snapshot reference and all statuses fixed while the group tree is walked.
        synchronized (this) {
            final SystemDescriptor d = registry.selectNextOnline(aSystemOrGroupID);
            if (d != null) {
                // Builds a fresh Properties copy of the chosen descriptor, including its status at
                // this moment. A group query may therefore return a different member on each call.
                return d.toProperties();
            }
            else throw new Exception("can't find online-eoms-system for query[" + aSystemOrGroupID + "]");
        }
    }
    
    /** Retrieves eoms system by id.
     *  @param aSystemID eoms system id.
     *  @return populated properties of the descriptor of the eoms systems. */
    public Properties getEOMSSystemByID(final String aSystemID) {
        
        Properties d = null;
        synchronized (this) {
            // Unlike selectOnlineEOMSSystem, this ignores groups, inline systems and status: an
            // OFFLINE system is still returned, and an unknown id gives null rather than an
            // exception.
            SystemDescriptor sd = registry.systems.get(aSystemID);
            if (sd != null) {
                d = sd.toProperties();
            }
        }
        return d;
    }
    
    /** Checks the registry for changes and reloads it, updates the state.<br/>
     *  1- Checks, if "eoms.registry" has been changed.<br/>
     *  2- Reloads it, if changed.<br/>
     *  3- Merge difference: removes discarded and adds new or modified eoms-system descriptors.<br/> 
     *  4- Shuts down the sessions of discarded and updated (modified) descriptors 
     *     via {@link EOMSSessionFactory}.<br/> */
    private void updateRegistry() {
        
        try {

        	// *** check, if registry's file has been modified
        	File f = getRegistryFile();
 		    // -1 marks a missing file, so deleting the file also counts as a change. It reloads an
 		    // empty registry and hands every old descriptor to closeSession.
 		    long lastModified = f.exists() ? f.lastModified(): -1L;
		    if (lastModified != registryFileLastModified) {
		       
	            // *** reload the known systems out of the current registry's file
		        log.info("reloading registry-data...");
	            // Reading and merging run outside the monitor. If the file cannot be parsed or an
	            // entry is invalid, the exception skips both the swap and the timestamp update, so
	            // the old snapshot stays and the next run retries.
	            Object[] merged = merge(registry, loadRegistry(f));
	            Entry updated = (Entry)merged[0];
	            Set<SystemDescriptor> shutdown = (Set<SystemDescriptor>)merged[1];
	            synchronized (this) {
	                // Only the reference swap needs the monitor, so queries see either the whole
	                // old snapshot or the whole new one.
	                registry = updated;
	            }
	            log.info("registry-data updated: \n" + registry.toString());
	            
	            // *** dispose all system-descriptors no longer in use/modified
                for (final SystemDescriptor next : shutdown) {
                    log.info("shutting-down discarded or updated entry: " + next.toString());
                    // Sessions are closed after the swap, so new queries can no longer select the
                    // descriptors being closed. A failed close is logged and does not stop the
                    // remaining ones.
                    if (sessionFactory != null) {
                        try {
                            sessionFactory.closeSession(next.protocol, next.host, next.port, next.user, next.password, next.jmsHost, next.jmsPort);
                        }
                        catch (final Throwable t) {
                            log.error("can't close eoms-session", t);
                        }
                    }
                    else log.warn("*** session-factory is not defined (running in test mode?) -> close-session call skipped");
                }
	            
	            // *** remember the last-modified-timestamp
	            registryFileLastModified = lastModified;
	            log.info("registry-data reload-complete");
		    }
        }
        catch (final Throwable t) {
            // Any failure, such as a JSON error from Gson or an IllegalArgumentException from a
            // descriptor, is logged and swallowed, so run() still goes on to the inline registry
            // and the pings.
            log.error("can't reload registry-data", t);
        }
    }

    /** Checks the inline-registry for changes and reloads it, updates the state.<br/>
     *  1- Checks, if "program" definition has been changed or added to the scheduler/spooler.<br/>
     *  2- Reloads it, if changed.<br/>
     *  3- Merge difference: removes discarded and adds new or modified eoms-system descriptors.<br/>
     *  4- Shuts down the sessions of discarded and updated (modified) descriptors 
     *     via {@link EOMSSessionFactory}.<br/> */
    private void updateInlineRegistry() {
        
        try {
            
            // *** extract current inline-entries from the spooler's job-scheduler
            // *** if same as known before -> do nothing, otherwise merge them and reinitialize
    	    Object[] merged = merge(inlineRegistry, getInlineRegistry());
    	    // There is no timestamp here, so the spooler's program list is re-read and compared on
    	    // every run. merged[2] is true only when both snapshots hold the same ids with equal
    	    // configuration.
    	    Boolean systemsAreEqual = (Boolean)merged[2];
    	    // When nothing changed, the old snapshot is kept as is, which preserves the status and
    	    // ping time of every inline system.
    	    if (!systemsAreEqual) {
                log.info("reloading inline-registry-data...");
    	        // Descriptors that compared equal are the old objects and keep their status. New
    	        // or changed ones start OFFLINE until the ping step of the same run().
    	        Entry updated = (Entry)merged[0];
    	        Set<SystemDescriptor> shutdown = (Set<SystemDescriptor>)merged[1];
                synchronized (this) {
                    inlineRegistry = updated;
                }
                log.info("inline-registry-data updated: \n" + inlineRegistry.toString());
                
                // *** dispose all system-descriptors no longer in use/modified
                for (final SystemDescriptor next : shutdown) {
                    log.info("shutting-down discarded or updated inline entry: " + next.toString());
                    if (sessionFactory != null) {
                        try {
                            sessionFactory.closeSession(next.protocol, next.host, next.port, next.user, next.password, next.jmsHost, next.jmsPort);
                        }
                        catch (final Throwable t) {
                            log.error("can't close eoms-session", t);
                        }
                    }
                    else log.warn("*** session-factory is not defined (running in test mode?) -> close-session call skipped");
                }
    	        log.info("inline-registry-data reload-complete");
    	    }
	    }
	    catch (final Throwable t) {
	        log.error("can't update inline-registry-data", t);
	    }
    }
    
    /**
     * Measures a round trip in milliseconds by fetching and parsing the invoker's info resource as
     * XML, with the start time passed as the millis query parameter. Any failure is thrown,
     * whether a port that is not a number, a refused connection or a body that is not XML, and
     * updateSystemDescriptors treats it as offline.
     */
    private long ping(final SystemDescriptor aDescriptor) throws Exception {
        
        final long startTime = System.currentTimeMillis();
        
        SAXReader reader = new SAXReader();
        final URL url = new URL(aDescriptor.protocol, aDescriptor.host, Integer.parseInt(aDescriptor.port), "/omsinvoker/rest/info?millis=" + startTime);
        reader.read(url);
        
        return System.currentTimeMillis() - startTime;
    }
    
    /**
     * Takes each snapshot reference under the monitor but clones outside it, listing file systems
     * first and then inline ones. The clones copy status and ping at that moment and do not follow
     * later updates, so callers can read them without locking.
     */
    public List<SystemDescriptor> getAllKnownSystems() {
        
        Entry r;
        synchronized (this) {
            r = registry;
        }
        
        List<SystemDescriptor> result = new ArrayList<>();
        for (final SystemDescriptor next : r.systems.values()) {
            result.add(next.clone());
        }
        
        synchronized (this) {
            r = inlineRegistry;
        }
        
        for (final SystemDescriptor next : r.systems.values()) {
            result.add(next.clone());
        }
        
        return result;
    }

    /** Retrieves the list of currently registered SystemDescriptors and sets their status. 
     *  This will be used later for sake of SystemGroupDescriptor's round-robin query.*/
    private void updateSystemDescriptors() {

        // The descriptors are copied under the monitor so that the pings, which may block on the
        // network, run without holding it. Queries and status writes can proceed meanwhile.
        final List<SystemDescriptor> descriptors = new ArrayList<>();
        synchronized (this) {
            descriptors.addAll(registry.systems.values());
            descriptors.addAll(inlineRegistry.systems.values());
        }
        for (SystemDescriptor next : descriptors) {
            if (next != null) {
                
                try {                  
                   // *** do the ping
                    final long t = ping(next);
                    log.debug("ping for eoms-system[" + next.id + "]: " + t);
                    // next.isOnline() reads the status from before this ping. The info line is
                    // therefore logged only on an OFFLINE to ONLINE change, including a system's
                    // first successful ping.
                    if (!next.isOnline()) {
                        // *** write to the log only if node goes online
                        log.info("ping eoms-system[" + next.id + "] -> online: " + t);
                    }
                    // The measured time t is stored as ping, so ping holds the last round trip in
                    // milliseconds, or -1 until the system first answers.
                    setEOMSSystemOnline(next.id, t);
                }
                catch (final Throwable t) {
                    log.debug("ping failed for eoms-system[" + next.id + "]");
                    if (next.isOnline()) {
                        // *** write to the log only if node goes "from online to offline"
                        log.info("can't ping eoms-system[" + next.id + "] -> offline: " + t.getMessage());
                    }
                    
                    // *** set status offline and close session
                    setEOMSSystemOffline(next.id);
                    // The session is closed after every failed ping, not only on the change to
                    // OFFLINE, so a system that stays down has closeSession called on each run.
                    if (sessionFactory != null) {
                        try {
                            sessionFactory.closeSession(next.protocol, next.host, next.port, next.user, next.password, next.jmsHost, next.jmsPort);
                        }
                        catch (final Throwable t1) {
                            log.error("can't close eoms-session", t1);
                        }
                    }
                }
            }
        }
    }


    /**
     * Order matters: both reloads come first, so the pings cover newly added or changed
     * descriptors, which start OFFLINE, in the same pass. Each step catches its own failures, so a
     * failing step does not skip the others.
     */
    public void run()  {
        
        // *** [1] - update the registry
        updateRegistry();
        
		// *** [2] - update the inline-registry (if any in job-scheduler)
        updateInlineRegistry();
		
        // *** [3] - check the status of all systems
        updateSystemDescriptors();
    }
	
    
    private File getRegistryFile() {
        
        SpoolerInt spooler = Spooler.getSpoolerInstance();
        if (spooler != null) {
            spooler.getConfig();
            // With a spooler, the file is eoms.registry under Config.SystemDir, in etc/eoms. In
            // test mode it is system/etc/eoms/eoms.registry relative to the working directory.
            return new File(new File(new File(Config.SystemDir, "etc"), "eoms"), FILE);
        }
        else {
            return new File("system/etc/eoms/" + FILE);
        }
    }

    private Entry loadRegistry(final File aFile) throws Exception {
        
        final Gson gson = new Gson();
        OMSProperties properties = null;
        
        try {
		    if (aFile != null && aFile.exists()) {
		        try (FileReader reader = new FileReader(aFile)) {
		            properties = gson.fromJson(reader, OMSProperties.class);
		        }
		    }
        }
        catch (final Throwable t) {
            // The failure is logged with the absolute path and rethrown, so updateRegistry keeps
            // the old snapshot and timestamp.
            log.warn("can't read registry-file[" + (aFile != null ? aFile.getAbsolutePath(): "null") + "]: " + t.getMessage());
            throw t;
        }
		
        properties = properties != null ? properties : new OMSProperties();
        // A missing file gives empty properties and so an empty registry. An unreadable file or
        // a bad system entry, however, throws and aborts the reload.
        final Map<String, SystemDescriptor> systems = SystemDescriptor.getDescriptors(properties.getIn(new ArrayList<Map<String, Object>>(), "systems"));
        // The file is read as a JSON object whose "systems" entry is a list of objects with keys
        // such as id, host, port, user and password. Its "groups" entry maps group ids to member
        // lists, and an empty list and an empty map are passed as the fallbacks for these two
        // keys.
        final Map<String, SystemGroupDescriptor> groups = SystemGroupDescriptor.getDescriptors(properties.getIn(new OMSProperties(), "groups"));
        
		return new Entry(systems, groups);
	}

	private Entry getInlineRegistry() {
		
        Map<String, SystemDescriptor> systems = new HashMap<String, SystemDescriptor>();
		final SpoolerInt spooler = Spooler.getSpoolerInstance();
		if (spooler != null && spooler.getTaskHandler() != null) {
		    final Vector<Program> programs = spooler.getTaskHandler().getPrograms();
		    final Iterator<Program> it = programs.iterator();
		    while (it.hasNext()) {
		        final Program program = it.next();
		        // Only programs whose program file starts with "eoms", ignoring case, are read.
		        // Their eoms.invoker.* parameters become descriptor properties without that
		        // prefix.
		        if (program.getProgramFile().toLowerCase().startsWith("eoms")) {
		            final Map<String, String> p = extractEOMSPropertiesFromProgram(program);
		            // Programs that set eoms.invoker.system.id are left out entirely. Only those
		            // without it get an inline descriptor, whose id comes from the program name:
		            // program "nightly" becomes "[inline: nightly]".
		            if (p.get("system.id") == null) {
		                final String systemId = "[inline: " + program.getProgramName() + "]";
		                p.put("id", systemId);
		            try {
            		    // Inline descriptors may omit user and password, because the second
            		    // argument is true. An invalid entry, such as an unknown remoting value,
            		    // is logged and skipped instead of failing the whole inline snapshot.
            		    systems.put(systemId, new SystemDescriptor(new HashMap<>(p), true));
		            }
		            catch (final Throwable t) {
		              log.error("can't create system descriptor for id [" + systemId + "]", t);
		            }
		            }
		        }
		    }
		}
		
		// *** there are only systems and no groups with inline info
		return new Entry(systems, new HashMap<String, SystemGroupDescriptor>());
	}
	
	/**
	 * Returns an array of three: the new Entry, the Set of descriptors to close, and a Boolean
	 * telling whether the system maps match. Descriptors equal to the old ones are reused as the
	 * same objects and keep their status. Changed ones are replaced by the new object and the old
	 * one goes into the close set, together with old ids that are no longer present.
	 */
	private Object[] merge(final Entry aOld, final Entry aNew) throws Exception {
		
        Map<String, SystemDescriptor> systems = new HashMap<String, SystemDescriptor>();
        Map<String, SystemGroupDescriptor> groups = new HashMap<String, SystemGroupDescriptor>();
        Set<SystemDescriptor> shutdown = new HashSet<>();
        // Starts from a size comparison, and any added or changed id then clears it. With equal
        // sizes and no added or changed id, no old id can be missing. For example, old {a, b}
        // against new {a, c} has equal sizes, but c has no old match, so the flag turns false and
        // b is closed.
        Boolean systemsAreEqual = aOld.systems.size() == aNew.systems.size();
		
		// *** loop on new to-be-activated systems
		for (final String next : aNew.systems.keySet()) {
		    final SystemDescriptor old = aOld.systems.get(next);
		    final SystemDescriptor loaded = aNew.systems.get(next);
            
		    // loaded is never null here, so equals handles old being null. An id absent from aOld
		    // takes the else branch as an addition.
		    if (loaded.equals(old)) {
		        // *** system had no changes, reuse as is
		        systems.put(old.id, old);
		    }
		    else {
		        // *** have changed or added (system-descriptors)
		        // *** in all cases registry/-snapshot is changed
		        systemsAreEqual = false;
		        if (old != null) {
		            // *** descriptor was there and changed -> add it old one for shutdown
		            shutdown.add(old);
		        }
		        systems.put(loaded.id, loaded);
		    }
		}
		
		// *** loop on old systems and determine: should be removed -> add for shutdown
		for (final String next : aOld.systems.keySet()) {
		    // The check runs against the result map, which holds every id of aNew, so it finds
		    // exactly the ids that were dropped.
		    if (!systems.containsKey(next)) {
		        shutdown.add(aOld.systems.get(next));
		    }
		}

		// *** use new group unconditionally
        groups = aNew.groups;
        
        // Groups are not compared, so a change that touches only groups neither clears the flag
        // nor closes a session. For the file registry they still take effect, because the whole
        // entry is swapped.
        return new Object[] {new Entry(systems, groups), shutdown, systemsAreEqual};
    }
	
	/**
	 * Runs a manual check against the registry file found from the working directory. It forces
	 * every file system ONLINE and repeatedly queries "prod-a", "prod", "test" and "prod-c". It
	 * then forces them all OFFLINE and repeats, and each query then throws the can't-find
	 * exception. The printed ids depend on the file's content.
	 */
	public static void main(String[] aArgs) throws Exception {

	    EOMSRegistry r = new EOMSRegistry();
	    r.start();
	        for (String next : r.registry.systems.keySet()) {
	            r.setEOMSSystemOnline(next, 0);
	        }
	        System.out.println("****** all online");
	        
	        // *** test single
	        for (int i = 0; i < 5; ++ i) {
    	        try {
    	            System.out.println("query[prod-a]" + r.selectOnlineEOMSSystem("prod-a").getProperty("eoms.invoker.system.id"));
    	        }
    	        catch (Exception e) {
    	            System.out.println("query[prod-a] -> " + e.getMessage());
    	        }
	        }
	        
		    // *** test round robin
	        for (int i = 0; i < 30; ++ i) {
                try {
                    System.out.println("query[prod]" + r.selectOnlineEOMSSystem("prod").getProperty("eoms.invoker.system.id"));
                }
                catch (Exception e) {
                    System.out.println("query[prod] -> " + e.getMessage());
                }
            }
	        
	        // *** test round robin
            for (int i = 0; i < 5; ++ i) {
                try {
                    System.out.println("query[test]" + r.selectOnlineEOMSSystem("test").getProperty("eoms.invoker.system.id"));
                }
                catch (Exception e) {
                    System.out.println("query[test] -> " + e.getMessage());
                }
            }
	        
	        // *** test substitution :-)
            for (int i = 0; i < 5; ++ i) {
                try {
                    System.out.println("query[prod-c]" + r.selectOnlineEOMSSystem("prod-c").getProperty("eoms.invoker.system.id"));
                }
                catch (Exception e) {
                    System.out.println("query[prod-c] -> " + e.getMessage());
                }
            }
	        
	        // *** test offline
	        for (String next : r.registry.systems.keySet()) {
	            r.setEOMSSystemOffline(next);
	        }
            System.out.println("****** all offline");
            
            // *** test single
            for (int i = 0; i < 5; ++ i) {
                try {
                    System.out.println("query[prod-a]" + r.selectOnlineEOMSSystem("prod-a").getProperty("eoms.invoker.system.id"));
                }
                catch (Exception e) {
                    System.out.println("query[prod-a] -> " + e.getMessage());
                }
            }
            
            // *** test round robin
            for (int i = 0; i < 30; ++ i) {
                try {
                    System.out.println("query[prod]" + r.selectOnlineEOMSSystem("prod").getProperty("eoms.invoker.system.id"));
                }
                catch (Exception e) {
                    System.out.println("query[prod] -> " + e.getMessage());
                }
            }
            
            // *** test round robin
            for (int i = 0; i < 5; ++ i) {
                try {
                    System.out.println("query[test]" + r.selectOnlineEOMSSystem("test").getProperty("eoms.invoker.system.id"));
                }
                catch (Exception e) {
                    System.out.println("query[test] -> " + e.getMessage());
                }
            }
            
            // *** test substitution :-)
            for (int i = 0; i < 5; ++ i) {
                try {
                    System.out.println("query[prod-c]" + r.selectOnlineEOMSSystem("prod-c").getProperty("eoms.invoker.system.id"));
                }
                catch (Exception e) {
                    System.out.println("query[prod-c] -> " + e.getMessage());
                }
            }
	}
    private Map<String, String> extractEOMSPropertiesFromProgram(Program aProgram) {
            
        // Splits the parameters on spaces, so values cannot contain spaces. Tokens without '=', or
        // starting with it, are skipped. For example, "eoms.invoker.host=srv1
        // eoms.invoker.port=9090 x=1" gives {host=srv1, port=9090}, and a later duplicate key
        // overrides an earlier one.
        final StringTokenizer tokenizer = new StringTokenizer(aProgram.getParameters(), " ");
        final Map<String, String> p = new HashMap<>();
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken().trim();
            final int idx = token.indexOf('=');
            if (idx <= 0) continue;
            
            final String key = token.substring(0, idx);
            if (key.startsWith("eoms.invoker.")) {
                // replaceFirst takes a regular expression whose dots match any character. Since
                // key starts with the literal prefix, the first match is at index 0, and only the
                // prefix is removed.
                final String newKey = key.replaceFirst("eoms.invoker.", "");
        		// A trailing '=' gives an empty value, and any further '=' stays part of the
        		// value: "eoms.invoker.user=a=b" maps user to "a=b".
        		final String value = idx + 1 < token.length() ? token.substring(idx + 1): ""; 
                p.put(newKey, value);
            }
        }
        return p;
    }


    // *** inner definitions ***
    

    public static abstract class Node {
        
        /** Checks whether the node (or any of the group nodes) is "online".
         *  @param aSystems current list of system descriptors.
         *  @return false if none of the group nodes is "online" or group has no nodes. */
        protected abstract boolean isOnline(Map<String, SystemDescriptor> aSystems);
        
        /** Selects next group node and analyzes: if none of the group nodes is "online" -> returns null.
         *  @param aSystems current list of system descriptors.
         *  @return null if none of the group nodes is "online" or group has no nodes. */
        protected abstract NodeId selectNextOnlineNode(Map<String, SystemDescriptor> aSystems);
    }
    
    /**
     * Leaf of a group tree that names one system id. An id with no descriptor in the map counts as
     * offline, so a group may list systems that the registry does not define.
     */
    public static class NodeId extends Node {
        
        public final String id;

        private NodeId(String aID) throws Exception {
            if (aID == null) throw new IllegalArgumentException("id should be not null");
            id = aID;
        }
        
        /** {@inheritDoc} */
        @Override
        protected boolean isOnline(Map<String, SystemDescriptor> aSystems) {
            final SystemDescriptor system = aSystems.get(id);
            return system != null ? system.isOnline(): false;
        }
        /** {@inheritDoc} */
        @Override
        protected NodeId selectNextOnlineNode(Map<String, SystemDescriptor> aSystems) {
          
          final SystemDescriptor result = aSystems.get(id);
          // Returns itself rather than the descriptor, so SystemGroupDescriptor.selectNextOnline
          // can resolve the id against the same systems map.
          return result != null && result.isOnline() ? this: null;
        }
        @Override
        public String toString() {
            return "[" + id + "]";
        }
    }
    
    /**
     * Inner node of a group tree, built from a list whose members are ids or nested lists. It
     * selects either the first online member or a random online one.
     */
    public static class NodeGroup extends Node {

        public final List<Node> nodes;
        public final boolean roundRobin;
        private final Random rnd;

        private NodeGroup(ArrayList<?> aSystems) throws Exception {
            
            if (aSystems == null) throw new IllegalArgumentException(" should be not null");
            
            // Each group, including nested ones, gets its own generator seeded from the clock.
            rnd = new Random(System.currentTimeMillis());
            
            nodes = new ArrayList<>();
            // Random choice among online members is the default. A leading "#" switches to
            // first-available, and a leading "*" states the default. The marker counts only at
            // index 0, so a later "*" or "#" becomes a system id. ['#', 'a', ['b', 'c']] gives
            // first-available over a and a nested random group of b and c.
            boolean useRoundRobin = true;
            for (int i = 0; i < aSystems.size(); ++ i) {
                final Object next = aSystems.get(i);
                if (i == 0 && next instanceof String) {
                    if (GROUP_CHANGE.equals(next)) useRoundRobin = false;
                    if (GROUP_CHANGE.equals(next) ||
                        GROUP_ROUND_ROBIN.equals(next)) continue;
                }
                // Any element that is not a String must be an ArrayList. Otherwise the cast throws
                // ClassCastException, which aborts the reload that built this group.
                nodes.add(next instanceof String ? new NodeId((String)next): new NodeGroup((ArrayList<?>)next));
            }
            roundRobin = useRoundRobin;
        }
        
        /** {@inheritDoc} */
        @Override
        protected boolean isOnline(Map<String, SystemDescriptor> aSystems) {
            // A group is online if any member is, checked recursively, so an empty group is never
            // online.
            for (final Node next : nodes) {
                if (next.isOnline(aSystems)) return true;
            }
            return false;
        }
        /** {@inheritDoc} */
        @Override
        protected NodeId selectNextOnlineNode(Map<String, SystemDescriptor> aSystems) {
          
          // The chosen child passed the online check, so recursing into it reaches a leaf as long
          // as no status changes between the two calls. selectOnlineEOMSSystem ensures this by
          // holding the registry's monitor.
          final Node nextNode = roundRobin ? selectRoundRobin(aSystems): selectFirstAvailable(aSystems);
          return nextNode != null ? nextNode.selectNextOnlineNode(aSystems): null;
        }
        
        /**
         * Picks members in list order, so the first listed online member gets every request until
         * it goes OFFLINE. With ['#', 'a', 'b'] and a offline, b is chosen.
         */
        private Node selectFirstAvailable(Map<String, SystemDescriptor> aSystems) {
            for (final Node node: nodes) {
                if (node.isOnline(aSystems)) return node;
            }
            return null;
        }
        /**
         * No position is kept between calls: each call picks uniformly at random among the online
         * members. With a, b and c listed and b offline, a and c each come up about half the time.
         */
        private Node selectRoundRobin(Map<String, SystemDescriptor> aSystems) {
            // *** build a list of online-nodes
            List<Node> online = new ArrayList<>();
            for (final Node next : nodes) {
                if (next.isOnline(aSystems)) online.add(next);
            }
            return selectRandom(online);
        }
        
        private Node selectRandom(final List<Node> aList) {
            final int n = aList.size();
            // nextInt(n) gives an index from 0 to n-1. An empty list, meaning no member is online,
            // yields null.
            return n > 0 ? aList.get(rnd.nextInt(n)): null;
        }
        
        @Override
        public String toString() {
            return "[" + nodes.toString() + "]";
        }
    }

    /**
     * Binds a group id to the root of its member tree.
     */
    public static class SystemGroupDescriptor {

        public final String id;
        public final NodeGroup node;
        
        private SystemGroupDescriptor(String aID, ArrayList<?> aSystems) throws Exception {
            
            if (aID == null) throw new IllegalArgumentException("id should be not null");
            if (aSystems == null) throw new IllegalArgumentException(" should be not null");
            
            id = aID;
            node = new NodeGroup(aSystems);
        }
        
        
        /** Reads the list of system groups.<br/>
         *  For example: <br/>
         *  groups: [{prod: ['prod-a', 'prod-b', 'prod-c']},<br/> 
         *           {prod-a-only: ['prod-a']},<br/>
         *           {roundrobin-sample1: ['*', ['roundrobin-sample1a', 'roundrobin-sample1b', 'roundrobin-sample1c']]},<br/>
         *           {roundrobin-sample2: ['#', ['roundrobin-sample2a', 'roundrobin-sample2b', 'roundrobin-sample2c']]}]<br/>
         *  @param aGroups OMS-properties.
         *  @return  list of group-descriptors.
         *  @throws Exception if parsing of the eoms systems has been failed. */
        public static Map<String, SystemGroupDescriptor> getDescriptors(final Map<String, Object> aGroups) throws Exception {
            
            // Each key of the groups object is a group id, and its value is the member list, with
            // an empty list as fallback, which makes a group that is never online. An invalid
            // member list throws and aborts the load.
            final OMSProperties groups = new OMSProperties(aGroups);
            final Map<String, SystemGroupDescriptor> m = new HashMap<>();
            for (final String next : groups.keySet()) {
                final SystemGroupDescriptor d = new SystemGroupDescriptor(next, groups.getIn(new ArrayList<>(), next));
                if (m.containsKey(d.id)) {
                    log.warn("*** eoms-system-group-descriptor with the same id[" + d.id + "] detected -> overriding old descriptor");
                }
                m.put(d.id, d);
            }
            return m;
        }

        /** Delegates the call selectNextOnlineNode(Map<String, SystemDescriptor>) to internal node-object.
         *  @param aSystems current list of system descriptors.
         *  @return next online system descriptor. */
        public SystemDescriptor selectNextOnline(Map<String, SystemDescriptor> aSystems) {
           
            // Resolves the chosen leaf back through the same map, so the result is the live
            // descriptor, not a copy.
            final NodeId onlineNode = node.selectNextOnlineNode(aSystems);
            return onlineNode != null ? aSystems.get(onlineNode.id): null;
        }
        
        @Override
        public String toString() {
            return id + ":" + node.toString(); 
        }

    }
    
    /**
     * Holds the connection settings of one invoker system plus its mutable status and last ping
     * time. The final fields define equals and hashCode, while status and ping do not.
     */
    public static class SystemDescriptor {

        public final String id;
        public final String host;
        public final String port;
        public final String protocol;
        public final String user;
        public final String password;
        public final String jmsHost;
        public final String jmsPort;
        public final String callback;
        public final String transfer;
        public final String spooler;
        
        /**
         * status is written under the registry's monitor by setEOMSSystemOnline and
         * setEOMSSystemOffline. ping keeps the last round trip in milliseconds and stays -1 until
         * the first success.
         */
        public SystemStatus status;
        public long ping;

        private SystemDescriptor(Map<String, Object> aProperties, boolean aAllowNoUser) throws Exception {
            
            final OMSProperties p = new OMSProperties(aProperties);
            
            id = p.getProperty("id");
            if (id == null) throw new IllegalArgumentException("id can't be null");
            
            // Defaults are protocol http, host localhost and port 8080. The port stays a String
            // and is parsed only when pinging.
            protocol = p.getProperty("protocol", "http");
            host = p.getProperty("host", "localhost");
            port = p.getProperty("port", "8080");
            
            // *** remoting compatibility setting
            String remoting = p.getProperty("remoting");
            // The remoting setting overrides jmsHost and jmsPort: "rest" stores "rest" in both,
            // "java" stores "polling", and anything else rejects the entry. getRemotingType maps
            // these back, so remoting "java" reads back as "java".
            if (remoting != null) {
                if (!"rest".equals(remoting) && !"java".equals(remoting)) {
                    throw new IllegalArgumentException("invalid remoting value: " + remoting + ", expecting \"java\" or \"rest\"");
                }
                if ("java".equals(remoting)) {
                    remoting = "polling";
                }
                jmsHost = jmsPort = remoting;
            }
            else {
                // Without remoting, jmsHost and jmsPort default to "polling". Any other jmsHost
                // makes getRemotingType report "jms".
                jmsHost = p.getProperty("jmsHost", "polling");
                jmsPort = p.getProperty("jmsPort", "polling");
            }
            
            // transfer may be absent or "http". Any other value rejects the entry.
            transfer = p.getProperty("transfer", null);
            if (transfer != null && !"http".equals(transfer)) {
                throw new IllegalArgumentException("invalid transfer value: " + transfer);
            }
            
            spooler = p.getProperty("spooler", null);
            
            callback = p.getProperty("callback", "true");
            
            user = p.getProperty("user");
            password = p.getProperty("password");
            
            // Entries from the registry file must carry user and password, while inline entries
            // may leave them null.
            if (!aAllowNoUser) {
                if (user == null) throw new IllegalArgumentException("user can't be null");
                if (password == null) throw new IllegalArgumentException("password can't be null");
            }
            status = SystemStatus.OFFLINE;
            ping = -1;
        }
        
        public String getRemotingType() {
            // jmsHost "rest" gives "rest", "polling" gives "java", and a host name such as "mq1"
            // gives "jms".
            return "rest".equals(jmsHost) ? "rest": "polling".equals(jmsHost) ? "java": "jms";
        }

        /**
         * Copies every field as given, status and ping included, without the checks of the map
         * constructor. clone uses it.
         */
        private SystemDescriptor(String aId, String aHost, String aPort, String aProtocol, String aUser, String aPassword,
                                 String aJmsHost, String aJmsPort, String aTransfer, String aSpooler, String aCallback, SystemStatus aStatus, long aPing) {
           
            id = aId;
            host = aHost;
            port = aPort;
            protocol = aProtocol;
            user = aUser;
            password = aPassword;
            jmsHost = aJmsHost;
            jmsPort = aJmsPort;
            transfer = aTransfer;
            spooler = aSpooler;
            callback = aCallback;
            status = aStatus;
            ping = aPing;
        }
        
        public boolean isOnline() {
            return SystemStatus.ONLINE.equals(status);
        }
        
        public Properties toProperties() {
            
            // Every value that is set unconditionally must be non-null, because Properties, being
            // a Hashtable, rejects null values. transfer and spooler are added only when present,
            // and jmsHost and jmsPort appear under jms.host and jms.port.
            final Properties p = new Properties();
            p.setProperty("eoms.invoker.system.id",       id);
            p.setProperty("eoms.invoker.system.status",   status.toString());
            p.setProperty("eoms.invoker.protocol",        protocol);
            p.setProperty("eoms.invoker.host",            host);
            p.setProperty("eoms.invoker.port",            port);
            p.setProperty("eoms.invoker.user",            user);
            p.setProperty("eoms.invoker.password",        password);
            p.setProperty("eoms.invoker.jms.host",        jmsHost);
            p.setProperty("eoms.invoker.jms.port",        jmsPort);
            if (transfer != null) p.setProperty("eoms.invoker.transfer",  transfer);
            if (spooler != null)  p.setProperty("eoms.invoker.spooler",   spooler);
            p.setProperty("eoms.invoker.callback",        callback);
            return p;
        }
        
        /** {@inheritDoc} */
        @Override
        public SystemDescriptor clone()  {
            // Builds an independent snapshot with the same configuration and the current status
            // and ping. Later status changes do not reach it.
            return new SystemDescriptor(id, host, port, protocol, user, password,
                                jmsHost, jmsPort, transfer, spooler, callback, status, ping);
        }

        /** Reads the list of systems.<br/>
         *  Each entry must define at least "id", "user" and "password".<br/>
         *  @param aGroups list of system entries.
         *  @return  map of system-descriptors by id.
         *  @throws Exception if parsing of the eoms systems has been failed. */
        public static Map<String, SystemDescriptor> getDescriptors(final List<Map<String, Object>> aGroups) throws Exception {
            
            // Each entry is checked with user and password required, and the first invalid entry
            // throws, rejecting the whole list. A repeated id keeps the later entry.
            final Map<String, SystemDescriptor> m = new HashMap<>();
            for (final Map<String, Object> next : aGroups) {
                final SystemDescriptor d= new SystemDescriptor(next, false);
                if (m.containsKey(d.id)) {
                    log.warn("*** eoms-system-descriptor with the same id[" + d.id + "] detected -> overriding old descriptor");
                }
                m.put(d.id, d);
            }
            return m;
        }

        private String statusToString() {
            return status != null ? status.toString().toLowerCase(): "offline";
        }

        private String transferToString() {
            return transfer != null ? transfer: "default";
        }

        @Override
        public String toString() {
            // id a, OFFLINE, user ops, host srv1, port 8080 and no transfer give
            // "a[offline]ops@srv1:8080[default]". The password is left out.
            return id + "[" + statusToString() + "]" + user + "@" + host + ":" + port + "[" + transferToString() + "]";
        }

        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            // Covers the same eleven configuration fields as equals and leaves out status and
            // ping. Equal descriptors therefore hash alike in the shutdown HashSet, and merge
            // relies on this equality to tell unchanged entries from changed ones.
            final int prime = 31;
            int result = 1;
            result = prime * result + (host == null ? 0 : host.hashCode());
            result = prime * result + (id == null ? 0 : id.hashCode());
            result = prime * result + (jmsHost == null ? 0 : jmsHost.hashCode());
            result = prime * result + (jmsPort == null ? 0 : jmsPort.hashCode());
            result = prime * result + (password == null ? 0 : password.hashCode());
            result = prime * result + (port == null ? 0 : port.hashCode());
            result = prime * result + (protocol == null ? 0 : protocol.hashCode());
            result = prime * result + (user == null ? 0 : user.hashCode());
            result = prime * result + (transfer == null ? 0 : transfer.hashCode());
            result = prime * result + (spooler == null ? 0 : spooler.hashCode());
            result = prime * result + (callback == null ? 0 : callback.hashCode());
            return result;
        }

        /** {@inheritDoc} */
        @Override
        public boolean equals(Object obj) {
            // Two descriptors that differ only in status or ping are equal. A reload that repeats
            // a system's settings therefore keeps the old object and its status.
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            final SystemDescriptor other = (SystemDescriptor)obj;
            if (host == null) {
                if (other.host != null) return false;
            }
            else if (!host.equals(other.host)) return false;
            if (id == null) {
                if (other.id != null) return false;
            }
            else if (!id.equals(other.id)) return false;
            if (jmsHost == null) {
                if (other.jmsHost != null) return false;
            }
            else if (!jmsHost.equals(other.jmsHost)) return false;
            if (jmsPort == null) {
                if (other.jmsPort != null) return false;
            }
            else if (!jmsPort.equals(other.jmsPort)) return false;
            if (password == null) {
                if (other.password != null) return false;
            }
            else if (!password.equals(other.password)) return false;
            if (port == null) {
                if (other.port != null) return false;
            }
            else if (!port.equals(other.port)) return false;
            if (protocol == null) {
                if (other.protocol != null) return false;
            }
            else if (!protocol.equals(other.protocol)) return false;
            if (user == null) {
                if (other.user != null) return false;
            }
            else if (!user.equals(other.user)) return false;
            
            if (transfer == null) {
                if (other.transfer != null) return false;
            }
            else if (!transfer.equals(other.transfer)) return false;

            if (spooler == null) {
                if (other.spooler != null) return false;
            }
            else if (!spooler.equals(other.spooler)) return false;

            if (callback == null) {
                if (other.callback != null) return false;
            }
            else if (!callback.equals(other.callback)) return false;

            
            return true;
        }
    }
    
    /**
     * Pairs a systems map with a groups map. Both maps are filled before the Entry is built and
     * are not changed afterwards, and a reload swaps in a new Entry instead.
     */
    public static class Entry {
        
        public final Map<String, SystemGroupDescriptor> groups;
        public final Map<String, SystemDescriptor> systems;
        public Entry(final Map<String, SystemDescriptor> aSystems, final Map<String, SystemGroupDescriptor> aGroups) {
            systems = aSystems;
            groups = aGroups;
        }
        /** Selects system or group of systems.<br/>
         *  1- first looks for the group with the specified id. If exists:  <br/>
         *     -> select next online using the group rules: {@link EOMSRegistry.SystemGroupDescriptor#selectNextOnline(Map)} <br/>
         *  2- second looks for system with the specified id (if 1 has not found):<br/>
         *     -> returns {@link EOMSRegistry.SystemDescriptor} if defined and "online".<br/>
         * @param aSystemOrGroupID id of a system or of a group of systems.
         * @return the selected online system descriptor or null if none is online.
         */
        public SystemDescriptor selectNextOnline(final String aSystemOrGroupID) {
            
            SystemDescriptor result = null;
            final SystemGroupDescriptor gd = groups.get(aSystemOrGroupID);
            if (gd != null) {
                // *** if group found -> select online for the group
                result = gd.selectNextOnline(systems);
            }
            else {
                // *** otherwise search single descriptor...
                result = systems.get(aSystemOrGroupID);
                // An unknown id and an OFFLINE system both give null, which selectOnlineEOMSSystem
                // turns into an exception.
                if (result != null && !result.isOnline()) result = null;
            }
            return result;
        }
        /** {@inheritDoc} */
        @Override
        public String toString() {
            return "systems: " + OMSProperties.asString(systems.values()) + " **** groups: " + OMSProperties.asString(groups.values());
        }
    }
    
    // *** definitions ***
    private static final String FILE = "eoms.registry"; 
    /**
     * A leading "*" in a group list keeps random selection among online members, which is also the
     * default.
     */
    private static final String GROUP_ROUND_ROBIN = "*";
    /**
     * A leading "#" in a group list switches it to first-available order.
     */
    private static final String GROUP_CHANGE = "#";
}
