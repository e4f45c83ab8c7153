/*
 * Pairs a created SQL file's relative path with its resulting entity representation.
 */
package com.quabevel.pro.catalog.api.representations;

public record CreatedSqlFileRepresentation(String relativePath, SqlEntityRepresentation asset) {
}
