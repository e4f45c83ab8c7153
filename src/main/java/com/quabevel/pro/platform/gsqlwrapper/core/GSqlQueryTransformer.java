/*
 * Strips a trailing statement terminator from a single query before the query goes to a driver.
 */
package com.quabevel.pro.platform.gsqlwrapper.core;

import com.quabevel.lexer.api.CodeLexer;
import com.quabevel.pro.platform.commonapi.query.execution.logging.SqlCommentMasker;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlQueryTransformer;

import gudusoft.gsqlparser.EDbVendor;

/**
 * Prepares a single statement for drivers that reject a statement terminator: a semicolon that ends the text
 * (outside quotes, with only comments after it) is dropped together with what follows it.
 */
public class GSqlQueryTransformer implements SqlQueryTransformer {
    private final EDbVendor vendor;
    private final CodeLexer codeLexer;

    public GSqlQueryTransformer(EDbVendor vendor, CodeLexer codeLexer) {
        this.vendor = vendor;
        this.codeLexer = codeLexer;
    }

    @Override
    public String transform(String query) {
        // The masked text must keep every character at its query position: "SELECT 1; -- done"
        // masks and strips to "SELECT 1;", length 9, and query.substring(0, 8) gives "SELECT 1".
        String code = SqlCommentMasker.blankComments(codeLexer, query).stripTrailing();
        // Only one semicolon goes, so "SELECT 1;;" becomes "SELECT 1;"; text without a final
        // semicolon is returned as is.
        return code.endsWith(";") ? query.substring(0, code.length() - 1).stripTrailing() : query;
    }

    @Override
    public String toString() {
        return "GSqlQueryTransformer[" + vendor + "]";
    }
}
