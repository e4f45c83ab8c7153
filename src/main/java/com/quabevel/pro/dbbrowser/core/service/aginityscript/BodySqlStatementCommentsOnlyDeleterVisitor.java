/*
 * Uses the platform lexer to decide for each statement node whether anything beyond comments and
 * semicolons remains, and always keeps nodes whose text has an executable comment.
 */
package com.quabevel.pro.dbbrowser.core.service.aginityscript;

import com.quabevel.lexer.api.CodeLexer;
import com.quabevel.lexer.core.model.CommentBlockToken;
import com.quabevel.script.api.NodeInPlaceModificationVisitor;
import com.quabevel.script.core.lang.ast.body.BodySqlStatement;

/** Deletes all {@literal BodySqlStatement} that contain only comments. */
public record BodySqlStatementCommentsOnlyDeleterVisitor(CodeLexer codeLexer) implements NodeInPlaceModificationVisitor {
    @Override
    public BodySqlStatement visitBodySqlStatement(final BodySqlStatement node) {
        final var stmtScript = node.rawText();
        if (codeLexer.getPlatformTokenizerOptions().hasExecutableComment(stmtScript)) {
            return node;
        }
        final var onlyComments = codeLexer.scan(stmtScript).stream().allMatch(stmt -> {
            final var bodyWithoutComments =
                    stmt.removeTokensFromBody(CommentBlockToken.class::isInstance).strip();
            return bodyWithoutComments.replace(";", "").isBlank();
        });
        if (onlyComments) {
            return null; // delete it
        }
        return node;
    }
}
