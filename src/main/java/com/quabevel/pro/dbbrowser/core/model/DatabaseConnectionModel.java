package com.quabevel.pro.dbbrowser.core.model;

import java.util.Map;

/**
 * Represents a database connection.
 *
 */
public record DatabaseConnectionModel(String id,
                                      String platform,
                                      Map<String, Object> properties) {
}
