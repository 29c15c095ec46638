/*
 * Defines error numbers in ranges, each range starting at a base constant. Fields of an interface
 * are implicitly public, so any class can read them by name or implement the interface to use them
 * unqualified. In most groups the first code equals the group's base, so a number alone does not
 * tell a base from a code.
 */
package com.quavilor.jgryphon.util;

public interface ErrorNum
{
    /**
     * GRYPHON_ERROR_BASE, CGR_QUERY_ERROR_BASE and QUERY_ERROR_EMPTY_SOURCE_ID all hold 20000.
     */
    static final int GRYPHON_ERROR_BASE = 20000;
    static final int GRYPHON_QUAVILOR_SERVER_ERROR_BASE  = 22000;
    /**
     * 23500 lies between the Quavilor server base (22000) and the non-server base (24000).
     */
    static final int GRYPHON_DFW_ERR_ADDED_BASE = 23500;
    static final int GRYPHON_QUAVILOR_NON_SERVER_ERROR_BASE = 24000;
    static final int HORIZON_ERROR_BASE = 30000;
    /**
     * The value 27000 lies between the non-server base, 24000, and the Horizon base, 30000, even
     * though it is listed after them.
     */
    static final int Z3950_ERROR_BASE = 27000;

    /**
     * These two count up from Z3950_ERROR_BASE plus 1, unlike the groups below them that start at
     * their base.
     */
    static final int Z3950_ERROR_JNI_CALL_FAILED = 27001;
    static final int Z3950_ERROR_ZAPI_NOT_INITIALIZED = 27002;

    /**
     * These bases are 100 or more apart. The query codes run from 20000 to 20015, and no code in
     * this interface falls between 20016 and 20299.
     */
    static final int CGR_QUERY_ERROR_BASE = 20000;
    static final int CGR_RESULTSET_ERROR_BASE = 20300;
    static final int CGR_SEARCH_ENGINE_ERROR_BASE = 20400;
    static final int CGR_PROINDEX_ERROR_BASE = 20500;

    // Query errors
    static final int QUERY_ERROR_EMPTY_SOURCE_ID                           = 20000;
    static final int QUERY_ERROR_EMPTY_QUERY_STRING                        = 20001;
    static final int QUERY_ERROR_UNABLE_TO_PARSE_STRING                    = 20002;
    static final int QUERY_ERROR_NO_ASPECTS_IN_STRING                      = 20003;
    static final int QUERY_ERROR_EMPTY_SOURCEID_ARRAY                      = 20004;
    static final int QUERY_ERROR_UNABLE_TO_FIND_ASPECT_BY_SHORTCUT         = 20005;
    static final int QUERY_ERROR_UNABLE_TO_MAP_ASPECT_BETWEEN_SOURCES      = 20006;
    static final int QUERY_ERROR_BAD_RECORD_TYPE_PATH_NAV_DET              = 20007;
    static final int QUERY_ERROR_UNEXPECTED_QUERY_OPERATOR                 = 20008;
    static final int QUERY_ERROR_NO_CLOSE_PARANTHESIS                      = 20009;
    static final int QUERY_ERROR_UNEXPECTED_QUERY_ELEMENT                  = 20010;
    static final int QUERY_ERROR_UNBALANCED_TREE                           = 20011;
    static final int QUERY_ERROR_NO_RECORDTYPE_PATH                        = 20012;
    static final int QUERY_ERROR_NO_INDEX                                  = 20013;
    static final int QUERY_ERROR_INVALID_INDEX                             = 20014;
    static final int QUERY_ERROR_ILLFORMED_EXPRESSION                      = 20015;

    // Search Engine errors
    static final int SEARCH_ENGINE_UNABLE_TO_CREATE_THREAD                          = 20400;
    static final int SEARCH_ENGINE_SEARCH_THREAD_FAILED                             = 20401;
    static final int SEARCH_ENGINE_SEARCH_WAIT_FAILED                               = 20402;
    static final int SEARCH_ENGINE_CANCEL                                           = 20403;

    //Resultset errors
    static final int RESULTSET_ERROR_DATA_NOT_LOADED                                = 20300;
    static final int RESULTSET_ERROR_OUT_OF_RANGE                                   = 20301;

    // Proindex errors
    static final int PROINDEX_ERROR_SUCCESS                                       = 20500;
    static final int PROINDEX_ERROR_CONNECT_FAILED                                = 20501;
    static final int PROINDEX_ERROR_SEARCH_SERVER_READ_FAILED                     = 20502;
    static final int PROINDEX_ERROR_GET_FAILED                                    = 20503;
    static final int PROINDEX_ERROR_REQTYPE_UNDEFINED                             = 20504;
    static final int PROINDEX_ERROR_QUERY_EMPTY                                   = 20505;
    static final int PROINDEX_ERROR_SENDING_SEARCH_REQUEST                        = 20506;

    // Horizon Errors

    static final int COLUMN_INFO_NO_TABLE_SPECIFIED                                 = 30000;
    static final int HORIZON_ERROR_SORT_MAX_EXCEEDED                                = 30001;
    static final int HORIZON_ERROR_SEARCH_FAILED                                    = 30002;

    static final int HORIZON_ERROR_NO_MQ_INDEX                                      = 30003;

    static final int HORIZON_ERROR_ONE_INDEX_PER_BROWSE                             = 30004;
    static final int HORIZON_ERROR_NO_INDEX_FOR_KW                                  = 30005;
    static final int HORIZON_ERROR_NO_COLUMN_NAME                                   = 30006;
    static final int HORIZON_ERROR_NO_MARC_MAP_IN_VIEW                              = 30007;
    static final int HORIZON_ERROR_NO_QUERY_OBJECT                                  = 30008;
    static final int HORIZON_ERROR_MULT_BROWSE                                      = 30009;
    static final int HORIZON_ERROR_BROWSE_KW_MIX                                    = 30010;
    static final int HORIZON_ERROR_NON_BROWSE_INDEX                                 = 30011;
    static final int HORIZON_ERROR_NO_PRIMARY_LOCS                                  = 30012;

    static final int HORIZON_ERROR_PI_CONNECTION_FAILED                             = 30013;
    static final int HORIZON_ERROR_PI_ERROR                                         = 30014;

    /**
     * The value 30015 is not assigned here, so these two codes follow 30014 with a gap.
     */
    static final int HORIZON_COMMON_WORD_NOT_SEARCHED                               = 30016;
    static final int HORIZON_COMMON_WORDS_NOT_SEARCHED                              = 30017;

    // Quavilor specific error mapping
    static final int QUAVILOR_ERROR_SORT_MAX_EXCEEDED                                  = 22000;
    /**
     * Quavilor mappings count up from GRYPHON_QUAVILOR_SERVER_ERROR_BASE (22000).
     */
    static final int QUAVILOR_ERROR_LIMIT_MAX_EXCEEDED                                 = 22001;
    /**
     * The value 22002 is the Quavilor server base plus 2.
     */
    static final int QUAVILOR_ERROR_S0RT_AND_LIMIT_MAX_EXCEEDED                        = 22002;
    static final int QUAVILOR_ERROR_LIMIT_AUTHORITY_SUM                                = 22003;
    static final int QUAVILOR_ERROR_LIMIT_NO_RESULTS                                   = 22004;

}
