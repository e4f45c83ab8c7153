/*
 * Holds one node's five estimates as BigDecimal values and renders them as text for display. The
 * percentage and flag fields start empty and are set later through Lombok setters, once the plan
 * totals are known.
 */
package platform.trino.queryplan;

import com.quabevel.pro.platform.commonapi.queryplan.QueryPlanEstimatesContainer;
import com.quabevel.pro.platform.commonapi.util.FormatUtil;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * The estimates of one Trino node; unknown (NaN) estimates are zero. Percentages are filled in once
 * the plan totals are known.
 */
@Getter
@Setter
public class TrinoNodeEstimatesContainer implements QueryPlanEstimatesContainer {
    private final BigDecimal rows;
    private final BigDecimal cost;
    private final BigDecimal outputSize;
    private final BigDecimal memory;
    private final BigDecimal network;
    /**
     * Stays null until it is set. getRowsPercentageWithPercentageSign calls toPlainString on it,
     * so the setter must run first; the cost percentage getters depend on costPercentage in the
     * same way.
     */
    private BigDecimal rowsPercentage;
    private BigDecimal costPercentage;
    private boolean costliest;
    private boolean largest;

    public TrinoNodeEstimatesContainer(BigDecimal rows, BigDecimal cost, BigDecimal outputSize, BigDecimal memory,
            BigDecimal network) {
        this.rows = rows;
        this.cost = cost;
        this.outputSize = outputSize;
        this.memory = memory;
        this.network = network;
    }

    public String getRowsAsString() {
        return FormatUtil.formatWithThousandSeparators(rows);
    }

    public String getRowsPercentageWithPercentageSign() {
        // toPlainString avoids exponent form: new BigDecimal("1E+2") prints here as "100%", where
        // toString would give "1E+2".
        return rowsPercentage.toPlainString() + "%";
    }

    public String getCostPercentageAsString() {
        return costPercentage.toPlainString();
    }

    public String getCostPercentageWithPercentageSign() {
        return getCostPercentageAsString() + "%";
    }

    public String getOutputSizeAsString() {
        return formatBytes(outputSize);
    }

    public String getMemoryAsString() {
        return formatBytes(memory);
    }

    public String getNetworkAsString() {
        return formatBytes(network);
    }

    /**
     * Bytes are shown as a grouped raw count with " B" appended; this method never scales them to
     * larger units.
     */
    private static String formatBytes(BigDecimal bytes) {
        return FormatUtil.formatWithThousandSeparators(bytes) + " B";
    }
}
