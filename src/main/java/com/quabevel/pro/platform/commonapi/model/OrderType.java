/*
 * Two sort directions: ascending and descending.
 */
package com.quabevel.pro.platform.commonapi.model;

public enum OrderType {
    ASC,
    DESC
}
