/*
 * Contract for telling whether a named data type is a string type, with string-like types
 * defaulting to the same check.
 */
package com.quabevel.pro.platform.commonapi.datatype;

import javax.annotation.Nonnull;

public interface DataTypeChecker {

	boolean isStringDataType(@Nonnull final String dataType);

	/**
	 * Unless overridden, string-like means exactly string.
	 */
	default boolean isStringLikeDataType(@Nonnull final String dataType) {
		return isStringDataType(dataType);
	}
}
