/*
 * Collects the string constants that XML parsing and serialisation code shares: element names,
 * attribute names, fixed attribute values, and command names, most of which spell exactly the
 * method names of JobTableProcessorInt and NavigationBrokerInt. Every member, including those of
 * the nested Legacy class, is a public static final String set from a literal, so the compiler
 * inlines it into callers, and a changed value only takes effect once those callers are
 * recompiled. Several constants share one text under different names, and XML names are
 * case-sensitive, so the constant a caller picks fixes the exact spelling it reads or writes.
 */
package com.lh.spooler.command;

/**
 * Class <code>XMLNamespace</code> incupsulates E2S XML namespace used for 
 * variouse XML parsing and serialisations.
 *
 */
public class XMLNamespace
{

	//*************************************************************************
	// XML node type constants
	//*************************************************************************
    public static final String GENERIC_MESSAGE_NODE       = "generic-message";  
	public static final String COLLUMNS_NODE       		= "columns";
    public static final String COLLUMN_NODE        		= "column";
    public static final String JOB_NODE           		= "job";
    /**
     * JOBID, INFOJOBID, STATE and DATATYPE are upper-case element names; because XML matching is
     * case-sensitive they never match the attribute names jobID, infoJobID, state and dataType
     * declared further down.
     */
    public static final String JOB_ID_NODE         		= "JOBID";
    public static final String INFO_JOB_ID_NODE         = "INFOJOBID";
    public static final String STATE_NODE          		= "STATE";
    public static final String SHOW_NAME_NODE         	= "showName";
    public static final String SHOW_MESSAGE_NODE        = "showMessage";
    public static final String DATA_TYPE_NODE      		= "DATATYPE";
    public static final String VARIABLES_NODE      		= "variables";
    public static final String HISTORY_NODE      		= "history";
    public static final String MESSAGE_NODE      		= "message";
    public static final String NAVIGATION_NODE          = "navigation";
    public static final String ERROR_NODE               = "error";
    public static final String WARNING_NODE             = "warning";
    public static final String BINARY_NODE              = "bin";
    public static final String SEND_NODE                = "sent";
    
    public static final String LH_NODE                  = "lh";
	//*************************************************************************

    public static final String PRINTER_NODE   			= "printer";
    public static final String FILTER         			= "Filter";
    
    /**
     * NAME and ID hold the same text as NAME_ATTR and ID_ATTR below, so either constant matches
     * the same name whether it appears as an element or an attribute.
     */
    public static final String NAME                 	= "name";
    public static final String ID                 		= "id";
    public static final String USER_FILTER        		= "userFilter";
    public static final String STATE_FILTER       		= "stateFilter";
    /**
     * ACTIVE (active), IS_ACTIVE (isActive) and Legacy.IS_ACTIVE (activ) are three distinct
     * spellings; a lookup by one will not find the others.
     */
    public static final String ACTIVE             		= "active";
    public static final String IS_ACTIVE          		= "isActive";
    public static final String TIME_FILTERS       		= "timeFilters";
    public static final String RELATIVE_SLIDING   		= "relativeSliding";
    public static final String RELATIVE_TUMBLING  		= "relativeTumbling";
    public static final String ABSOLUTE           		= "absolute";
    public static final String START              		= "start";
    public static final String END                		= "end";
    public static final String EXCLUDE_WEEKENDS         = "excludeWeekends";
    public static final String USE_HOLIDAYS             = "useHolidays";
    public static final String DURATION                 ="duration";
    public static final String INTERVAL                 ="interval";
    public static final String MILLIS                   ="milliseconds";
    public static final String DAYS                     ="days";
    
    public static final String WINDOW_TITLE_NODE        = "windowTitle";
    public static final String SHOW_CUSTOM_TEXT_NODE    = "showCustomText";
    public static final String CUSTOM_TEXT_NODE         = "customText";
    public static final String COLOR_ACCENT_NODE        = "colorAccent";
    public static final String PRINTER_FILTER_NODE      = "printerFilter";
    public static final String JOB_FILTER_ID_NODE       = "jobFilterID";
    
    /**
     * Attribute names; the _ATTR suffix records intent only, since several texts repeat node
     * names, for example PRINTER_ATTR and PRINTER_NODE are both printer.
     */
    public static final String PROGRESS_ATTR         = "progress";
    public static final String NAME_ATTR         		= "name";
    public static final String ID_ATTR         			= "id";
    public static final String JOB_ID_ATTR         		= "jobID";
    public static final String IS_ENABLED_ATTR          = "isEnabled";
        
    public static final String INFO_JOB_ID_ATTR         = "infoJobID";
    public static final String VALUE_PATTERN_ATTR  		= "valuePattern";
    public static final String SORT_PATTERN_ATTR        = "sortPattern";
    public static final String SORT_AS_STRING_ATTR  	= "sortAsString";
    /**
     * The constant name keeps the spelling DEFALUT; CommandProcessorInt declares one with the same
     * name and the same text defaultValue, so either resolves to identical XML.
     */
    public static final String DEFALUT_VALUE_ATTR  		= "defaultValue";
    public static final String SIZE_ATTR  				= "size";
    public static final String PREVIOUS_COLUMN_NAME_ATTR = "previousColumnName";
    public static final String PAGE_ATTR  				= "page";
    public static final String TIMESTAMP_ATTR  			= "timestamp";
    public static final String ITEMS_ATTR  				= "items";
    public static final String PAGE_SIZE_ATTR  			= "pageSize";
    public static final String CURRENT_PAGE_ATTR 		= "currentPage";
    public static final String IS_INFO_JOB_ATTR         = "isInfoJob";
    public static final String IS_JET_FORM_ATTR         = "isJetForm";
    public static final String PRINTER_ATTR         	= "printer";
    public static final String STATE_ATTR         	    = "state";
    public static final String PAGES_NUMBER_ATTR        = "pagesNumber";
    public static final String FIRST_PAGE_ATTR      	= "firstPage";
    public static final String LAST_PAGE_ATTR         	= "lastPage";
    public static final String IS_PRINTER_FIXED_ATTR    = "isPrinterFixed";
    public static final String FILE_NAME_ATTR           = "fileName";
    
    public static final String DATA_TYPE_ATTR           = "dataType";
    public static final String TYPE_ATTR            	= "type";
    public static final String TEXT_ATTR             	= "text";
    public static final String VALUE_ATTR             	= "value";
    public static final String SCOPE_ID_ATTR          	= "scopeID";
    public static final String SCOPE_SIZE_ATTR          = "scopeSize";
    public static final String FILTER_ID_ATTR          	= "filterID";
    
    public static final String VERSION_ATTR             = "version";
	public static final String DB_DIALECT_ATTR          = "dbDialect";
	public static final String CLASS_ATTR               = "class";
	
	public static final String FROM_ATTR                = "from";
	public static final String TO_ATTR                  = "to";
    
    //*************************************************************************
    // Message type constants
    //*************************************************************************
    public static final String ERROR_ATTR_VALUE		= "error";
    /**
     * ERROR_ATTR_VALUE above has the same text as ERROR_NODE. TRUE_VALUE, FALSE_VALUE and
     * NULL_VALUE are textual forms, so readers compare them with equals, and NULL_VALUE is the
     * four-letter text null, not a Java null reference.
     */
    public static final String INFO_ATTR_VALUE		= "info";
    public static final String TRUE_VALUE 			= "true";
    public static final String NULL_VALUE 			= "null";
    public static final String FALSE_VALUE			= "false";
    
    
    /**
     * The spelling canceled, with one l, is the exact text a reader must match.
     */
    public static final String STARTED_VALUE 		= "started";
    public static final String COMPLETE_VALUE 		= "complete";
    public static final String CANCELED_VALUE 		= "canceled";
    //*************************************************************************
    
    
    //*************************************************************************
    // JobTable commands constants
    //*************************************************************************
    public static final String GET_JOB_TABLE_HEADER = "getJobTableHeader"; 
    /**
     * CommandProcessorInt repeats GET_JOB_TABLE_HEADER, SET_JOB_TABLE_HEADER,
     * GET_CURRENT_JOB_SCOPE, LOAD_JOBS, ADD_JOBS, REMOVE_JOBS and UPDATE_JOBS with identical text,
     * so both sources yield the same command strings.
     */
    public static final String SET_JOB_TABLE_HEADER = "setJobTableHeader"; 
    public static final String ADD_JOB_TABLE_HEADER_COLUMN = "addJobTableHeaderColumn";
    public static final String REMOVE_JOB_TABLE_HEADER_COLUMN = "removeJobTableHeaderColumn";
    public static final String UPDATE_JOB_TABLE_HEADER_COLUMN = "updateJobTableHeaderColumn";
    public static final String MOVE_JOB_TABLE_HEADER_COLUMN = "updateJobTableHeaderColumn";
    public static final String GET_CURRENT_JOB_SCOPE = "getCurrentJobScope";  
    public static final String CLEAR_JOB_SCOPE = "clearJobScope";
    public static final String LOAD_JOBS = "loadJobs";  
    public static final String ADD_JOBS = "addJobs"; 
    public static final String REMOVE_JOBS = "removeJobs";
    public static final String ABORT_JOBS = "abortJobs";
    public static final String REPEAT_JOBS = "repeatJobs";
    public static final String REDIRECT_JOBS = "redirectJobs";
    public static final String UPDATE_JOBS = "updateJobs";
    
    public static final String GET_FRESH_JOBS_VIEW = "getFreshJobsView";
    public static final String SET_ACTIVE_FILTER = "setActiveFilter";
    public static final String SET_FILTER_LOADING_PROGRESS = "setFilterLoadingProgress";
    
    
    /**
     * SET_CURRENT_PAGE, GET_NAVIGATION_DATA and SET_FOLLOW_THE_LAST_PAGE spell the
     * NavigationBrokerInt method names; SET_NAVIGATION_DATA pairs with GET_NAVIGATION_DATA.
     */
    public static final String SET_CURRENT_PAGE = "setCurrentPage";  
    public static final String GET_NAVIGATION_DATA = "getNavigationData";    
    public static final String SET_NAVIGATION_DATA = "setNavigationData";
    public static final String SET_FOLLOW_THE_LAST_PAGE = "setFollowTheLastPage";
    public static final String JOB_TABLE_VIEW_NAV_ID= "JobTableView"; 
    
    /**
     * Get and set names come in pairs; JobTableProcessorInt takes getJobsPreview with an element
     * named in and setJobsPreview with one named out, and handles version data the same way.
     */
    public static final String GET_JOBS_PREVIEW = "getJobsPreview";
    public static final String SET_JOBS_PREVIEW = "setJobsPreview";
    public static final String GET_NEXT_ID = "getNextID";
    public static final String SET_NEXT_ID = "setNextID";
    
    public static final String GET_VERSION_DATA = "getVersionData";
    public static final String SET_VERSION_DATA = "setVersionData";
    
    /**
     * Cp1252 is Java's name for the windows-1252 charset: each character becomes one byte,
     * characters outside that set become the charset's replacement byte when String.getBytes is
     * used, and naming the charset by string makes getBytes declare UnsupportedEncodingException.
     */
    public static final String STRING_TO_BYTE_ENCODING = "Cp1252";
    //*************************************************************************

    public static final String NO_PREVIEW_DATA_ACCESS_DENIED_MSG = "error.noPreviewAccessDenied";
    /**
     * NO_PREVIEW_DATA_ACCESS_DENIED_MSG above and this constant hold dotted keys with the prefix
     * error., not sentences meant for display as they stand.
     */
    public static final String NO_PREVIEW_DATA_FAILED_TO_READ_FILE_MSG = "error.noPreviewFailedToLoadData";

    /**
     * Alternative spellings for names also defined in the outer class: Name, ID, UserFilter,
     * StateFilter, StartTime and EndTime differ from name, id, userFilter, stateFilter, start and
     * end by case or wording, so code accepting both forms must test each pair, and the two time
     * filter names here have no outer constant with the same text.
     */
    public static class Legacy
    {
        public static final String NAME                     = "Name";
        public static final String ID                       = "ID";
        public static final String USER_FILTER              = "UserFilter";
        public static final String STATE_FILTER             = "StateFilter";
        public static final String RELATIVE_TIME_FILTER     = "relativTimeFilter";
        public static final String ABSOLUTE_TIME_FILTER     = "absolutTimeFilter";
        public static final String IS_ACTIVE                = "activ";
        public static final String START                    = "StartTime";
        public static final String END                      = "EndTime";
    }

    
    
}
