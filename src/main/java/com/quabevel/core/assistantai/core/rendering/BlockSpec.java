/*
 * Names kinds of rendered block as plain constants, with no data or behaviour.
 */
package com.quabevel.core.assistantai.core.rendering;

public enum BlockSpec {
    QUERY,
    KPI,
    CONCLUSION
}
