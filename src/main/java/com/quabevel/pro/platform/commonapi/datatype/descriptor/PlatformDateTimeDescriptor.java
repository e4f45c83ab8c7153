/*
 * Lists a platform's date-time format terms and maps a platform format to candidate Java patterns,
 * separately for dates, date-times and zoned date-times.
 */
package com.quabevel.pro.platform.commonapi.datatype.descriptor;

import com.quabevel.pro.platform.commonapi.capabilities.PlatformDateTimeTerm;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A platform's date and time format terms and their translation into Java date-time patterns.
 */
public interface PlatformDateTimeDescriptor {

    @Nonnull
    List<PlatformDateTimeTerm> supportedDateTimeTerms();

    /**
     * Returns a non-null set that may hold several Java patterns for one format.
     */
    @Nonnull
    Set<String> datePatterns(@Nullable String pattern);

    @Nonnull
    Set<String> dateTimePatterns(@Nullable String pattern);

    @Nonnull
    Set<String> zonedDateTimePatterns(@Nullable String pattern);
}
