/*
 * Links a shared SqlParameter to one statement. addPosition appends in call order and keeps
 * duplicates, and Lombok's getter exposes the live positions list.
 */
package com.quabevel.lexer.api.sql;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/** A script parameter as used in one statement, with the start of each occurrence there. */
@Getter
public class SqlStatementParameter {
  private final SqlParameter parameter;
  private final List<Integer> positions = new ArrayList<>();

  public SqlStatementParameter(SqlParameter parameter) {
    this.parameter = parameter;
  }

  public void addPosition(int position) {
    positions.add(position);
  }
}
