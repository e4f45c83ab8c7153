/*
 * Jackson maps each node of the JSON plan onto this record, with children nested recursively.
 * Unknown properties are skipped at every level, so extra fields in Trino's output don't break
 * parsing.
 */
package platform.trino.queryplan.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * One node of Trino's {@code EXPLAIN (FORMAT JSON)} output. Estimates may be "NaN" when Trino has no
 * statistics.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TrinoNodeRepresentation(
        @Nullable String id,
        @Nullable String name,
        @Nullable Map<String, String> descriptor,
        @Nullable List<Output> outputs,
        @Nullable List<String> details,
        @Nullable List<Estimate> estimates,
        @Nullable List<TrinoNodeRepresentation> children) {

    @Override
    public List<TrinoNodeRepresentation> children() {
        // Returns an empty list when the JSON had no children, so code that walks the tree never
        // sees null here.
        return children == null ? List.of() : children;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Output(String symbol, String type) {
    }

    /**
     * Boxed Double lets a missing field arrive as null, which TrinoDetailsExtractor treats as
     * zero.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Estimate(
            Double outputRowCount,
            Double outputSizeInBytes,
            Double cpuCost,
            Double memoryCost,
            Double networkCost) {
    }
}
