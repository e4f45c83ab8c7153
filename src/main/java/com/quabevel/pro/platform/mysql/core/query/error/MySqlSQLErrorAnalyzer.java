/*
 * Finds where in a query text MySQL reported a syntax error. The message's line number is adjusted
 * by the query shift and turned into a character offset, and the quoted snippet is then searched
 * for from that offset.
 */
package com.quabevel.pro.platform.mysql.core.query.error;

import com.quabevel.pro.platform.commonapi.query.error.AbstractPatternBasedSQLErrorAnalyzer;
import com.quabevel.pro.platform.commonapi.query.error.SQLErrorAnalyzer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MySqlSQLErrorAnalyzer extends AbstractPatternBasedSQLErrorAnalyzer {
  /**
   * The greedy, DOTALL (.*) runs up to the last "' at line N" in the message, so a snippet that
   * spans lines or contains quotes is kept whole.
   */
  private static final Pattern ERROR_POSITION =
      Pattern.compile("near '(.*)' at line (\\d++)", Pattern.DOTALL);

  private static final int SNIPPET_GROUP_NUMBER = 1;
  private static final int LINE_GROUP_NUMBER = 2;

  public MySqlSQLErrorAnalyzer() {
    super(0);
  }

  @Override
  protected Pattern getErrorPositionPattern() {
    return ERROR_POSITION;
  }

  @Override
  protected int getPositionGroupNumber() {
    return LINE_GROUP_NUMBER;
  }

  @Override
  protected int computePosition(Matcher m, String query, SQLErrorAnalyzer.QueryShift shift) {
    var line = getLineStartOffset(query, Integer.parseInt(m.group(LINE_GROUP_NUMBER)) - shift.lineShift());
    var position = query.indexOf(m.group(SNIPPET_GROUP_NUMBER), line);

    return position >= 0 ? position : line;
  }

  /**
   * Line numbers are 1-based: a value of 1 or lower returns 0. Past the last line, the start of
   * the final line is returned.
   */
  private static int getLineStartOffset(String text, int line) {
    int currentLineStartOffset = 0;

    for (var linesToSkip = 1; linesToSkip < line; linesToSkip++) {
      var nextLineStartOffset = text.indexOf('\n', currentLineStartOffset);
      if (nextLineStartOffset < 0) {
        return currentLineStartOffset;
      }

      currentLineStartOffset = nextLineStartOffset + 1;
    }

    return currentLineStartOffset;
  }
}
