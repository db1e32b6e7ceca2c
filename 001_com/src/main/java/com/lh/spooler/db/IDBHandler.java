/*
 * Defines the persistence contract for spooler jobs, alongside property keys and their default
 * values. The methods fall into groups: lifecycle (startUp, shutDown), job records addressed by
 * long id, named queues of InfoJob, info-job queries shaped by an SQLSelectStrategyInt, and scopes
 * that group jobs under a long id. Every data method declares SQLException, and list results use
 * raw List types.
 */
package com.lh.spooler.db;

import com.lh.spooler.InfoJob;
import com.lh.spooler.SpoolJob;

import java.sql.SQLException;
import java.util.List;

public interface IDBHandler {
    //props
    public static final String USE_BD_PROPERTY = "spooler.use_db";
    //dialects:
    public static final String MYSQL_DIALECT = "mysql";
    /**
     * Each dialect name is paired with an init-script file name of the same stem.
     */
    public static final String MYSQL_INIT_SCRIPT = "mysql.sql";
    
    public static final String DB2_DIALECT = "db2";
    public static final String DB2_INIT_SCRIPT = "db2.sql";
    
    public static final String POSTGRESQL_DIALECT = "postgres";
    public static final String POSTGRESQL_INIT_SCRIPT = "postgres.sql";
    
    public static final String ORACLE_DIALECT = "oracle";
    public static final String ORACLE_INIT_SCRIPT = "oracle.sql";
    
    public static final String MSSQL_DIALECT = "mssql";
    public static final String MSSQL_INIT_SCRIPT = "mssql.sql";
    
    /**
     * These keys are looked up in the Properties given to DBFactory.getInstance, where
     * DIALECT_PROPERTY falls back to HSQLDB_DIALECT.
     */
    public static final String DIALECT_PROPERTY = "spooler.db_dialect";
    public static final String DB_INIT_SCRIPT_PROPERTY = "spooler.db_init_script";
    public static final String JDBC_DRIVER_PROPERTY = "spooler.db_jdbc";
    public static final String DB_URL_PROPERTY = "spooler.db_url";
    public static final String DB_USER_PROPERTY = "spooler.db_user";
    public static final String DB_PSWD_PROPERTY = "spooler.db_pswd";
    //only hsqldb
    public static final String HSQDB_RUN_AS_SERVER_PROPERTY = "spooler.hsqldb_run_as_server";
    /**
     * The hsqldb-only settings cover whether to run as a server, the server port and the database
     * name, plus hsqldb driver, script, URL and login defaults.
     */
    public static final String HSQLDB_SERVER_PORT_PROPERTY = "spooler.hsqldb_server_port";
    public static final String HSQLDB_SERVER_DB_NAME_PROPERTY = "spooler.hsqldb_db_name";
    public static final String HSQLDB_DIALECT = "hsqldb";
    public static final String HSQLDB_JDBC_DRIVER = "org.hsqldb.jdbcDriver";
    public static final String HSQLDB_INIT_SCRIPT_DEFAULT = "hsqldb.sql";
    /**
     * There are two URL forms: a server URL over hsql at localhost port 9001, or an in-process URL
     * on a file path that equals HSQLDB_SERVER_DB_NAME_DEFAULT.
     */
    public static final String HSQLDB_URL_SERVER_DEFAULT = "jdbc:hsqldb:hsql://localhost:9001";
    public static final String HSQLDB_URL_IN_PROCESS_DEFAULT = "jdbc:hsqldb:data/spooler_db"; //:mem:spooler_db used ! for memore db
    public static final String HSQLDB_USER_DEFAULT = "sa";
    public static final String HSQLDB_PSWD_DEFAULT = "";
    public static final String HSQLDB_RUN_AS_SERVER_DEFAULT = "false";
    /**
     * This port matches the one inside HSQLDB_URL_SERVER_DEFAULT, so the two must change together.
     */
    public static final String HSQLDB_SERVER_PORT_DEFAULT = "9001";
    public static final String HSQLDB_SERVER_DB_NAME_DEFAULT = "data/spooler_db";
    //end only hsqldb
   //defaults
    public static final String DIALECT_PROPERTY_DEFAULT = HSQLDB_DIALECT;
    /**
     * The generic defaults all alias hsqldb constants, and the URL default is the server form, not
     * the in-process one.
     */
    public static final String JDBC_DRIVER_PROPERTY_DEFAULT = HSQLDB_JDBC_DRIVER;
    public static final String DB_INIT_SCRIPT_PROPERTY_DEFAULT = HSQLDB_INIT_SCRIPT_DEFAULT;
    public static final String DB_URL_PROPERTY_DEFAULT = HSQLDB_URL_SERVER_DEFAULT;
    public static final String DB_USER_PROPERTY_DEFAULT = HSQLDB_USER_DEFAULT;
    public static final String DB_PSWD_PROPERTY_DEFAULT = HSQLDB_PSWD_DEFAULT;
    //end defaults

    public void startUp() throws Exception;
    /**
     * DBFactory.resetInstance calls this before dropping the shared handler.
     */
    public void shutDown();

    public long getNextID(String tableName)
        throws SQLException;
    
    public void insertJob(SpoolJob job)
    throws SQLException;
    
    public void updateJob(SpoolJob job)
    throws SQLException;
    
    public void updateFullJob(SpoolJob job)
    throws SQLException;
    
    public void deleteJob(long job_id)
    throws SQLException;
    
    public void saveJob(SpoolJob job)
    throws SQLException;
    
    public SpoolJob loadJob(long job_id)
    throws SQLException;
    
    public SpoolJob loadFullJob(long job_id)
    throws SQLException;
    
    public boolean isInfoJobID(long job_id)
    throws SQLException;
    
    public boolean hasJobRecord(long job_id)
    throws SQLException;
    
    public long getInfoJobID(long job_id)
    throws SQLException;
    
    /**
     * The filter arrives as an SQLSelectStrategyInt, whose methods return WHERE, ORDER BY and
     * limit fragments as strings.
     */
    public List getInfoJobsID(SQLSelectStrategyInt strategy)
    throws SQLException;
    
    /**
     * Queue operations address a queue by its name, and getQueuesNames lists those names.
     */
    public void pushToQueue(InfoJob job, String queName)
    throws SQLException;
    
    public InfoJob peekFromQueue(String queName)
    throws SQLException;
    
    public long peekIDFromQueue(String queName)
    throws SQLException;
    
    public InfoJob popFromQueue(String queName)
    throws SQLException;
    
    public void removeFromQueue(InfoJob job, String queName)
    throws SQLException;
    
    public int getQueueSize(String queName)
    throws SQLException;
    
    public boolean isQueueEmpty(String queName)
    throws SQLException;
    
    public List getInfoJobs(SQLSelectStrategyInt strategy)
    throws SQLException;
    
    public List getInfoJobsWithoutChilds(SQLSelectStrategyInt strategy)
    throws SQLException;
    
    public List getQueuesNames()
    throws SQLException;
    
    /**
     * Keys and values are passed as two separate lists.
     */
    public List getInfoJobID(List paramsKeys, List paramsValues)
    throws SQLException;
    
    /**
     * Looks up a variable by job id and variable name and returns it as a String.
     */
    public String getJobVariable(long jobId, String variableName)
    throws SQLException;
    
    public int getInfoJobsNumber()
    throws SQLException;
    
    /**
     * Scope methods identify a scope by long id; saveScope also stores an int type and a root id.
     */
    public void saveScope(long id, int type, long rootId)
    throws SQLException;
    
    public void deleteScope(long scopeId)
    throws SQLException;
    
    public void addJobToTheScope(long jobId, long scopeId)
    throws SQLException;
    
    public void removeJobFromTheScope(long jobId, long scopeid)
    throws SQLException;
    
    /**
     * These overloads take a scope id in addition to the strategy.
     */
    public List getInfoJobs(long scopeId, SQLSelectStrategyInt auditSelectStragy)
    throws SQLException;
    
    public List getInfoJobsID(long scopeId, SQLSelectStrategyInt auditSelectStragy)
    throws SQLException;
}
