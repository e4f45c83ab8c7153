/*
 * search picks the providers that match the request's type and scope and reindexes any not marked
 * current. It then ORs one query per provider into a single Lucene query over one in-memory index.
 * Each hit carries its provider id and entity id, which find the document kept from the last read
 * and the provider's mapper that turns it into an entry. invalidate may run on any thread while
 * search holds the object's lock.
 */
package com.quabevel.pro.search.infrastructure.lucene;

import com.quabevel.pro.search.api.SearchParams;
import com.quabevel.pro.search.api.SearchProvider;
import com.quabevel.pro.search.api.SearchService;
import com.quabevel.pro.search.api.SearchableField;
import com.quabevel.pro.search.api.index.AbstractIndexDocument;
import com.quabevel.pro.search.api.index.DocumentFieldType;
import com.quabevel.pro.search.api.representation.SearchResult;
import com.quabevel.pro.search.api.representation.SearchResultEntry;
import com.quabevel.pro.search.infrastructure.elasticsearch.Messages;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.simple.SimpleQueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The search index, held in memory. A provider's documents are read in full the first time a search
 * reaches them and again after {@link #invalidate}; the providers' own documents are kept to map hits back.
 * The documents of a provider filtered by user are searched only by their owner.
 */
@Singleton
public class LuceneSearchService implements SearchService {
    private static final Logger log = LoggerFactory.getLogger(LuceneSearchService.class);

    /**
     * Passed to each provider's readAll as the batch size; every batch is written to the index as
     * it arrives.
     */
    private static final int BATCH_SIZE = 500;
    // The provider id of each indexed document; underscored so that it clashes with no document field.
    private static final String PROVIDER_FIELD = "_provider";

    /**
     * Keyed by provider id; the key is matched against SearchParams.type and stored in every
     * indexed document.
     */
    private final Map<String, SearchProvider> providers;
    private final UserClientService userService;
    /**
     * One analyzer serves both indexing and query parsing, so query text is split into the same
     * tokens as indexed text.
     */
    private final Analyzer analyzer = new StandardAnalyzer();
    private final IndexWriter writer;
    private final SearcherManager searchers;
    /**
     * Maps provider id to entity id to document object; each provider's map is replaced whole
     * after a successful read.
     */
    private final Map<String, Map<String, AbstractIndexDocument>> documents = new ConcurrentHashMap<>();
    /**
     * Ids of providers whose index is up to date; ensureIndexed adds to it and invalidate removes
     * from it.
     */
    private final Set<String> current = ConcurrentHashMap.newKeySet();

    @Inject
    public LuceneSearchService(final Map<String, SearchProvider> providers, final UserClientService userService) {
        this.providers = providers;
        this.userService = userService;
        try {
            this.writer = new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig(analyzer));
            // Built on the writer, so a refresh makes the writer's uncommitted additions and
            // deletions visible without a commit.
            this.searchers = new SearcherManager(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Marks the provider's documents as changed; the next search that reaches them reads them again. */
    public void invalidate(final String providerId) {
        current.remove(providerId);
    }

    /** Searches run one at a time, so no search sees a provider's documents half read. */
    @Override
    public synchronized SearchResult search(final SearchParams params) {
        // A null type takes every provider of the scope; an unknown type leaves no providers, an
        // empty query and no hits.
        final List<String> providerIds = providers.entrySet().stream()
                .filter(e -> params.getType() == null || e.getKey().equals(params.getType()))
                .filter(e -> e.getValue().scopes().contains(params.getScope()))
                .map(Map.Entry::getKey)
                .toList();
        // Runs before the queries are built, because providerQuery reads the provider's kept
        // documents.
        providerIds.forEach(this::ensureIndexed);

        final BooleanQuery.Builder query = new BooleanQuery.Builder();
        // Each clause is filtered to its own provider's documents, so with SHOULD a hit from any
        // provider counts.
        providerIds.forEach(id -> query.add(providerQuery(id, params.getQuery()), Occur.SHOULD));
        final Query built = query.build();
        // For page 2 with pageSize 20, from is 40: the top 60 hits are fetched and hits 40 to 59
        // are returned, while 40 or fewer hits give an empty page.
        final int from = params.getPage() * params.getPageSize();
        try {
            searchers.maybeRefreshBlocking();
            final IndexSearcher searcher = searchers.acquire();
            try {
                // Lucene needs at least one hit requested, which a page size of 0 on page 0 would
                // not give.
                final ScoreDoc[] hits = searcher.search(built, Math.max(1, from + params.getPageSize())).scoreDocs;
                final List<SearchResultEntry> entries = new ArrayList<>();
                for (int i = from; i < hits.length; i++) {
                    // Only the provider id, the entity id and keyword fields are stored, not text
                    // fields, so the hit's content comes from the kept documents.
                    final Document hit = searcher.storedFields().document(hits[i].doc);
                    entries.add(toEntry(hit.get(PROVIDER_FIELD), hit.get(AbstractIndexDocument.ENTITY_ID), hits[i].score,
                            params));
                }
                // count runs the query again to get the total over all pages.
                return new SearchResult(entries, searcher.count(built), params.getPage(), params.getPageSize(),
                        SearchResult.STATUS_OK);
            } finally {
                // Released in finally, so the searcher's reference is returned even when reading a
                // hit fails.
                searchers.release(searcher);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private SearchResultEntry toEntry(final String providerId, final String entityId, final float score,
                                      final SearchParams params) {
        // Uses the provider's mapper for the request's scope and the document kept from the
        // provider's last read.
        return providers.get(providerId).resultEntryMapper(params.getScope())
                .toEntry(documents.get(providerId).get(entityId), providerId, score);
    }

    /** The provider's documents that match the text, limited to the ids the current user may see. */
    private Query providerQuery(final String providerId, final String text) {
        final SearchProvider provider = providers.get(providerId);
        // Field types come from one arbitrary document of the provider; with no documents the map
        // is empty, every searchable field is skipped and the clause matches nothing.
        final Map<String, AbstractIndexDocument.Field> fields = documents.get(providerId).values().stream()
                .findFirst().map(AbstractIndexDocument::fields).orElse(Map.of());
        final Map<String, Float> textWeights = new HashMap<>();
        final BooleanQuery.Builder matches = new BooleanQuery.Builder();
        for (SearchableField searchable : provider.getSearchFields()) {
            final AbstractIndexDocument.Field field = fields.get(searchable.getName());
            if (field == null) {
                continue;
            }
            switch (field.type()) {
                case TEXT -> textWeights.put(searchable.getName(), searchable.getBoost());
                // The whole query text is one exact term, so "abc def" matches a keyword value
                // "abc def" but not "abc".
                case KEYWORD -> matches.add(new BoostQuery(new TermQuery(new Term(searchable.getName(), text)),
                        searchable.getBoost()), Occur.SHOULD);
                // DATE fields cannot be searched by text, so listing one as searchable fails every
                // search that reaches the provider.
                default -> throw new IllegalArgumentException(
                        Messages.getUnsupportedFieldTypeMessage(field.type(), searchable.getName()));
            }
        }
        if (!textWeights.isEmpty()) {
            final Query parsed = new SimpleQueryParser(analyzer, textWeights).parse(text);
            if (parsed != null) {
                matches.add(parsed, Occur.SHOULD);
            }
        }
        // A null boost leaves the provider's scores as they are; otherwise its matches are scaled
        // against those of other providers.
        final Float boost = provider.queryBoostValue();
        final Query matching = boost == null ? matches.build() : new BoostQuery(matches.build(), boost);

        // FILTER limits the clause to this provider's documents without adding to the score, and
        // MUST requires a text or keyword match.
        final BooleanQuery.Builder query = new BooleanQuery.Builder()
                .add(new TermQuery(new Term(PROVIDER_FIELD, providerId)), Occur.FILTER)
                .add(matching, Occur.MUST);
        // When the provider gives permitted ids, only those entity ids remain, and an empty set
        // leaves none.
        provider.getPermittedEntityIds().ifPresent(ids -> query.add(new TermInSetQuery(AbstractIndexDocument.ENTITY_ID,
                ids.stream().map(BytesRef::new).toList()), Occur.FILTER));
        // Documents of a provider filtered by user must carry the current user's id in the userId
        // keyword field.
        if (provider.isFilteredByUser()) {
            query.add(new TermQuery(new Term(AbstractIndexDocument.USER_ID, userService.existingCurrentUserId())),
                    Occur.FILTER);
        }
        return query.build();
    }

    private void ensureIndexed(final String providerId) {
        // Marked before reading, so an invalidation that lands while the documents are read makes the next
        // search read them again.
        if (current.add(providerId)) {
            try {
                reindex(providerId);
            } catch (RuntimeException e) {
                // Unmarked on failure, so the next search reads the provider again instead of
                // trusting a partial index.
                current.remove(providerId);
                throw e;
            }
        }
    }

    private void reindex(final String providerId) {
        final Map<String, AbstractIndexDocument> read = new HashMap<>();
        try {
            // This provider's old documents are removed first, so a reread does not leave two
            // copies of each hit.
            writer.deleteDocuments(new Term(PROVIDER_FIELD, providerId));
            providers.get(providerId).readAll(BATCH_SIZE, batch -> add(providerId, batch, read));
            searchers.maybeRefreshBlocking();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Replaced only after a full read; when reading throws, the previous map stays.
        documents.put(providerId, read);
        log.debug("Indexed {} {} documents", read.size(), providerId);
    }

    private void add(final String providerId, final Collection<AbstractIndexDocument> batch,
                     final Map<String, AbstractIndexDocument> read) {
        for (AbstractIndexDocument document : batch) {
            final Document indexed = new Document();
            // Stored and not analyzed, so it comes back with the hit and the exact TermQuery
            // filter matches it.
            indexed.add(new StringField(PROVIDER_FIELD, providerId, Store.YES));
            document.fields().forEach((name, field) -> {
                // Null values, such as a missing title, are not indexed at all.
                if (field.value() != null) {
                    indexed.add(luceneField(name, field.type(), field.value()));
                }
            });
            try {
                writer.addDocument(indexed);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // A second document with an entity id already read replaces the first one here, while
            // both stay in the index.
            read.put(document.getEntityId(), document);
        }
    }

    private static org.apache.lucene.document.Field luceneField(final String name, final DocumentFieldType type,
                                                                final Object value) {
        return switch (type) {
            // TEXT is analyzed but not stored, and KEYWORD is one stored token. DATE must be an
            // Instant, indexed as epoch milliseconds for range queries only, so one second after
            // the epoch becomes 1000.
            case TEXT -> new TextField(name, value.toString(), Store.NO);
            case KEYWORD -> new StringField(name, value.toString(), Store.YES);
            case DATE -> new LongPoint(name, ((Instant) value).toEpochMilli());
        };
    }
}
