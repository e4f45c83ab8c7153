/*
 * Passed to prepareScript as its execMode argument for each run.
 */
package com.quabevel.pro.dbbrowser.api.enums;

/**
 * How a script is sent to the database: split into statements run one by one, or as one piece of text, for
 * platforms with the RUN_AS_IS feature.
 */
public enum ExecutionMode {
    BATCHES,
    AS_IS
}
