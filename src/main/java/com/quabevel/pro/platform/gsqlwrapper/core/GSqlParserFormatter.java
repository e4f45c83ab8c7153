/*
 * Formats SQL for a vendor by returning the text unchanged; the vendor only appears in toString.
 */
package com.quabevel.pro.platform.gsqlwrapper.core;

import gudusoft.gsqlparser.EDbVendor;

import java.util.function.UnaryOperator;

/**
 * The SQL formatter of the platforms; without the commercial parser it keeps the text as written.
 */
public class GSqlParserFormatter implements UnaryOperator<String> {
    private final EDbVendor vendor;

    public GSqlParserFormatter(EDbVendor vendor) {
        this.vendor = vendor;
    }

    @Override
    public String apply(String sql) {
        // The same string comes back, with no whitespace or case changes.
        return sql;
    }

    @Override
    public String toString() {
        return "GSqlParserFormatter[" + vendor + "]";
    }
}
