/*
 * Message explaining why a plan node could not be parsed.
 */
package com.quabevel.pro.platform.commonapi.queryplan;

public record QueryPlanNodeError(String message) {
}
