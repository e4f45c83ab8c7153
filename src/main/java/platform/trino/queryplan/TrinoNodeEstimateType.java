/*
 * Lists the five estimate kinds of a Trino plan node, each with a display title; Lombok generates
 * the constructor and getTitle().
 */
package platform.trino.queryplan;

import com.quabevel.pro.platform.commonapi.queryplan.QueryPlanNodeEstimateType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum TrinoNodeEstimateType implements QueryPlanNodeEstimateType {
    ROWS("Rows"),
    COST("CPU cost"),
    OUTPUT_SIZE("Output size"),
    MEMORY("Memory"),
    NETWORK("Network");

    private final String title;
}
