/*
 * An immutable label and start time for one operation. Appending a result returns a new instance,
 * so elapsed time can still be measured from the original start.
 */
package com.quabevel.pro.platform.commonapi.util;

import lombok.Getter;

/**
 * An operation being logged, with its start time in milliseconds.
 */
@Getter
public class OperationInfo {
    private final String operation;
    private final long start;

    public OperationInfo(String operation) {
        this(operation, System.currentTimeMillis());
    }

    /**
     * Private, so only appendOperation can pass in an earlier start time.
     */
    private OperationInfo(String operation, long start) {
        this.operation = operation;
        this.start = start;
    }

    /**
     * The same operation and start with a result appended, for example "SELECT 1: 1 row".
     */
    public OperationInfo appendOperation(String result) {
        return new OperationInfo(operation + ": " + result, start);
    }
}
