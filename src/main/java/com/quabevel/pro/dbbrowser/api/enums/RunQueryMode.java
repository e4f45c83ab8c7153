/*
 * Passed as mode to both prepareScript and getBlockExecutor.
 */
package com.quabevel.pro.dbbrowser.api.enums;

/** Which part of the editor text runs: every statement, or the one at the cursor position. */
public enum RunQueryMode {
    SCRIPT,
    STATEMENT
}
