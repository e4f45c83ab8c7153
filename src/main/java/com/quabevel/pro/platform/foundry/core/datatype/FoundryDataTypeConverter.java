/*
 * Holds one shared converter set up with the Foundry primitive types; the private constructor
 * leaves DATA_TYPE_CONVERTER as the only instance.
 */
package com.quabevel.pro.platform.foundry.core.datatype;

import com.quabevel.pro.platform.commonapi.datatype.AbstractDataTypeConverter;

@SuppressWarnings("unused")
public final class FoundryDataTypeConverter extends AbstractDataTypeConverter {

    public static final FoundryDataTypeConverter DATA_TYPE_CONVERTER = new FoundryDataTypeConverter();

    private FoundryDataTypeConverter() {
        super(FoundryDataTypes.getPrimitiveDataTypes());
    }

}
