/*
 * Holds the fixed English captions shown for Redshift objects in the database tree, as string
 * constants with no behaviour.
 */
package com.quabevel.pro.platform.redshift.core.dbtree;

/**
 * Some constant names, such as the refresh-state ones, are longer than PMD's variable-name limit.
 */
@SuppressWarnings("PMD.LongVariable")
public final class RedshiftLabels {
    /**
     * Captions for user attributes.
     */
    public static final String UI_IS_SUPER_USER = "Is Superuser";
    public static final String UI_CAN_CREATE_DB = "Can Create DB";
    /**
     * Captions for data share details: source, region, consumers, producers and grant options.
     */
    public static final String UI_DATA_SHARES = "Data Shares";
    public static final String UI_STORAGE = "Storage";
    /**
     * Captions for external storage details: location, input and output formats, serialization
     * library and its parameters, and compression.
     */
    public static final String UI_LOCATION = "Location";
    public static final String UI_INPUT_FORMAT = "Input format";
    public static final String UI_OUTPUT_FORMAT = "Output format";
    public static final String UI_SERIALIZATION_LIBRARY = "Serialization library";
    public static final String UI_SERDE_PARAMETERS = "SERDE parameters";
    public static final String UI_COMPRESSED = "Compressed";
    public static final String UI_SOURCE_DATABASE = "Source Database";
    public static final String UI_SOURCE_SCHEMA = "Source Schema";
    public static final String UI_REGION = "Region";
    public static final String UI_IAM_ROLE = "IAM Role";
    public static final String UI_CONSUMER_DATABASE = "Consumer Database";
    public static final String UI_CREATE_DATE = "Creation Date";
    public static final String UI_PUBLICLY_ACCESSIBLE = "Publicly Accessible";
    public static final String UI_WITH_GRANT_OPTION = "WITH GRANT OPTION";
    public static final String UI_CONSUMERS = "Consumers";
    public static final String UI_ACCOUNTS = "Accounts";
    public static final String UI_CLUSTERS = "Clusters";
    public static final String UI_ACCOUNT = "Account";
    public static final String UI_PRODUCER_ACCOUNT = "Producer Account";
    public static final String UI_PRODUCER_CLUSTER = "Producer Cluster";
    public static final String UI_SHARED_ON = "Shared on";
    /**
     * A caption followed by its four value labels for distribution style.
     */
    public static final String UI_DISTRIBUTION_STYLE = "Distribution style";
    public static final String UI_DISTSTYLE_EVEN = "Even";
    public static final String UI_DISTSTYLE_KEY = "Key";
    public static final String UI_DISTSTYLE_ALL = "All";
    public static final String UI_DISTSTYLE_AUTO = "Auto";
    /**
     * "Auto" appears again here, separate from UI_DISTSTYLE_AUTO, so each group of sort-type
     * values is complete on its own.
     */
    public static final String UI_SORT_TYPE = "Sort type";
    public static final String UI_SORTTYPE_COMPOUND = "Compound";
    public static final String UI_SORTTYPE_INTERLEAVED = "Interleaved";
    public static final String UI_SORTTYPE_AUTO = "Auto";
    public static final String UI_BACKUP = "Backup";
    public static final String UI_TABLE = "Table";
    /**
     * Materialized view captions and state values; the five "can't be refreshed" labels name a
     * cause each.
     */
    public static final String UI_STALE = "Stale";
    public static final String UI_STATE = "State";
    public static final String UI_AUTO_REWRITE = "Auto rewrite";
    public static final String UI_AUTO_REFRESH = "Auto refresh";
    public static final String UI_STATE_REFRESHED = "Refreshed";
    public static final String UI_STATE_INCREMENTAL = "Incremental";
    public static final String UI_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_DROPPED_COLUMN =
            "Can't be refreshed due to a dropped column";
    public static final String UI_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_CHANGED_COLUMN_TYPE =
            "Can't be refreshed due to a changed column type";
    public static final String UI_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_TABLE =
            "Can't be refreshed due to a renamed table";
    public static final String UI_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_COLUMN =
            "Can't be refreshed due to a renamed column";
    public static final String UI_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_SCHEMA =
            "Can't be refreshed due to a renamed schema";
    /**
     * Captions for Lambda settings; the retry timeout label states its unit as milliseconds.
     */
    public static final String UI_LAMBDA = "Lambda";
    public static final String UI_RETRY_TIMEOUT_MILLISEC = "Retry timeout (milliseconds)";
    public static final String UI_RETRY_MAX_BATCH_ROWS = "Max batch rows";
    public static final String UI_RETRY_MAX_BATCH_SIZE = "Max batch size";
    public static final String UI_NONATOMIC = "Nonatomic";

    /**
     * A private constructor together with final means the class is never instantiated; only its
     * constants are used.
     */
    private RedshiftLabels() {}
}
