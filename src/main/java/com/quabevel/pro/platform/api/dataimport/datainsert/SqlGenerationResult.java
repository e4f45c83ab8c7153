package com.quabevel.pro.platform.api.dataimport.datainsert;

import java.util.List;

/** The SQL path of the table that the statements fill, and the statements as they ran. */
public record SqlGenerationResult(String tableSqlPath, List<String> statements) {
}
