/*
 * Single rewrite step that processQueryForExecuting delegates to.
 */
package com.quabevel.pro.platform.commonapi.sql.parsing;

/**
 * Rewrites a statement into the form the driver runs.
 */
public interface SqlQueryTransformer {

    String transform(String query);
}
