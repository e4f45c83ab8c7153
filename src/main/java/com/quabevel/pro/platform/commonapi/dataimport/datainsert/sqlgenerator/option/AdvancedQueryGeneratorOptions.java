/*
 * Carries the date-time options for generated insert SQL.
 */
package com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option;

public record AdvancedQueryGeneratorOptions(DateTimeOptions dateTimeOptions) {
}
