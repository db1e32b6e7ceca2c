package de.welreren.spooler.ipp;

import de.welreren.spooler.ipp.core.IppAttribute;
import de.welreren.spooler.ipp.core.IppClient;
import de.welreren.spooler.ipp.core.IppConfig;
import de.welreren.spooler.ipp.core.IppPrinter;
import de.welreren.spooler.ipp.core.IppPrinterState;
import de.welreren.spooler.ipp.core.IppRequest;
import de.welreren.spooler.ipp.core.IppResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * caches Printer state so IPP query amount is reduced<p>
 * TODO: config mit logdir+logfile, max entrysize, max age<br>
 * TODO: monitor consecutive (max.) resourceContention<br>
 * TODO: improve access count accuracy<br>
 */
public class IppStateManager {
	/**
	 * caching time in seconds
	 * TODO: use config value
	 */
	public static long cacheExpiration = 5;

	/**
	 * the logger
	 */
	private static Logger LOGGER = LoggerFactory.getLogger(IppStateManager.class);

	/**
	 * this
	 */
	private static IppStateManager instance = null;

	/**
	 * the cache
	 */
	private static Map<URI, CacheEntry> cacheMap = new ConcurrentHashMap<URI, CacheEntry>();

	/**
	 * ctor
	 */
	public IppStateManager() {
		// Only one instance may ever be constructed, because the instance and the cache are
		// static. A second constructor call throws, even after stop(), since instance is never
		// reset.
		LOGGER.info("new IppStateManager()");

		if (instance != null) {
			throw new RuntimeException("singleton can not be instantiated multiple times");
		}

		instance = this;

		LOGGER.info(String.format("cached entries expire after %s s", cacheExpiration));
	}

	/**
	 * get CacheEntry for desired printer. if an existing entry is expired, it will be updated. if not found, a new entry will be created and added to the cache.<br>
	 * 
	 * @param printerUri
	 * @param ippConfig
	 * @return CacheEntry
	 */
	private static CacheEntry getCacheEntry(URI printerUri, IppConfig ippConfig) {
		LOGGER.debug("getCacheEntry for " + printerUri);
		CacheEntry result;

		// containsKey followed by get is not atomic, so two threads can both miss and each build
		// its own entry. The later put then replaces the earlier one, whose IppClient is never
		// closed.
		if (cacheMap.containsKey(printerUri)) {
			LOGGER.debug("found in cache");
			result = cacheMap.get(printerUri);

			// hasExpired() reads lastUpdated, which is set only after a successful update. A
			// cached entry therefore always has lastUpdated set, because entries are put only
			// after their first update succeeds.
			if (result.hasExpired()) {
				try {
					result.updatePrinterState();
				} catch (Exception e) {
					LOGGER.error("failed to update existing cacheEntry", e);
				}
			}
		} else {
			LOGGER.info("not found in cache > query IPP and put new entry");
			// A new entry opens its own IppClient with this ippConfig. Later calls for the same
			// URI reuse that client and ignore any ippConfig they pass.
			result = new CacheEntry(printerUri, ippConfig);

			try {
				result.updatePrinterState();

				// The entry is put only after a successful first query. A failed one is not cached,
				// its IppClient is closed and the failure is thrown to the caller.
				cacheMap.put(printerUri, result);

				LOGGER.info(String.format("cache has %d entries", cacheMap.size()));
			} catch (Exception e) {
				// TODO: log uri, requestId
				LOGGER.error("failed to fetch and put initial cacheEntry", e);
				try {
					result.ippClient.close();
				} catch (IOException ce) {
					LOGGER.warn(String.format("failed to close IppClient for %s", printerUri), ce);
				}
				throw new RuntimeException("failed to fetch initial printer state: " + printerUri, e);
			}
		}

		// The increment is not atomic, so concurrent callers can lose counts.
		result.accessCount++;

		LOGGER.info(result.toString());

		return result;
	}

	/**
	 * queries a printer repeatedly through the cache<br>
	 * TODO: read config from file<br>
	 * TODO: check concurrency (synchronized?)<br>
	 */
	public static void main(String[] args) {
		try {
			IppStateManager ippStateManager = new IppStateManager();

			ippStateManager.start();

			String uri1 = "ipp://127.0.0.1:8632/printers/laser";
			String uri2 = "ipp://127.0.0.1:8632/printers/colorlaser";
			String uri3 = "ipp://ColorJet.local/ipp/printer";
			URI printerUri1 = new URI(uri1);
			URI printerUri2 = new URI(uri2);
			URI printerUri3 = new URI(uri3);
			URI printerUri = printerUri3;

			IppConfig ippConfig = new IppConfig(); // TODO: read config

			String[] state = ippStateManager.getPrinterStateCached(printerUri, ippConfig);

			System.out.println("state[0] / display\n" + state[0]);

			if (state[1] != null) {
				System.out.println("state[1] / problem\n" + state[1]);
			}
			
			Thread.sleep(3210L);
			for (int i = 1; i <= 22; i++) {
				// Delays grow with the loop index, up to about 111 ms times i. With the 5 s
				// expiry, some calls hit the cache and others trigger a refresh.
				long delay = new Double(Math.random() * 111.11 * i).longValue();
				Thread.sleep(delay);
				state = ippStateManager.getPrinterStateCached(printerUri, ippConfig);
			}
			
			ippStateManager.stop();
		} catch (Throwable t) {
			LOGGER.error("main failed", t);
		}
	}

	/**
	 * 
	 * @throws Exception
	 */
	public void start() throws Exception {
		LOGGER.info("started by thread " + Thread.currentThread().getName());
	}

	/**
	 * iterate cached IppClients and invoke close()
	 * 
	 */
	public void stop() {
		LOGGER.info("stopped by thread " + Thread.currentThread().getName());
		LOGGER.info(String.format("invalidate %d cache entries", cacheMap.size()));
		// Removing through the key-set iterator is allowed on a ConcurrentHashMap while iterating.
		// The iterator is weakly consistent, so entries put during stop() may or may not be
		// visited.
		Iterator<URI> keyIterator = cacheMap.keySet().iterator();

		while (keyIterator.hasNext()) {
			URI printerUri = keyIterator.next();
			// The get can return null if another thread removed the key after next(). getStats()
			// then throws.
			CacheEntry cacheEntry = cacheMap.get(printerUri);

			LOGGER.warn(String.format("remove cached entry for %s (%s)", printerUri, cacheEntry.getStats()));

			try {
				cacheEntry.ippClient.close();
			} catch (IOException e) {
				LOGGER.warn(String.format("failed to close IppClient for %s", cacheEntry.printerUri), e);
			}

			keyIterator.remove();
		}

		LOGGER.debug("cache size: " + cacheMap.size());
	}

	/**
	 * 
	 * @param printerUri
	 * @param spoolerMap
	 */
	public String[] getPrinterState(URI printerUri, Map<String, String> spoolerMap) throws Exception {
		return getPrinterStateCached(printerUri, SpoolerAdapterDriver.createIppConfig(spoolerMap));
	}

	/**
	 * returns fixed mock values instead of querying the printer<br>
	 * 
	 * @param printerUri
	 * @param ippConfig
	 * @return String[]
	 * @throws Exception
	 */
	protected String[] getPrinterStateMock(URI printerUri, IppConfig ippConfig) throws Exception {
		LOGGER.info("getPrinterStateMock for " + printerUri);

		String display = "mocked-printer-state";
		String problem = "mocked-printer-problem";
		String deviceDescription = null;

		return new String[] { display, problem, deviceDescription };
	}

	/**
	 * 
	 * @param printerUri
	 * @param ippConfig
	 * @return String[]
	 * @throws Exception
	 */
	protected String[] getPrinterStateLive(URI printerUri, IppConfig ippConfig) throws Exception {
		LOGGER.info("getPrinterStateLive for " + printerUri);

		// A fresh IppClient is created on every call and is never closed here.
		IppClient ippClient = IppClient.createIppClient(printerUri, ippConfig);

		IppResponse ippResponse = null;
		try {
			ippResponse = ippClient.getPrinterAttributesOperation(IppPrinter.ATTRIBUTE_NAMES);
		} catch (Exception e) {
			LOGGER.error("getPrinterAttributesOperation() failed", e);
			throw new IOException("failed to get printerstate: " + ippClient.getPrinterUri(), e);
		}

		IppPrinter ippPrinter = new IppPrinter();

		if (ippResponse.isSuccessfulOk()) {
			ippPrinter.updateAttributes(ippResponse);
			return printerStateToStringArray(ippPrinter);
		} else {
			throw new IOException("ipp request failed: " + ippResponse);
		}
	}

	/**
	 * 
	 * @param printerUri
	 * @param ippConfig
	 * @return String[]
	 * @throws Exception
	 */
	protected String[] getPrinterStateCached(URI printerUri, IppConfig ippConfig) throws Exception {
		LOGGER.debug("getPrinterStateCached for " + printerUri);

		CacheEntry cacheEntry = getCacheEntry(printerUri, ippConfig);
		return printerStateToStringArray(cacheEntry.ippPrinter);
	}

	/**
	 * Returns [display, problem, deviceDescription]. The problem part is empty when both messages
	 * are missing, and deviceDescription is always null.
	 */
	protected String[] printerStateToStringArray(IppPrinter ippPrinter) {
		IppPrinterState ippPrinterState = ippPrinter.getIppPrinterState();
		String printerStateReason = ippPrinter.getPrinterStateReason();
		String printerStateMessage = ippPrinter.getPrinterStateMessage();
		String printerDetailedStatusMessage = ippPrinter.getPrinterDetailedStatusMessage();

		StringBuffer display = new StringBuffer();
		display.append(String.format("Status: %s (%d)\n", ippPrinterState.name().toLowerCase(), ippPrinter.getPrinterState()));
		display.append(String.format("Statushinweis: %s", printerStateReason));

		StringBuffer problem = new StringBuffer();
		// The newline is added only when both messages are present. For example, "toner low" plus
		// "tray 2 empty" gives "toner low\ntray 2 empty".
		if (printerStateMessage != null && printerStateMessage.length() > 0) {
			problem.append(printerStateMessage);
			if (printerDetailedStatusMessage != null) {
				problem.append("\n");
			}
		}
		if (printerDetailedStatusMessage != null) {
			problem.append(printerDetailedStatusMessage);
		}

		String deviceDescription = null;

		return new String[] { display.toString(), problem.toString(), deviceDescription };
	}

	/**
	 * 
	 * @param printerUri
	 * @param spoolerMap
	 * @return
	 * @throws Exception
	 */
	public String getPrinterAttributes(URI printerUri, Map<String, String> spoolerMap) throws Exception {
		// The IppClient is created from spoolerMap on each call. It is not closed if the query or
		// the printing throws.
		StringBuffer info = new StringBuffer();
		IppClient ippClient = SpoolerAdapterDriver.createIppClient(printerUri, spoolerMap);

		IppResponse ippResponse = ippClient.getPrinterAttributesOperation();

		if (ippResponse.isSuccessfulOk()) {
			for (IppAttribute attribute : ippResponse.getPrinterAttributesGroup()
					.getAttributes()) {
				if (attribute.getValue() != null) {
					info.append(attribute.toString() + "\n");
				}
			}
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ippResponse.print(new PrintStream(baos));
			info.append(baos.toString(IppRequest.CHARSET));
			baos.close();
		}

		ippClient.close();

		return info.toString();
	}

	/**
	 * 
	 * CacheEntry<br>
	 * TODO: log cache changes (to file)<br>
	 */
	private static class CacheEntry {
		/**
		 * lastUpdated stays null until the first successful updatePrinterState().
		 */
		public Long lastUpdated = null;
		public URI printerUri = null;
		public IppClient ippClient = null;
		public IppPrinter ippPrinter = null;
		public long accessCount = 0; // TODO: private + accessor...
		public long ippQueryCount = 0; // TODO: private + accessor...

		/**
		 * 
		 * @param printerUri
		 * @param ippConfig
		 */
		protected CacheEntry(URI printerUri, IppConfig ippConfig) {
			this.printerUri = printerUri;
			ippClient = IppClient.createIppClient(printerUri, ippConfig);
			ippPrinter = new IppPrinter();
		}

		/**
		 * 
		 * @return String
		 */
		public String getStats() {
			// Divides by accessCount, which throws ArithmeticException when it is 0. For example,
			// 10 accesses and 2 queries gives "80% cached".
			return String.format("accessed %d times, %s ipp queries, %d%% cached", //
					accessCount, ippQueryCount, 100 * (accessCount - ippQueryCount) / accessCount);
		}

		/**
		 * 
		 * @return String
		 */
		@Override
		public String toString() {
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

			// entry may never have been updated successfully
			String lastUpdatedString = lastUpdated == null ? "never" : dateFormat.format(new Date(lastUpdated));

			return String.format("CacheEntry: lastUpdated=%s, %s, printerUri=%s", lastUpdatedString,
					ippPrinter.getIppPrinterState(), printerUri);
		}

		/**
		 * queries the printer attributes and updates the cached printer
		 * 
		 * @throws Exception
		 */
		private void updatePrinterState() throws Exception {
			LOGGER.info("updatePrinterState for " + printerUri);
			// The count rises before the query, so failed queries are counted too.
			ippQueryCount++;

			IppResponse ippResponse = ippClient.getPrinterAttributesOperation(IppPrinter.ATTRIBUTE_NAMES);

			if (ippResponse.isSuccessfulOk()) {
				lastUpdated = System.currentTimeMillis();
				// lastUpdated is set before the attributes are applied. If updateAttributes
				// throws, the entry counts as fresh even though the state is old.
				ippPrinter.updateAttributes(ippResponse);
			} else {
				throw new IOException("getPrinterAttributesOperation not successfulOk: " + ippResponse);
			}
		}

		/**
		 * 
		 * @return boolean
		 */
		private boolean hasExpired() {
			// Throws a NullPointerException when lastUpdated is null, which can only be an entry
			// whose first update never succeeded. Such entries are never put in the map.
			long age = System.currentTimeMillis() - lastUpdated;
			// cacheExpiration is in seconds. With 5, an entry expires once it is more than 5000 ms
			// old.
			boolean hasExpired = age > cacheExpiration * 1000L;
			LOGGER.debug(String.format("cacheEntry for %s %s (%d ms old)", printerUri, hasExpired ? "has expired" : "is still valid", age));
			return hasExpired;
		}
	}
}
