/*
 * Asset subclass for SQL entities, adding no fields to AssetRepresentation.
 */
package com.quabevel.pro.catalog.api.representations;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SqlEntityRepresentation extends AssetRepresentation {
}
