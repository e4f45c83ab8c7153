package com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option;

import javax.annotation.Nullable;

/** Formats, in the platform's own terms, of the date and date-time values of imported text; blank for none. */
public record DateTimeOptions(@Nullable String dateFormat, @Nullable String dateTimeFormat) {
}
