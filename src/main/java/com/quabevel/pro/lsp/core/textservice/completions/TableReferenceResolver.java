/*
 * Turns the word under the cursor into a TableReference holding one TableColumnProvider, which
 * later fetches that table's columns through DbObjectsService. resolveTableReference splits the
 * word into names, swaps a lone name for the table it aliases when the document text shows one,
 * and normalizes each name with the document's identifier normalizer; provideColumnObjects then
 * maps the qualifiers onto database and schema by the platform's level list.
 */
package com.quabevel.pro.lsp.core.textservice.completions;

import com.quabevel.pro.lsp.core.DbObject;
import com.quabevel.pro.lsp.core.DbObjectFilter;
import com.quabevel.pro.lsp.core.DbObjectsService;
import com.quabevel.pro.lsp.core.documentservice.Document;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.parsing.Lexer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Reads the identifier under the cursor as a table reference of the lexer-based services: a name as written
 * (its qualifiers standing for the platform's database and schema levels, the last ones first) or an alias
 * that the text gives to a table after FROM, JOIN or a comma.
 */
public class TableReferenceResolver {
    /**
     * One name: a double-quoted or backquoted identifier, kept with its quotes, or a run of word
     * characters and $.
     */
    private static final String NAME = "(?:\"[^\"]*\"|`[^`]*`|[\\w$]+)";
    /**
     * Names joined by dots, with blanks allowed around each dot, as in sales . orders.
     */
    private static final String QUALIFIED_NAME = NAME + "(?:\\s*\\.\\s*" + NAME + ")*";

    public Optional<TableReference> resolveTableReference(final Lexer.Word word, final Document document) {
        // Parts keep their quotes, so a."b c" gives a and "b c"; text holding no name, such as
        // dots alone, gives an empty list.
        List<String> parts = split(word.text());
        if (parts.isEmpty()) {
            return Optional.empty();
        }
        if (parts.size() == 1) {
            // A lone name may be an alias: the first place in the whole document where FROM, JOIN
            // or a comma is followed by a qualified name, an optional AS and this name, matched
            // case-insensitively and not followed by another word character. For select * from
            // sales.orders o, the word o becomes sales and orders; with no match the lone name is
            // taken as the table.
            final Matcher alias = Pattern.compile("(?i)(?:\\bfrom|\\bjoin|,)\\s+(" + QUALIFIED_NAME
                    + ")\\s+(?:as\\s+)?" + Pattern.quote(parts.get(0)) + "(?![\\w$])").matcher(document.getContent());
            if (alias.find()) {
                parts = split(alias.group(1));
            }
        }
        // Each part goes through the document's normalizer when it has one and stays as written
        // otherwise.
        final List<String> names = parts.stream()
                .map(part -> document.getSqlIdentifierNormalizer().map(n -> n.apply(part)).orElse(part))
                .toList();
        // The last name is the table and all before it are qualifiers, so the reference always has
        // exactly one provider.
        return Optional.of(new TableReference(List.of(
                new TableColumnProvider(names.subList(0, names.size() - 1), names.get(names.size() - 1)))));
    }

    private static List<String> split(final String text) {
        final List<String> parts = new ArrayList<>();
        final Matcher matcher = Pattern.compile(NAME).matcher(text);
        while (matcher.find()) {
            parts.add(matcher.group());
        }
        return parts;
    }

    public record TableReference(List<ColumnProvider> providers) {
        /**
         * Empty only for a reference built with no providers.
         */
        public Optional<List<ColumnProvider>> getColumnProviders() {
            return providers.isEmpty() ? Optional.empty() : Optional.of(providers);
        }
    }

    public interface ColumnProvider {
        Stream<DbObject> provideColumnObjects(PlatformRegistry platformRegistry, Document document,
                                              DbObjectsService dbObjectsService,
                                              DbObjectFilter.DbObjectFilterBuilder filterBuilder);
    }

    /**
     * The columns of one table. Its qualifiers replace the connection's defaults from the innermost level out,
     * so on a platform with databases and schemas {@code s.t} is table t in schema s of the current database.
     */
    public record TableColumnProvider(List<String> qualifiers, String table) implements ColumnProvider {
        @Override
        public Stream<DbObject> provideColumnObjects(final PlatformRegistry platformRegistry, final Document document,
                                                     final DbObjectsService dbObjectsService,
                                                     final DbObjectFilter.DbObjectFilterBuilder filterBuilder) {
            // Connection, database and schema defaults come from the filter the caller prepared;
            // only these three carry over into the column query.
            final DbObjectFilter defaults = filterBuilder.build();
            // The levels are the platform's root category and, when present, the category it puts
            // next to root; a document without a known platform uses databases then schemas.
            final List<EntityCategory> levels = document.getPlatform().flatMap(platformRegistry::getById)
                    .map(TableColumnProvider::levels)
                    .orElse(List.of(EntityCategory.DATABASES, EntityCategory.SCHEMAS));
            String dbName = defaults.getDbName();
            String schemaName = defaults.getSchemaName();
            // Qualifiers and levels pair up from the right and extra outer qualifiers are ignored.
            // With databases, schemas and a.b.t, i=0 pairs b with schemas and i=1 pairs a with
            // databases; with the single level schemas, a.b.t gives schema b and a is dropped.
            for (int i = 0; i < qualifiers.size() && i < levels.size(); i++) {
                final String qualifier = qualifiers.get(qualifiers.size() - 1 - i);
                // Any level other than schemas is taken as the database.
                if (EntityCategory.SCHEMAS.equals(levels.get(levels.size() - 1 - i))) {
                    schemaName = qualifier;
                } else {
                    dbName = qualifier;
                }
            }
            // Columns are asked for with the table name as their parent.
            return dbObjectsService.getDbObjectsByParentName(document, DbObjectFilter.builder()
                    .connectionId(defaults.getConnectionId())
                    .dbName(dbName)
                    .schemaName(schemaName)
                    .objectType(EntityCategory.TABLE_COLUMNS)
                    .build(), table);
        }

        private static List<EntityCategory> levels(final PlatformInfo platform) {
            // Holds one or two entries, root first.
            final List<EntityCategory> levels = new ArrayList<>();
            levels.add(platform.getRootEntityCategory().getEntityCategory());
            platform.getNextToRootOverride().ifPresent(next -> levels.add(next.getEntityCategory()));
            return levels;
        }
    }
}
