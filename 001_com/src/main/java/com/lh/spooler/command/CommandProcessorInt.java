/*
 * Combines the job table processor methods with element and attribute names declared on the
 * interface itself, which are implicitly public static final and inherited by every implementor.
 * Several share a constant name with XMLNamespace but not its text: here JOB_ID_NODE is jobID,
 * STATE_NODE is state and DATA_TYPE_NODE is dataType, where XMLNamespace uses JOBID, STATE and
 * DATATYPE.
 */
package com.lh.spooler.command;

public interface CommandProcessorInt extends JobTableProcessorInt
{
    // column entry type
    static final String COLLUMNS_NODE       = "columns";
    static final String COLLUMN_NODE        = "column";
    static final String JOB_NODE            = "job";

    // column entry attributes
    static final String ID_NODE             = "id";
    static final String JOB_ID_NODE         = "jobID";
    static final String STATE_NODE          = "state";
    static final String DATA_TYPE_NODE      = "dataType";
    static final String NAME_ATTR           = "name";
    static final String ID_ATTR             = "id";
    static final String VALUE_PATTERN_ATTR  = "valuePattern";
    static final String DEFALUT_VALUE_ATTR  = "defaultValue";
    
    static final String GET_JOB_TABLE_HEADER = "getJobTableHeader";    
    static final String SET_JOB_TABLE_HEADER = "setJobTableHeader";  
    static final String GET_CURRENT_JOB_SCOPE = "getCurrentJobScope";  
    static final String LOAD_JOBS = "loadJobs";  
    static final String ADD_JOBS = "addJobs";  
    static final String REMOVE_JOBS = "removeJobs";  
    static final String UPDATE_JOBS = "updateJobs";  
    
}
