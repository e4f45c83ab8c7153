/*
 * The two severity levels available to linter reports.
 */
package com.cynerix.treesitter.lab.linter;

public enum TsLinterSeverity {
    ERROR,
    WARNING
}
