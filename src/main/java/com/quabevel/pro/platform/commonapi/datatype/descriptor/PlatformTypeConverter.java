/*
 * Bundles the target platform type for each kind of value with the UI representations and the full
 * list of primitive types, as one immutable record. Only booleanType and timestampWithTimeZoneType
 * are marked nullable.
 */
package com.quabevel.pro.platform.commonapi.datatype.descriptor;

import com.quabevel.pro.platform.commonapi.datatype.DataTypeDescription;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The platform types that values of each kind are stored in when the application creates columns; a null type
 * means the platform has none for that kind.
 */
public record PlatformTypeConverter(
        DataTypeDescription integerType,
        DataTypeDescription bigIntegerType,
        DataTypeDescription doubleType,
        @Nullable DataTypeDescription booleanType,
        DataTypeDescription decimalType,
        DataTypeDescription dateType,
        DataTypeDescription timeType,
        DataTypeDescription timestampType,
        @Nullable DataTypeDescription timestampWithTimeZoneType,
        DataTypeDescription stringType,
        List<PlatformTypeRepresentation> typeRepresentations,
        List<DataTypeDescription> primitiveDataTypes) {

    /**
     * Suppresses the static-analysis warning about its twelve parameters. Several share a type, so
     * swapping two arguments still compiles; each must go in the record's component order.
     */
    @SuppressWarnings("java:S107")
    public static PlatformTypeConverter of(DataTypeDescription integerType, DataTypeDescription bigIntegerType,
                                           DataTypeDescription doubleType, @Nullable DataTypeDescription booleanType,
                                           DataTypeDescription decimalType, DataTypeDescription dateType,
                                           DataTypeDescription timeType, DataTypeDescription timestampType,
                                           @Nullable DataTypeDescription timestampWithTimeZoneType,
                                           DataTypeDescription stringType,
                                           List<PlatformTypeRepresentation> typeRepresentations,
                                           List<DataTypeDescription> primitiveDataTypes) {
        // The lists are held by reference, so later changes to them show through the record.
        return new PlatformTypeConverter(integerType, bigIntegerType, doubleType, booleanType, decimalType, dateType,
                timeType, timestampType, timestampWithTimeZoneType, stringType, typeRepresentations,
                primitiveDataTypes);
    }
}
