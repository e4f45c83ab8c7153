/*
 * Tells whether a word is reserved, which decides whether an identifier may be written unquoted.
 */
package com.quabevel.pro.platform.commonapi.sql.parsing;

public interface SqlKeywordProvider {

    /**
     * Whether the word can't be used as an unquoted identifier; case is ignored.
     */
    boolean isReservedWord(String word);
}
