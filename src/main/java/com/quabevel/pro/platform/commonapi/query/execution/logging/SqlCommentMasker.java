/*
 * Blanks the non-executable comments in a copy of a SQL string, using the lexer's comment tokens.
 * Length and line breaks stay the same, so offsets found on the copy hold on the original.
 */
package com.quabevel.pro.platform.commonapi.query.execution.logging;

import com.quabevel.lexer.api.CodeLexer;
import com.quabevel.lexer.api.Token;
import com.quabevel.lexer.api.TokenizerOptions;
import com.quabevel.lexer.api.enums.ParameterParsing;
import com.quabevel.lexer.api.exceptions.CodeLexerException;
import com.quabevel.lexer.core.model.CommentBlockToken;

public final class SqlCommentMasker {

    private SqlCommentMasker() {
    }

    /**
     * The query with comments replaced by spaces (line breaks kept), so offsets stay the same. Comments the
     * database runs (executable comments) are code and stay. Text the lexer can't read is returned unchanged.
     */
    public static String blankComments(CodeLexer codeLexer, String query) {
        char[] chars = query.toCharArray();
        try {
            // Comments nested anywhere in a token's tree are found; comment end positions are
            // exclusive, as the loop below shows.
            codeLexer.scan(query, new TokenizerOptions(false, ParameterParsing.SKIP_REGULAR)).stream()
                    .flatMap(token -> token.getChildrenRecursively(CommentBlockToken.class).stream())
                    .filter(comment -> !comment.isExecutable())
                    .forEach(comment -> blank(chars, comment));
        } catch (CodeLexerException e) {
            return query;
        }
        return new String(chars);
    }

    private static void blank(char[] chars, Token comment) {
        for (int i = comment.getStartPos(); i < comment.getEndPos(); i++) {
            // Keeping line breaks means a line number found on the copy matches the original.
            if (chars[i] != '\n' && chars[i] != '\r') {
                chars[i] = ' ';
            }
        }
    }
}
