package com.quabevel.pro.platform.commonapi.dataimport;

/** What an import does when its target table exists already. */
public enum ExistingTableAction {
    /** Drop the table and create it anew. */
    RECREATE,
    /** Stop with an error. */
    ABORT,
    /** Add the rows to the table. */
    APPEND,
    /** Keep the table under a new name and create the target anew. */
    RENAME
}
