package com.quabevel.pro.platform.commonapi.sql.parsing;

import java.util.regex.Pattern;

/**
 * A pattern whose capturing groups are secrets to mask in logged SQL.
 */
public record SqlProcessorPattern(Pattern pattern) {
}
