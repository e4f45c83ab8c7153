package com.quabevel.script.core.lang.runtime.meta.block;

import com.quabevel.script.core.lang.ast.declaration.CodeBlock;
import com.quabevel.script.core.lang.ast.declaration.CodeBlockMeta;
import com.quabevel.script.core.lang.ast.expression.Expr;
import com.quabevel.script.core.lang.ast.expression.KeyValueExpr;
import com.quabevel.script.core.lang.ast.expression.KeywordExpr;
import com.quabevel.script.core.lang.ast.expression.MapLiteral;
import com.quabevel.script.core.lang.ast.expression.StringLiteralExpr;
import com.quabevel.script.core.lang.runtime.meta.block.publication.PublicationType;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Read-only inspection of {@code @meta} content on {@link CodeBlock} AST nodes
 *
 * <p>Provides typed access to {@code :publication} metadata without modifying the AST. Each field is modeled as one
 * of three states: literal value, computed (non-literal expression), or absent</p>
 *
 * <p>All inspection results are derived on demand from the AST — no caching</p>
 */
public final class BlockMetadataInspector {

    /**
     * Only static helpers are offered, so the class cannot be instantiated.
     */
    private BlockMetadataInspector() {
    }

    /** State of a metadata field in a {@code :publication} map */
    public sealed interface MetaEntry permits MetaEntry.Literal, MetaEntry.Computed, MetaEntry.Absent {
        /** String literal value */
        record Literal(String value) implements MetaEntry {}

        /** Key present but value is an expression that cannot be statically resolved */
        record Computed() implements MetaEntry {}

        /** Key absent from the publication map */
        record Absent() implements MetaEntry {}

        /**
         * These records have no components, so any Absent or Computed instance equals these shared
         * ones. Pattern matches and equals give the same answer on new instances.
         */
        MetaEntry ABSENT = new Absent();
        MetaEntry COMPUTED = new Computed();
    }

    /** All three fields of a {@code :publication} map */
    public record PublicationMeta(
            MetaEntry type,
            MetaEntry name,
            MetaEntry schema
    ) {
    }

    /**
     * Extracts the full publication metadata from the given block
     *
     * @return empty if the block is conventional, has no {@code :publication} key,
     * or the key is not a map; all-absent record when the map exists but is empty
     * (e.g. {@code {:publication {}}})
     */
    public static Optional<PublicationMeta> inspectPublicationMeta(CodeBlock codeBlock) {
        // A map holding only other keys, or only :path, still yields an all-absent record, because
        // :path is not part of PublicationMeta.
        return publicationMap(codeBlock)
                .map(pubMap -> new PublicationMeta(
                        entry(pubMap, ":type"),
                        entry(pubMap, ":name"),
                        entry(pubMap, ":schema")
                ));
    }

    /**
     * Extracts the publication output type from the given block
     *
     * @return empty if the block is conventional, has no {@code :publication} key,
     * the {@code :type} field is absent, computed, the type string is not recognized,
     * or {@code @meta} is absent
     */
    public static Optional<PublicationType> inspectPublicationType(CodeBlock codeBlock) {
        return publicationMap(codeBlock).flatMap(BlockMetadataInspector::resolvePublicationOutput);
    }

    /**
     * Extracts the literal publication target (DB object name or file path)
     *
     * @return empty if the block is conventional, has no {@code :publication} key,
     * the type is unknown or computed, or the defining fields ({@code :name} for DB,
     * {@code :path} for file) are absent or computed
     */
    public static Optional<String> inspectPublicationTarget(CodeBlock codeBlock) {
        return publicationMap(codeBlock)
                .flatMap(pubMap -> resolvePublicationOutput(pubMap)
                        .flatMap(type -> switch (type) {
                            // The switch has no default, so a new PublicationType constant will
                            // not compile until it gets a target rule here.
                            case TABLE, VIEW -> dbObjectName(pubMap);
                            case CSV, PARQUET -> literal(pubMap, ":path");
                        }));
    }

    /**
     * Fully-qualified DB object name for the given publication map.
     *
     * <p>Returns the {@code :name} value; if {@code :schema} is also a literal,
     * the result is {@code "schema.name"}. Returns empty if {@code :name} is absent or computed,
     * or if {@code :schema} is computed
     */
    private static Optional<String> dbObjectName(MapLiteral pubMap) {
        var name = literal(pubMap, ":name");
        // For example, schema "sales" and name "orders" give "sales.orders". No schema gives
        // "orders". A literal schema with no name gives empty.
        return switch (entry(pubMap, ":schema")) {
            case MetaEntry.Absent ignored -> name;
            case MetaEntry.Literal(String schema) -> name.map(n -> schema + "." + n);
            case MetaEntry.Computed ignored -> Optional.empty();
        };
    }

    /** The value only when the key is present and the value is a literal; empty otherwise */
    private static Optional<String> literal(MapLiteral map, String key) {
        return entry(map, key) instanceof MetaEntry.Literal(String value)
                ? Optional.of(value)
                : Optional.empty();
    }

    private static MetaEntry entry(MapLiteral map, String key) {
        return findByKey(map, key)
                .map(kv -> {
                    Expr valuExpr = kv.getValue();
                    // Only a string literal counts as a literal. Numbers, keywords, nested maps
                    // and every other expression are reported as Computed.
                    return valuExpr instanceof StringLiteralExpr lit
                            ? new MetaEntry.Literal(lit.getValue())
                            : MetaEntry.COMPUTED;
                })
                .orElse(MetaEntry.ABSENT);
    }

    /**
     * Shared prefix: resolves a literal {@code :publication} map from the block's {@code @meta}
     *
     * @return empty if the block is conventional, has no {@code :publication} key,
     * or the key is not a map
     */
    private static Optional<MapLiteral> publicationMap(CodeBlock codeBlock) {
        CodeBlockMeta metaMap = codeBlock.getMeta();
        // A null or empty @meta is treated the same as a missing :publication key.
        if (metaMap == null || metaMap.isEmpty()) {
            return Optional.empty();
        }
        // A :publication value that is not a map literal gives empty rather than an error.
        return findByKey(metaMap.getMeta(), ":publication")
                .filter(kv -> kv.getValue() instanceof MapLiteral)
                .map(kv -> (MapLiteral) kv.getValue());
    }

    private static Optional<PublicationType> resolvePublicationOutput(MapLiteral pubMap) {
        // A computed :type is never evaluated here. It gives empty, just like an unrecognized type
        // name.
        return entry(pubMap, ":type") instanceof MetaEntry.Literal(String typeName)
                ? PublicationType.fromName(typeName)
                : Optional.empty();
    }

    @Nonnull
    private static Optional<KeyValueExpr> findByKey(MapLiteral map, String value) {
        // Only keyword keys match, so a string key such as "type" is ignored. With duplicate keys
        // the first pair wins.
        return map.getPairs().stream()
                .filter(kv -> kv.getKey() instanceof KeywordExpr key && Objects.equals(value, key.getValue()))
                .findFirst();
    }
}
