package com.quabevel.pro.rpc.exceptions;

/**
 * Quabevel RPC error code constants.
 */
public final class RpcErrors {

    //
    // Persistence
    //

    /** Validation error. */
    public static final int VALIDATION_ERROR_CODE = -32001;

    /** Optimistic locking error. */
    public static final int OPTIMISTIC_LOCKING_ERROR_CODE = -32002;

    /** Forbidden error. */
    public static final int FORBIDDEN_ERROR_CODE = -32003;

    /** Precondition failed error. */
    public static final int PRECONDITION_FAILED_ERROR_CODE = -32004;

    /** Internal persistence error. */
    public static final int INTERNAL_PERSISTENCE_ERROR_CODE = -32006;

    /** Internal error. */
    public static final int INTERNAL_ERROR_CODE = -32007;

    /** Stale call error. */
    public static final int STALE_CALL_ERROR_CODE = -30008;

    /** IO error. */
    public static final int IO_ERROR_CODE = -32009;

    /** License required error. */
    public static final int LICENSE_REQUIRED_ERROR_CODE = -32010;

    /** IO Malformed error. */
    public static final int IO_MALFORMED_ERROR_CODE = -32011;

    /** IO File not found error. */
    public static final int IO_FILE_NOT_FOUND_ERROR_CODE = -32012;

    /** File already exists error. */
    public static final int IO_FILE_ALREADY_EXISTS_ERROR_CODE = -32013;

    /** Catalog Item already exists error. */
    public static final int CATALOG_ITEM_ALREADY_EXISTS_ERROR_CODE = -32014;

    /** Change Password required error. */
    public static final int CHANGE_PWD_REQUIRED_ERROR_CODE = -32015;

    /** Catalog permission apply error. */
    public static final int CATALOG_PERMISSION_APPLY_ERROR_CODE = -32016;

    /** Comment permission denied error. */
    public static final int COMMENT_PERMISSION_DENIED_ERROR_CODE = -32017;

    /** Comment not found error. */
    public static final int COMMENT_NOT_FOUND_ERROR_CODE = -32018;

    /** AI assistant error. */
    public static final int ASSISTANT_AI_ERROR_CODE = -32019;

    /** Catalog Item unchanged error. */
    public static final int CATALOG_ITEM_CONTENT_UNCHANGED_ERROR_CODE = -32020;

    /** Project review error. */
    public static final int PROJECT_REVIEW_ERROR_CODE = -32021;

    /** Object store object not found error. */
    public static final int OBJECT_STORE_OBJECT_NOT_FOUND_CODE = -32022;

    /** License limit exceeded error. */
    public static final int LICENSE_LIMIT_EXCEEDED_ERROR_CODE = -32024;

    /** Semantic OSSIE error. */
    public static final int SEMANTIC_OSSIE_ERROR_CODE = -32025;

    //
    // Search
    //

    /** Search internal error. */
    public static final int SEARCH_INTERNAL_ERROR_CODE = -1000;

    //
    // Data Transfer
    //

    /** Transfer connect error. */
    public static final int TRANSFER_CONNECT_ERROR_CODE = -2000;

    /** Transfer authentication error. */
    public static final int TRANSFER_AUTHENTICATION_ERROR_CODE = -2001;

    /** Transfer insufficient permissions error. */
    public static final int TRANSFER_INSUFFICIENT_PERMISSIONS_ERROR_CODE = -2002;

    //
    // Quabevel Script
    //

    /** Quabevel Script error. */
    public static final int QUABEVEL_SCRIPT_ERROR_CODE = -3000;

    //
    // Lineage
    //

    /** Quabevel Lineage error. */
    public static final int LINEAGE_ERROR_CODE = -4000;

    /**
     * Constants only, so there is no instance. The persistence codes lie in the JSON-RPC 2.0
     * server error range, -32000 to -32099. Search, transfer, script and lineage errors use their
     * own blocks starting at -1000, -2000, -3000 and -4000. A new code must not reuse a value, and
     * each annotated exception class must declare the same number as its constant here.
     */
    private RpcErrors() {
    }
}
