/*
 * Feeds catalog entities into the search index and answers discovery-scope searches about them.
 * readAll pages through SQL entities using the caller's batch size. For each page it looks up
 * fully qualified names and latest revision times, turns every entity into a CatalogIndexDocument
 * through CatalogDocumentMapper, and passes the page to the caller's handler. Scheduled events
 * follow as one last batch. The other methods return fixed settings (scope, boost, weighted search
 * fields, a shared result mapper), while toolPaths and getPermittedEntityIds ask the application
 * services at query time.
 */
package com.quabevel.pro.catalog.search.core;

import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.ScheduledEventRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.search.api.SearchProvider;
import com.quabevel.pro.search.api.SearchScope;
import com.quabevel.pro.search.api.SearchableField;
import com.quabevel.pro.search.api.index.AbstractIndexDocument;
import com.quabevel.pro.search.api.representation.SearchResultEntryMapper;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogSearchProvider implements SearchProvider {

    private static final Logger log = LoggerFactory.getLogger(CatalogSearchProvider.class);

    public static final String PROVIDER_ID = "catalog";

    public static final long PRIORITY = 100;

    public static final float BOOST = 1.0f;

    private static final int LOG_CATALOG_INDEX_EACH = 1000;

    /**
     * The description field is given a weight of 0.75F; the one-argument fields take whatever
     * weight SearchableField assigns by default.
     */
    private static final List<SearchableField> SEARCH_FIELDS =
            List.of(new SearchableField("title"),
                    new SearchableField("content"),
                    new SearchableField("description", 0.75F));

    /**
     * One mapper instance serves every call, since resultEntryMapper ignores its scope argument.
     */
    private static final CatalogResultMapper MAPPER = new CatalogResultMapper();

    private final CatalogApplicationService catalogApplicationService;
    private final CatalogFqnApplicationService catalogFqnApplicationService;
    private final CatalogDocumentMapper catalogSearchMapper;

    @Inject
    public CatalogSearchProvider(
            CatalogApplicationService catalogApplicationService,
            CatalogDocumentMapper catalogSearchMapper,
            CatalogFqnApplicationService catalogFqnApplicationService) {
        this.catalogApplicationService = catalogApplicationService;
        this.catalogSearchMapper = catalogSearchMapper;
        this.catalogFqnApplicationService = catalogFqnApplicationService;
    }

    @Override
    public List<SearchScope> scopes() {
        return List.of(SearchScope.DISCOVERY);
    }

    @Override
    public Float queryBoostValue() {
        return BOOST;
    }

    @Override
    public Class<CatalogIndexDocument> getDocumentType() {
        return CatalogIndexDocument.class;
    }

    @Override
    public void readAll(final int batchSize, final Consumer<Collection<AbstractIndexDocument>> handler) {
        // offset counts rows already handed to the handler and is the start of the next page;
        // indexedToLog counts rows since the last progress message.
        int offset = 0;
        int indexedToLog = 0;
        // The count is taken once, so the loop stops at this number, or earlier on an empty page, even
        // if entities change during indexing.
        long totalCount = catalogApplicationService.numberOfSqlEntities();

        while (offset < totalCount) {
            Collection<SqlEntityRepresentation> sqlItems = catalogApplicationService.allSqlEntities(batchSize, offset);
            // An empty page ends paging early, so a count that turns out too high cannot keep the
            // loop requesting pages forever.
            if (sqlItems.isEmpty()) {
                break;
            }
            // Ids are gathered into a set so each page needs one name lookup and one revision
            // lookup, not one per entity.
            Set<String> entityIds = sqlItems.stream()
                    .map(EntityRepresentation::getId)
                    .collect(Collectors.toSet());
            Map<String, String> fqnById = catalogFqnApplicationService.getFqnsByIds(entityIds);
            Map<EntityId, Instant> latestRevisions = catalogApplicationService.entityIdToLatestRevisionTimestamp(entityIds);

            // An entity missing from the revision map gets a null timestamp, and an id with no
            // known name resolves to an empty string.
            handler.accept(sqlItems.stream()
                    .map(sql -> catalogSearchMapper.sqlEntityToDocument(sql, latestRevisions.get(EntityId.fromString(sql.getId())), id -> fqnById.getOrDefault(id, "")))
                    .collect(Collectors.toList()));

            // Advancing by the real page size rather than batchSize keeps offset correct when a
            // page comes back short.
            offset += sqlItems.size();
            indexedToLog += sqlItems.size();
            // The test is strict: with a batch size of 500, reaching 1000 rows logs nothing, the
            // first message comes at 1500, and then the counter restarts from zero.
            if (indexedToLog > LOG_CATALOG_INDEX_EACH) {
                log.info("Indexed {} of {} Catalog documents", offset, totalCount);
                indexedToLog = 0;
            }
        }

        // Scheduled events are read in one call, not paged, and are sent after all SQL entities as
        // a single batch.
        Collection<ScheduledEventRepresentation> scheduledItems = catalogApplicationService.allScheduledEvents();
        Set<String> scheduledItemsIds = scheduledItems.stream()
                .map(EntityRepresentation::getId)
                .collect(Collectors.toSet());
        // With no events, the revision lookup and the handler call are both skipped, so the
        // handler never receives an empty event batch.
        if (!scheduledItemsIds.isEmpty()) {
            Map<EntityId, Instant> entityIdsToInstant = catalogApplicationService.entityIdToLatestRevisionTimestamp(scheduledItemsIds);
            handler.accept(scheduledItems.stream()
                    .map(item -> catalogSearchMapper.eventToDocument(item, entityIdsToInstant.get(EntityId.fromString(item.getId()))))
                    .collect(Collectors.toList()));
        }
        log.info("Indexed all Catalog documents");
    }

    @Override
    public List<SearchableField> getSearchFields() {
        return SEARCH_FIELDS;
    }

    @Override
    public Optional<Collection<String>> getPermittedEntityIds() {
        // The Optional is never empty here; it holds whatever visible asset ids the service
        // reports.
        return Optional.of(catalogApplicationService.getVisibleAssetIds());
    }

    @Override
    public Map<String, String> toolPaths(final Collection<String> entityIds) {
        Map<String, String> paths = new HashMap<>();
        // Only ids for which the service returns a personalized name appear in the result; any
        // other id is simply absent.
        catalogFqnApplicationService.getPersonalizedFqnsByIds(entityIds)
                .forEach((id, personalizedFqn) -> paths.put(id, toToolPath(personalizedFqn)));
        return paths;
    }

    private static String toToolPath(final String personalizedFqn) {
        if (personalizedFqn.startsWith("@")) {
            return personalizedFqn;
        }
        if (personalizedFqn.startsWith("/")) {
            return "@Legacy" + personalizedFqn;
        }
        return "@Project Hub/" + personalizedFqn;
    }

    @Override
    public SearchResultEntryMapper resultEntryMapper(final SearchScope scope) {
        // The scope is ignored; every scope gets the same shared mapper.
        return MAPPER;
    }
}
