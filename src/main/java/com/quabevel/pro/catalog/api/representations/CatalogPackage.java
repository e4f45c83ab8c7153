package com.quabevel.pro.catalog.api.representations;

import java.util.List;

/** A folder with the SQL assets directly inside it. */
public record CatalogPackage(String id, String name, List<SqlEntityRepresentation> assets) {
}
