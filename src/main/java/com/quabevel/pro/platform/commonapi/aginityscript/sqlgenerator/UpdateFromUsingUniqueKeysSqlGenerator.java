/*
 * A single method returns the finished UPDATE text from the generator's stored inputs.
 */
package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator;

/** UPDATE of the target rows from the source rows with the same unique key. */
public interface UpdateFromUsingUniqueKeysSqlGenerator {
    String generateUpdate();
}
