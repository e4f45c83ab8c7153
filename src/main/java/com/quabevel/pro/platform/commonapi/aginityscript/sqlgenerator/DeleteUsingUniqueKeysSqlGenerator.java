/*
 * A single method returns the finished DELETE text from the generator's stored inputs.
 */
package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator;

/** DELETE of the target rows whose unique key occurs in the source. */
public interface DeleteUsingUniqueKeysSqlGenerator {
    String generateDelete();
}
