/*
 * Exposes the search service as a read-only MCP tool named search and reshapes its results for MCP
 * clients. The call handler converts the tool arguments to SearchArgs and builds discovery search
 * params. It rejects any page past the first 10000 results before searching, then returns the
 * result as JSON. Before that, each entry is rewritten: its content is cut to a snippet, and query
 * history hits lose their server lines and database key. Hits whose type has a registered provider
 * get a catalog_path from that provider's tool paths, with one call per document type.
 */
package com.quabevel.pro.search.infrastructure.mcp;

import com.quabevel.mcp.api.McpResults;
import com.quabevel.mcp.api.McpToolAccess;
import com.quabevel.mcp.api.McpUserException;
import com.quabevel.pro.search.api.SearchParams;
import com.quabevel.pro.search.api.SearchProvider;
import com.quabevel.pro.search.api.SearchService;
import com.quabevel.pro.search.api.representation.SearchResult;
import com.quabevel.pro.search.api.representation.SearchResultEntry;
import com.quabevel.pro.search.infrastructure.elasticsearch.Messages;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import lombok.val;

@RequiredArgsConstructor(onConstructor = @__({@Inject}))
public class SearchMcpTool {

    /**
     * The maximum length of a search result snippet forwarded to an MCP client; the full content is fetched with
     * get_catalog_asset.
     */
    public static final int MAX_SNIPPET_LENGTH = 500;

    /** The most and the deepest a search page may reach on the MCP surface. */
    public static final int MAX_PAGE_SIZE = 100;
    // MAX_PAGE 9999 with a page size of 1 reaches exactly the 10000th result, the deepest the
    // window allows.
    public static final int MAX_PAGE = 9999;

    /** Document types exposed on the MCP surface. */
    private static final String TYPE_CATALOG = "catalog";
    private static final String TYPE_QUERY_HISTORY = "query_history";
    private static final String TYPE_DB_OBJECT = "platform_db_object";

    /** Lines starting with "Server: " in a query history description. */
    private static final Pattern HISTORY_SERVER_LINE = Pattern.compile("^Server: .*$\\R?", Pattern.MULTILINE);

    /** Internal query history field that is dropped from the MCP surface. */
    private static final String HISTORY_DATABASE_KEY = "database_key";

    /** Added to catalog hits: the path that addresses the asset from the catalog tools. */
    public static final String CATALOG_PATH_PROPERTY = "catalog_path";

    private final McpJsonMapper jsonMapper;
    private final McpResults results;
    private final SearchService searchService;
    // Keyed by document type and matched against each hit's document type when tool paths are
    // collected.
    private final Map<String, SearchProvider> providers;

    public McpServerFeatures.SyncToolSpecification search() {
        // The format arguments fill the placeholders in order: the three type names, MAX_PAGE, the
        // 10000 window, then MAX_PAGE_SIZE, the default page size and MAX_PAGE_SIZE again.
        val schema = """
                {
                  "type": "object",
                  "properties": {
                    "query": { "type": "string", "description": "Free-text search query" },
                    "type": { "type": "string", "enum": ["%s", "%s", "%s"], "description": "Optional document type filter: catalog assets, previously run SQL (query_history) or indexed database objects (platform_db_object)" },
                    "page": { "type": "integer", "minimum": 0, "maximum": %d, "description": "0-based page number (default 0); (page + 1) * page_size may not exceed %d" },
                    "page_size": { "type": "integer", "minimum": 1, "maximum": %d, "description": "Results per page (default %d, at most %d)" }
                  },
                  "required": ["query"]
                }""".formatted(TYPE_CATALOG, TYPE_QUERY_HISTORY, TYPE_DB_OBJECT, MAX_PAGE, 10000, MAX_PAGE_SIZE, SearchParams.DEFAULT_PAGE_SIZE, MAX_PAGE_SIZE);
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("search")
                        .description("Search the catalog, previously run SQL (query history) and indexed database objects. "
                                + "Each hit carries a content snippet of at most " + MAX_SNIPPET_LENGTH + " characters; "
                                + "fetch the full content with get_catalog_asset. "
                                + "Catalog hits carry additional_properties." + CATALOG_PATH_PROPERTY + ", "
                                + "the path the catalog tools accept (e.g. @Personal/..., @Shared/..., @Project Hub/<package>/...).")
                        .inputSchema(jsonMapper, schema)
                        .annotations(McpToolAccess.READ_ONLY.annotations())
                        .build())
                .callHandler((exchange, request) -> {
                    val args = jsonMapper.convertValue(request.arguments(), SearchArgs.class);
                    val params = SearchParams.discoverySearch(args.query(), args.type(), args.page(), args.pageSize(), null);
                    // The check runs before the search, so an out-of-window request never reaches
                    // the search service and the client gets a user error instead.
                    requireWithinResultWindow(params);
                    return results.json(forMcp(searchService.search(params)));
                })
                .build();
    }

    // For example, page 99 with page size 100 gives 10000 and passes, while page 100 with page
    // size 100 gives 10100 and throws.
    private static void requireWithinResultWindow(SearchParams params) {
        // reject pages reaching past the first 10000 results
        if ((params.getPage() + 1) * params.getPageSize() > 10000) {
            throw new McpUserException(Messages.pageBeyondResultWindow(10000));
        }
    }

    private SearchResult forMcp(SearchResult result) {
        // Tool paths are resolved for all hits up front, so each provider is called once per type
        // rather than once per hit, and hits of a type without paths get an empty map.
        val pathsByType = toolPaths(result.getEntries());
        val entries = result.getEntries().stream()
                .map(entry -> forMcp(entry, pathsByType.getOrDefault(entry.getDocumentType(), Map.of())))
                .toList();
        // Only the entries change; total, page, page size and status are carried over as they are.
        return new SearchResult(entries, result.getEntriesTotal(), result.getPage(), result.getPageSize(), result.getStatus());
    }

    private Map<String, Map<String, String>> toolPaths(Collection<SearchResultEntry> entries) {
        // Hits whose document type has no provider are left out here, so they never get a
        // catalog_path.
        val idsByType = entries.stream()
                .filter(entry -> providers.containsKey(entry.getDocumentType()))
                .collect(Collectors.groupingBy(SearchResultEntry::getDocumentType,
                        Collectors.mapping(SearchResultEntry::getEntityId, Collectors.toList())));
        val pathsByType = new HashMap<String, Map<String, String>>();
        idsByType.forEach((type, ids) -> pathsByType.put(type, providers.get(type).toolPaths(ids)));
        return pathsByType;
    }

    // Rebuilds the entry field by field: score, ids, title, timestamp and icon pass through, while
    // content, description and additional properties are reshaped.
    private static SearchResultEntry forMcp(SearchResultEntry entry, Map<String, String> toolPaths) {
        val isHistory = TYPE_QUERY_HISTORY.equals(entry.getDocumentType());
        return new SearchResultEntry(
                entry.getScore(),
                entry.getEntityId(),
                entry.getDocumentType(),
                entry.getTitle(),
                snippet(entry.getContent()),
                isHistory ? withoutServer(entry.getDescription()) : entry.getDescription(),
                entry.getTimestamp(),
                entry.getIcon(),
                propertiesForMcp(entry, isHistory, toolPaths.get(entry.getEntityId())));
    }

    private static Map<String, Object> propertiesForMcp(SearchResultEntry entry, boolean isHistory, @Nullable String toolPath) {
        // For history hits the database key is removed from a copy, which leaves the entry's own
        // map untouched.
        val properties = isHistory ? withoutDatabaseKey(entry.getAdditionalProperties()) : entry.getAdditionalProperties();
        // Without a tool path the properties are returned as they are, with no catalog_path key
        // added.
        if (toolPath == null) {
            return properties;
        }
        // catalog_path is appended after the provider's properties, last among the additional properties
        val withPath = new LinkedHashMap<>(properties);
        withPath.put(CATALOG_PATH_PROPERTY, toolPath);
        return withPath;
    }

    private static @Nullable String withoutServer(@Nullable String description) {
        // Multiline mode lets ^ and $ match at every line, and \R takes the line break too, so
        // "Server: x\nSELECT 1" becomes "SELECT 1" with no blank line left behind.
        return description == null ? null : HISTORY_SERVER_LINE.matcher(description).replaceAll("");
    }

    private static Map<String, Object> withoutDatabaseKey(Map<String, Object> properties) {
        val kept = new LinkedHashMap<>(properties);
        kept.remove(HISTORY_DATABASE_KEY);
        return kept;
    }

    private static @Nullable String snippet(@Nullable String content) {
        // Null content, or content of 500 characters or fewer, is returned as is.
        if (content == null || content.length() <= MAX_SNIPPET_LENGTH) {
            return content;
        }
        // keep a surrogate pair (a code point above U+FFFF) whole instead of emitting a stray surrogate
        val splitsSurrogatePair = Character.isHighSurrogate(content.charAt(MAX_SNIPPET_LENGTH - 1));
        // For example, with 600 characters whose 500th is a high surrogate, the snippet keeps 499
        // characters; otherwise it keeps 500.
        return content.substring(0, splitsSurrogatePair ? MAX_SNIPPET_LENGTH - 1 : MAX_SNIPPET_LENGTH);
    }

    // Page and page size may be absent from the arguments, in which case they reach
    // SearchParams.discoverySearch as null.
    @JsonIgnoreProperties(ignoreUnknown = true)
    record SearchArgs(String query, @Nullable String type, @Nullable Integer page, @Nullable @JsonProperty("page_size") Integer pageSize) {
    }
}
