/*
 * Classifies script content as CSL when any line begins with the directive marker after its
 * leading whitespace is stripped; null content and every other case give SQL.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.representations.AssetType;

/** Tells a CSL script from plain SQL: CSL has "#+" directive lines. */
public class SqlAssetTypeDetector {
    private static final String CSL_DIRECTIVE = "#+";

    public AssetType detect(String content) {
        // For example, a line "   #+ name" makes the content CSL, but "select 1 #+" does not.
        return content != null && content.lines().anyMatch(line -> line.stripLeading().startsWith(CSL_DIRECTIVE))
                ? AssetType.CSL
                : AssetType.SQL;
    }
}
