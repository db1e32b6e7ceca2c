/*
 * Stores InputSession objects in AbstractRAMDAO's map; start and stop only write a log line.
 * selectByStatus goes through every stored session and collects those whose status equals the
 * requested one, in the map's iteration order.
 */
package de.welreren.spooler.ws.input.dao.ram;

import de.welreren.spooler.ws.input.InputSession;
import de.welreren.spooler.ws.input.InputSessionStatus;
import de.welreren.spooler.ws.input.dao.InputSessionDAO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RAMInputSessionDAO extends AbstractRAMDAO<InputSession> implements InputSessionDAO
{
    private static Log log = LogFactory.getLog("spooler.ws.input.dao.ram.session-dao");

    @Override
    protected Log log() {
        return log;
    }

    public void start() throws Exception
    {
        log.info("started");
    }

    public void stop()
    {
        // nothing todo
        log.info("stopped");
    }

    @Override
    public List<InputSession> selectByStatus(InputSessionStatus aStatus)
    {
        List<InputSession> sessionList = new ArrayList<InputSession>();
        // A null status matches nothing and returns an empty list instead of throwing.
        if (aStatus == null)
            return sessionList;

        Iterator<InputSession> sessionIter = map.values().iterator();
        while (sessionIter.hasNext()) {
            InputSession session = sessionIter.next();
            // equals is called on the argument, so a stored session with a null status does not
            // throw; it just does not match.
            if (aStatus.equals(session.getStatus())) {
                sessionList.add(session);
            }
        }

        return sessionList;
    }

}
