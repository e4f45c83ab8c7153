/*
 * Names the level an identifier sits at; BigQuery column matching depends on COLUMN.
 */
package com.cynerix.treesitter.lab.sql;

public enum SqlIdentifierKind {
  GENERAL,
  DATABASE,
  SCHEMA,
  TABLE,
  COLUMN
}
