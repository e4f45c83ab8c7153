/*
 * Describes one platform type as an immutable value, built by chaining with methods onto the
 * two-argument constructor, which starts with no aliases, no conversions and no numbers. Each with
 * method copies every field and replaces one, so its result must be kept; the original is
 * unchanged. isNamed is the lookup AbstractDataTypeConverter uses to match reported names.
 */
package com.quabevel.pro.platform.commonapi.datatype;

import com.quabevel.pro.dataio.api.CanonicalColumnType;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * A data type of a platform: its canonical type, the other names it goes by, whether it takes a length or
 * precision and a scale (and what they are when not given), and the types its values can be converted to.
 * The {@code with} methods return changed copies.
 */
@Getter
public final class DataTypeDescription {
    private final String name;
    private final CanonicalColumnType canonicalType;
    /**
     * Stored in the case written; isNamed compares ignoring case.
     */
    private final List<String> aliases;
    /**
     * Has no repeats when set through withConvertibleTo.
     */
    private final List<String> convertibleTo;
    private final boolean precisionSupported;
    /**
     * Set apart from precisionSupported: withPrecisionSupported leaves this value as it was, so
     * the two must be set separately.
     */
    @Nullable
    private final Long noPrecisionValue;
    private final boolean scaleSupported;
    /**
     * Likewise set apart from scaleSupported; neither with method touches the other field.
     */
    @Nullable
    private final Integer noScaleValue;

    public DataTypeDescription(String name, CanonicalColumnType canonicalType) {
        this(name, canonicalType, List.of(), List.of(), false, null, false, null);
    }

    /**
     * Stores the lists as passed; the with methods that replace a list copy it first.
     */
    private DataTypeDescription(String name, CanonicalColumnType canonicalType, List<String> aliases,
                                List<String> convertibleTo, boolean precisionSupported, @Nullable Long noPrecisionValue,
                                boolean scaleSupported, @Nullable Integer noScaleValue) {
        this.name = name;
        this.canonicalType = canonicalType;
        this.aliases = aliases;
        this.convertibleTo = convertibleTo;
        this.precisionSupported = precisionSupported;
        this.noPrecisionValue = noPrecisionValue;
        this.scaleSupported = scaleSupported;
        this.noScaleValue = noScaleValue;
    }

    /**
     * List.copyOf makes the aliases unmodifiable and rejects null elements.
     */
    public DataTypeDescription withAliases(List<String> aliases) {
        return new DataTypeDescription(name, canonicalType, List.copyOf(aliases), convertibleTo, precisionSupported,
                noPrecisionValue, scaleSupported, noScaleValue);
    }

    /**
     * Both lists together, in order and without repeats.
     */
    public DataTypeDescription withConvertibleTo(List<String> universalTypes, List<String> specificTypes) {
        // The LinkedHashSet keeps the first occurrence of each name, comparing with case:
        // universal [A, B] and specific [B, C] give [A, B, C], while b and B would both stay.
        List<String> targets = List.copyOf(new LinkedHashSet<>(Stream.concat(universalTypes.stream(),
                specificTypes.stream()).toList()));
        return new DataTypeDescription(name, canonicalType, aliases, targets, precisionSupported, noPrecisionValue,
                scaleSupported, noScaleValue);
    }

    public DataTypeDescription withPrecisionSupported(boolean precisionSupported) {
        return new DataTypeDescription(name, canonicalType, aliases, convertibleTo, precisionSupported,
                noPrecisionValue, scaleSupported, noScaleValue);
    }

    /**
     * Stored as data only; nothing here checks it against precisionSupported.
     */
    public DataTypeDescription withNoPrecisionValue(Long noPrecisionValue) {
        return new DataTypeDescription(name, canonicalType, aliases, convertibleTo, precisionSupported,
                noPrecisionValue, scaleSupported, noScaleValue);
    }

    public DataTypeDescription withScaleSupported(boolean scaleSupported) {
        return new DataTypeDescription(name, canonicalType, aliases, convertibleTo, precisionSupported,
                noPrecisionValue, scaleSupported, noScaleValue);
    }

    public DataTypeDescription withNoScaleValue(Integer noScaleValue) {
        return new DataTypeDescription(name, canonicalType, aliases, convertibleTo, precisionSupported,
                noPrecisionValue, scaleSupported, noScaleValue);
    }

    /**
     * The name or one of the aliases, ignoring case.
     */
    public boolean isNamed(String typeName) {
        // For example, a VARCHAR type with the alias CHARACTER VARYING matches both "varchar" and
        // "character varying".
        return name.equalsIgnoreCase(typeName) || aliases.stream().anyMatch(typeName::equalsIgnoreCase);
    }
}
