/*
 * Describes one part of a MySQL index: either a named column or an expression, plus its position,
 * sort order and optional prefix length. The class is an immutable holder with no checks, and both
 * the builder and the @ConstructorProperties constructor pass values through unchanged.
 * isExpression is the only derived value, and it depends on whether expression text is present,
 * not on whether columnName is null.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.api.model.index.IndexColumn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.OrderType;

import java.beans.ConstructorProperties;

import javax.annotation.Nullable;

public class MySqlIndexColumn implements IndexColumn {
  @Nullable private final DbObjectName columnName;
  /**
   * A plain int, so it can't be absent; a builder that never calls withInIndexPosition yields 0.
   */
  private final int inIndexPosition;
  @Nullable private final String expression;
  @Nullable private final OrderType orderType;
  /**
   * Boxed so that null can mean no prefix length was given, as distinct from any number.
   */
  @Nullable private final Integer prefixLength;

  @Override
  public boolean isExpression() {
    // Decided by CommonStringUtils.isBlank on expression alone: a part with a columnName and a
    // non-blank expression still reports true.
    return !CommonStringUtils.isBlank(expression);
  }

  public static MySqlIndexColumnBuilder builder() {
    return new MySqlIndexColumnBuilder();
  }

  @Override
  @Nullable
  public DbObjectName getColumnName() {
    return columnName;
  }

  public int getInIndexPosition() {
    return inIndexPosition;
  }

  @Override
  @Nullable
  public String getExpression() {
    return expression;
  }

  @Override
  @Nullable
  public OrderType getOrderType() {
    return orderType;
  }

  @Nullable
  public Integer getPrefixLength() {
    return this.prefixLength;
  }

  /**
   * The listed names must stay in the same order as the constructor parameters, because java.beans
   * tooling matches them by position.
   */
  @ConstructorProperties({
    "columnName",
    "inIndexPosition",
    "expression",
    "orderType",
    "prefixLength"
  })
  public MySqlIndexColumn(
          @Nullable final DbObjectName columnName,
          final int inIndexPosition,
          @Nullable final String expression,
          @Nullable final OrderType orderType,
          @Nullable final Integer prefixLength) {
    this.columnName = columnName;
    this.inIndexPosition = inIndexPosition;
    this.expression = expression;
    this.orderType = orderType;
    this.prefixLength = prefixLength;
  }

  public static class MySqlIndexColumnBuilder {
    private DbObjectName columnName;
    private int inIndexPosition;
    private String expression;
    private OrderType orderType;
    private Integer prefixLength;

    MySqlIndexColumnBuilder() {}

    public MySqlIndexColumnBuilder withColumnName(@Nullable final DbObjectName columnName) {
      this.columnName = columnName;
      return this;
    }

    public MySqlIndexColumnBuilder withInIndexPosition(final int inIndexPosition) {
      this.inIndexPosition = inIndexPosition;
      return this;
    }

    public MySqlIndexColumnBuilder withExpression(@Nullable final String expression) {
      this.expression = expression;
      return this;
    }

    public MySqlIndexColumnBuilder withOrderType(@Nullable final OrderType orderType) {
      this.orderType = orderType;
      return this;
    }

    public MySqlIndexColumnBuilder withPrefixLength(@Nullable final Integer prefixLength) {
      this.prefixLength = prefixLength;
      return this;
    }

    /**
     * Nothing checks that columnName or expression is set; both may be null in the result, and
     * inIndexPosition falls back to 0.
     */
    public MySqlIndexColumn build() {
      return new MySqlIndexColumn(
              this.columnName,
              this.inIndexPosition,
              this.expression,
              this.orderType,
              this.prefixLength);
    }

    public String toString() {
      return "MySqlIndexColumn.MySqlIndexColumnBuilder(columnName="
              + this.columnName
              + ", inIndexPosition="
              + this.inIndexPosition
              + ", expression="
              + this.expression
              + ", orderType="
              + this.orderType
              + ", prefixLength="
              + this.prefixLength
              + ")";
    }
  }
}
