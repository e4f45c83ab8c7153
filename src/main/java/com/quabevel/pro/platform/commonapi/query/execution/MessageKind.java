/*
 * Kinds of DataProviderMessage text; EXPLAIN is the only one.
 */
package com.quabevel.pro.platform.commonapi.query.execution;

public enum MessageKind {
    EXPLAIN
}
