/*
 * Checks that SqlAssetTypeDetector marks text as CSL only when a line starts with a "#+"
 * directive, ignoring leading spaces and earlier comment lines.
 */
package com.quabevel.pro.catalog.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabevel.pro.catalog.api.representations.AssetType;

import org.junit.jupiter.api.Test;

class SqlAssetTypeDetectorTest {

    @Test
    void directiveLinesMakeCsl() {
        SqlAssetTypeDetector detector = new SqlAssetTypeDetector();

        // The directive's line starts with two spaces and follows a comment line, and the text
        // still counts as CSL.
        assertEquals(AssetType.CSL, detector.detect("-- report\n  #+import \"@Shared/lib\"\nselect 1"));
        // "#+" inside a string literal, not at a line start, leaves the text as plain SQL.
        assertEquals(AssetType.SQL, detector.detect("select '#+not a directive'"));
    }
}
