/*
 * Checks how TrinoQueryPlanParser reads Trino's EXPLAIN JSON. Each top-level key is a fragment,
 * and its root node becomes a child of the plan root, with the fragment number in its name.
 * Per-node estimates become cost and row percentages of the plan totals, and the costliest and
 * largest nodes are flagged. The tests also pin three edge cases: a node without an id becomes an
 * error node, truncated JSON makes parsePlan throw QuabevelExplainPlanParserException, and a plan
 * with no cost at all gives every node the same share.
 */
package platform.trino.queryplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.pro.platform.commonapi.queryplan.QuabevelExplainPlanParserException;
import com.quabevel.pro.platform.commonapi.queryplan.QueryPlan;
import com.quabevel.pro.platform.commonapi.queryplan.QueryPlanErrorNode;
import com.quabevel.pro.platform.commonapi.queryplan.QueryPlanNodeEstimate;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class TrinoQueryPlanParserTest {
    // Two fragments as EXPLAIN (FORMAT JSON) prints them; Trino writes unknown estimates as "NaN".
    private static final String PLAN = """
            {
              "0": {
                "id": "9", "name": "Output",
                "descriptor": {"columnNames": "[name]"},
                "outputs": [{"symbol": "name", "type": "varchar"}],
                "details": [], "estimates": [{"outputRowCount": 25.0, "outputSizeInBytes": 400.0,
                  "cpuCost": 100.0, "memoryCost": 0.0, "networkCost": 0.0}],
                "children": [{
                  "id": "4", "name": "RemoteSource",
                  "descriptor": {"sourceFragmentIds": "[1]"},
                  "outputs": [], "details": [],
                  "estimates": [{"outputRowCount": "NaN", "outputSizeInBytes": "NaN",
                    "cpuCost": "NaN", "memoryCost": "NaN", "networkCost": "NaN"}],
                  "children": []
                }]
              },
              "1": {
                "id": "0", "name": "TableScan",
                "descriptor": {"table": "tpch:tiny:nation"},
                "outputs": [], "details": ["name := tpch:name"],
                "estimates": [{"outputRowCount": 25.0, "outputSizeInBytes": 400.0,
                  "cpuCost": 300.0, "memoryCost": 0.0, "networkCost": 50.0}],
                "children": [{"name": "Broken", "children": []}]
              }
            }
            """;

    @Test
    void explainJsonBecomesFragmentNodesWithPercentages() {
        QueryPlan plan = new TrinoQueryPlanParser(PLAN).parsePlan();

        var fragments = plan.rootNode().getChildren();
        assertEquals(2, fragments.size());
        var output = (TrinoQueryPlanSuccessNode) fragments.get(0);
        var scan = (TrinoQueryPlanSuccessNode) fragments.get(1);
        assertEquals("Output (Fragment 0)", output.getName());
        assertEquals("TableScan (Fragment 1)", scan.getName());
        assertEquals("RemoteSource", ((TrinoQueryPlanSuccessNode) output.getChildren().get(0)).getName());
        // The operator joins the node name with its descriptor entries, printed in brackets as
        // "key = value".
        assertEquals("TableScan[table = tpch:tiny:nation]", scan.getOperator());

        // 100 of 400 cost units, 25 of 50 rows; the NaN node counts as zero
        assertEquals(new BigDecimal("25.00"), output.getEstimatesContainer().getCostPercentage());
        assertEquals(new BigDecimal("50.00"), output.getEstimatesContainer().getRowsPercentage());
        // TableScan's cpuCost of 300 beats Output's 100, so only the scan is costliest.
        assertTrue(scan.getEstimatesContainer().isCostliest());
        // Both nodes have an outputRowCount of 25, and the tie marks both as largest.
        assertTrue(output.getEstimatesContainer().isLargest() && scan.getEstimatesContainer().isLargest());
        // The count is 3 (Output, RemoteSource, TableScan); the id-less "Broken" node is not
        // included.
        assertEquals(3, plan.summary().nodeCount());
        // compareTo ignores scale, so 400 and 400.00 are equal here where equals would not be. The
        // total is the two cpuCost values, 100 + 300, so the scan's networkCost of 50 is not added
        // to it.
        assertEquals(0, new BigDecimal(400).compareTo(plan.summary().totalCost()));
        assertTrue(scan.getEstimates().stream().map(QueryPlanNodeEstimate::type)
                .anyMatch(type -> type == TrinoNodeEstimateType.NETWORK));
        assertTrue(output.getEstimates().stream().map(QueryPlanNodeEstimate::type)
                .noneMatch(type -> type == TrinoNodeEstimateType.NETWORK));
    }

    @Test
    void aNodeWithoutIdBecomesAnErrorNodeAndBadJsonFails() {
        QueryPlan plan = new TrinoQueryPlanParser(PLAN).parsePlan();
        // Index 1 is the TableScan fragment root; its first child is the "Broken" node.
        var scan = plan.rootNode().getChildren().get(1);
        assertInstanceOf(QueryPlanErrorNode.class, scan.getChildren().get(0));

        assertThrows(QuabevelExplainPlanParserException.class,
                () -> new TrinoQueryPlanParser("{\"0\": [").parsePlan());
    }

    @Test
    void withoutAnyCostEveryNodeGetsAnEqualShare() {
        // Values has an empty estimates list and Project has no estimates key, so the total cost
        // is zero.
        QueryPlan plan = new TrinoQueryPlanParser("""
                {"0": {"id": "1", "name": "Values", "estimates": [], "children": [
                  {"id": "2", "name": "Project", "children": []}]}}
                """).parsePlan();
        var values = (TrinoQueryPlanSuccessNode) plan.rootNode().getChildren().get(0);
        // With no cost anywhere, each of the two nodes gets 100 / 2 = 50.00 percent.
        assertEquals(new BigDecimal("50.00"), values.getEstimatesContainer().getCostPercentage());
        // A zero total leaves no node to single out, so none is flagged costliest.
        assertTrue(plan.rootNode().getSubtreeSuccessNodes().stream()
                .noneMatch(node -> ((TrinoQueryPlanSuccessNode) node).getEstimatesContainer().isCostliest()));
    }
}
