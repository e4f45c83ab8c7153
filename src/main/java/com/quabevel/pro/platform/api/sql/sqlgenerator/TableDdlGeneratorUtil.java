/*
 * Writes the body of a CREATE statement whose column and constraint definitions are callbacks that
 * append themselves to a shared StringBuilder.
 */
package com.quabevel.pro.platform.api.sql.sqlgenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public final class TableDdlGeneratorUtil {
    private TableDdlGeneratorUtil() {
    }

    /**
     * Appends "CREATE &lt;objectKeyword&gt; path (" with one column, then one constraint, definition a line,
     * and the closing parenthesis; the caller ends the statement.
     */
    public static void appendCreate(String sqlPath, String objectKeyword, List<Consumer<StringBuilder>> columnDefinitions,
            @Nullable List<Consumer<StringBuilder>> constraintDefinitions, StringBuilder sb) {
        // A copy, so adding the constraints never changes the caller's list; columns always come
        // before constraints.
        List<Consumer<StringBuilder>> definitions = new ArrayList<>(columnDefinitions);
        if (constraintDefinitions != null) {
            definitions.addAll(constraintDefinitions);
        }
        sb.append("CREATE ").append(objectKeyword).append(' ').append(sqlPath).append(" (");
        for (int i = 0; i < definitions.size(); i++) {
            // Each definition starts on its own line indented four spaces, and the comma closes
            // the previous one, so the definitions themselves never write separators.
            sb.append(i == 0 ? "" : ",").append("\n    ");
            definitions.get(i).accept(sb);
        }
        sb.append("\n)");
    }
}
