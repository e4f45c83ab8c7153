package com.quabevel.pro.driver.api;

import java.util.List;

/** The driver classes found in a jar, or the error that stopped the scan. */
public record CustomDriverFileClassListRepresentation(List<String> classNames, String error) {
}
