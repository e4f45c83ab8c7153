/*
 * Tags a statement by putting a block comment in front of it. The comment lists key=value pairs in
 * the map's iteration order, joined by ", ".
 */
package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator;

import java.util.Map;
import java.util.stream.Collectors;

/** Puts the tags in a comment before the statement: a=1 and b=x give "/* a=1, b=x *&#47;". */
public class CommentStatementQueryTagSqlGenerator implements StatementQueryTagSqlGenerator {

    @Override
    public String tagStatement(String statement, Map<String, String> queryTags) {
        // With no tags no comment is added, so the statement comes back unchanged.
        if (queryTags.isEmpty()) {
            return statement;
        }
        String tags = queryTags.entrySet().stream()
                .map(tag -> tag.getKey() + "=" + tag.getValue())
                // a tag must not end the comment early
                .map(tag -> tag.replace("*/", "* /"))
                .collect(Collectors.joining(", "));
        return "/* " + tags + " */\n" + statement;
    }
}
