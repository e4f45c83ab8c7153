/*
 * The closed set of two import formats, CSV and Excel.
 */
package com.quabevel.pro.processor.api;

/**
 * File formats that data can be imported from.
 */
public enum FileType {
    CSV,
    EXCEL
}
