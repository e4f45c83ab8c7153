package com.quabevel.pro.common.connectioninfo.api;

import java.util.List;

/**
 * Connection strings for the clipboard.
 */
public record ConnectionStringsRepresentation(String description, List<String> strings) {
}
