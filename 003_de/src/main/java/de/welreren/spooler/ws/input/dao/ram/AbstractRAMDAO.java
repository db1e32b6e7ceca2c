/*
 * Keeps entities in a HashMap keyed by getID(), so subclasses get insert, update, delete and
 * lookup without any storage behind them. Insert rejects an ID that is already present, and update
 * rejects an unknown one, each with a RuntimeException. Delete and selectByID accept any ID. The
 * map is a plain HashMap with no locking, so callers on several threads must coordinate on their
 * own.
 */
package de.welreren.spooler.ws.input.dao.ram;

import de.welreren.spooler.ws.input.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public abstract class AbstractRAMDAO<T extends Entity>
{
    protected abstract Log log();

    protected Map<String, T> map;

    public AbstractRAMDAO()
    {
        map = new HashMap<String, T>();
    }

    public void insert(T aEntity) throws Exception
    {
        if (map.containsKey(aEntity.getID()))
            throw new RuntimeException("double entry[" + aEntity.getID() + "]");

        map.put(aEntity.getID(), aEntity);
    }

    public void update(T aEntity) throws Exception
    {
        if (!map.containsKey(aEntity.getID()))
            throw new RuntimeException("unknown entry[" + aEntity.getID() + "]");

        map.put(aEntity.getID(), aEntity);
    }

    public void delete(String aID) throws Exception
    {
        map.remove(aID);
    }

    public T selectByID(String aID) throws Exception
    {
        return map.get(aID);
    }

    public List<T> selectAll() throws Exception
    {
        // Returns a new list, so callers can add or remove items without changing the map, but the
        // entity objects in it are shared.
        return new ArrayList<T>(map.values());
    }

}
