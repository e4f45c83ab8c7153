package com.quabevel.core.assistantai.agentv2.api;

import java.util.Arrays;
import java.util.List;

/**
 * How a tool's result is charted.
 *
 * <p>Most types need one label column and one numeric column. Three need a specific shape and draw nothing useful
 * without it: {@link #BUBBLE} needs three numeric columns (x, y, size), {@link #CANDLESTICK} needs four (open, close,
 * low, high), {@link #BOXPLOT} needs several rows per label to have a distribution to summarize.
 */
public enum ChartType {
  /**
   * The value strings are the vocabulary that fromValue and valueList expose. DESCRIPTION spells
   * them out by hand, so adding or renaming a constant needs a matching change there.
   */
  BAR("bar"),
  HORIZONTAL_BAR("horizontalBar"),
  STACKED_BAR("stackedBar"),
  HORIZONTAL_STACKED_BAR("horizontalStackedBar"),
  WATERFALL("waterfall"),
  LINE("line"),
  STACKED_LINE("stackedLine"),
  AREA("area"),
  SMOOTH_LINE("smoothLine"),
  STEP_LINE("stepLine"),
  PIE("pie"),
  DONUT("donut"),
  PIE_ROSE("pieRose"),
  SCATTER("scatter"),
  BUBBLE("bubble"),
  BOXPLOT("boxplot"),
  CANDLESTICK("candlestick"),
  TREEMAP("treemap");

  /** Description of the chart type vocabulary above and which charts need which columns. */
  public static final String DESCRIPTION = "How the result is charted. "
      + "Bar: bar, horizontalBar, stackedBar, horizontalStackedBar, waterfall. "
      + "Line: line, stackedLine, area, smoothLine, stepLine. "
      + "Proportional: pie, donut, pieRose. "
      + "Correlation: scatter, bubble. "
      + "Distribution: boxplot. "
      + "Financial: candlestick. "
      + "Hierarchical: treemap. "
      + "Most types need one label column and one numeric "
      + "column. Three need a specific shape and draw nothing useful without it — "
      + "select the columns in this order: "
      + "bubble needs three numeric columns (x, y, size); "
      + "candlestick needs four (open, close, low, high); "
      + "boxplot needs several rows per label to have a distribution to summarize.";

  private final String value;

  ChartType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  /**
   * Returned in declaration order.
   */
  public static List<String> valueList() {
    return Arrays.stream(values()).map(ChartType::value).toList();
  }

  /**
   * Matches the value exactly and case-sensitively, not the constant name. "horizontalBar"
   * resolves, while "HORIZONTAL_BAR" and null throw IllegalArgumentException.
   */
  public static ChartType fromValue(String value) {
    for (ChartType t : values()) {
      if (t.value.equals(value)) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown chart type: " + value);
  }
}
