package de.welreren.spooler.ws.system;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands out values in blocks: each systemDAO.next() call reserves interval values starting at its
 * result, and getNext returns low and counts it up to top before it fetches a new block, all under
 * the object's lock. For example, interval 1000 with next() returning 5000 serves 5000 to 5999.
 * start must run first.
 */
public class SystemServiceImpl implements SystemService {

	private static Log log = LogFactory.getLog("spooler.ws.system-service");

	private SystemDAO systemDAO;

	private long low;
	private long top;
	private long interval;

	public void start() throws Exception {
		synchronized(this) {
			interval = systemDAO.interval();
			low = systemDAO.next();
			top = low + interval;
		}
		log.info("started: low["+low+"] top["+top+"] interval["+interval+"]");
	}

	public void stop() {
		log.info("stopped");
	}

	public void setSystemDAO(SystemDAO aSystemDAO) {
		this.systemDAO = aSystemDAO;
	}

	public long getNext() throws SystemServiceException {
		try {
			synchronized(this) {
				if (low == top) {
					low = systemDAO.next();
					top = low + interval;
				}
				return low++;
			}
		}
		catch(SystemServiceException e) {
			throw e;
		}
		catch(Throwable t) {
			throw new SystemServiceException("can not generate next",t);
		}
	}
}
