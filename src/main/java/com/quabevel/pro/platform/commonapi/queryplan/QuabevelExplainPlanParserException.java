/*
 * Failure raised when EXPLAIN output, or one node of it, cannot be parsed. It is built either from
 * a message or by wrapping the underlying cause.
 */
package com.quabevel.pro.platform.commonapi.queryplan;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

/**
 * An EXPLAIN output, or one node of it, that a plan parser cannot read.
 */
public class QuabevelExplainPlanParserException extends QuabevelRuntimeException {

    public QuabevelExplainPlanParserException(String message) {
        super(message);
    }

    public QuabevelExplainPlanParserException(Throwable cause) {
        super(cause);
    }
}
