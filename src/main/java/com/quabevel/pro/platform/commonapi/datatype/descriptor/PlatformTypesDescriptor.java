/*
 * Groups what the UI needs about a platform's types; either descriptor may be absent.
 */
package com.quabevel.pro.platform.commonapi.datatype.descriptor;

import com.quabevel.pro.platform.commonapi.capabilities.PlatformDateTimeTerm;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The data types and date-time terms a platform offers in the UI, and its type converter.
 */
public record PlatformTypesDescriptor(@Nullable PlatformDateTimeDescriptor dateTimeDescriptor,
                                      List<PlatformTypeRepresentation> supportedTypes,
                                      @Nullable PlatformTypeConverter typeConverter) {

    /**
     * For platforms whose types are not offered in the UI.
     */
    public static PlatformTypesDescriptor empty() {
        // Null descriptors and no types, so supportedDateTimeTerms returns an empty list.
        return new PlatformTypesDescriptor(null, List.of(), null);
    }

    public List<PlatformDateTimeTerm> supportedDateTimeTerms() {
        // Falls back to an empty list when there is no date-time descriptor, so callers need no
        // null check.
        return dateTimeDescriptor == null ? List.of() : dateTimeDescriptor.supportedDateTimeTerms();
    }
}
