/*
 * Hands out one shared IDBHandler through synchronized static methods. The first getInstance call
 * asks _createNewInstance for a handler; that method reads the dialect property and throws
 * SQLException when it has no handler for it. On failure getInstance logs the stack trace, resets
 * the field and returns null. resetInstance shuts the current handler down before clearing it.
 */
package com.lh.spooler.db;

import com.lh.spooler.SpoolerInt;
import com.lh.util.Exceptions;

import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DBFactory{
    private static IDBHandler singelton;

    public final static Logger log;
    static {
        log = Logger.getLogger(DBFactory.class);
    }

    public synchronized static IDBHandler getInstance(SpoolerInt spooler, Properties p){
        try {
            // An existing handler is reused; only a null field leads to creation.
            singelton = (singelton == null)? _createNewInstance(spooler, p):singelton;
        }catch(Exception e){
            log.error("can't create db-handler. "+ Exceptions.getStackTrace(e));
            resetInstance();
        } finally {
            return singelton;
        }
    }

    public synchronized static void resetInstance(){
        if (singelton != null)
            singelton.shutDown();
        singelton = null;
    }

    public static Logger getLogger(){
        return log;
    }

    private static IDBHandler _createNewInstance(SpoolerInt spooler, Properties p)
    throws Exception {
        // A missing dialect falls back to hsqldb, and the name appears in the exception message.
        String db_dialect = p.getProperty(IDBHandler.DIALECT_PROPERTY, IDBHandler.HSQLDB_DIALECT);

        IDBHandler db = null;
        if (db != null){
            db.startUp();
            return db;
        } else {
            throw new SQLException("this dialect does not suported: "+ db_dialect);
        }
    }
}
