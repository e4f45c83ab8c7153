/*
 * Answers a documentation query by asking every ContentSource with the same RagConfig and merging
 * all hits. Hits tagged for another platform are dropped, and only the best maxResults by score
 * are kept. Each remaining hit becomes a DocumentationSearchResult holding its documentation name,
 * score and text.
 */
package com.quabevel.core.assistantai.infrastructure.service;

import com.quabevel.core.assistantai.core.rag.ContentSource;
import com.quabevel.core.assistantai.core.rag.RagConfig;

import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.ContentMetadata;
import dev.langchain4j.rag.query.Query;

import jakarta.inject.Inject;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Searches the platform documentation through the retrieval sources. A hit counts for a platform
 * when its segment carries no {@value #PLATFORM} metadata or names that platform.
 */
public class DocumentationSearch {

    static final String PLATFORM = "platform";
    static final String DOCUMENTATION_NAME = "documentationName";

    private final Set<ContentSource> contentSources;

    @Inject
    public DocumentationSearch(Set<ContentSource> contentSources) {
        this.contentSources = contentSources;
    }

    /** Best matches first; {@code minScore} null means the documentation default. */
    public List<DocumentationSearchResult> search(String query, int maxResults, String platform, @Nullable Double minScore) {
        RagConfig config = new RagConfig(maxResults,
                minScore != null ? minScore : RagConfig.documentation().minScore());
        // Each source may return up to maxResults, so up to sources times maxResults candidates
        // arrive. They are rechecked against minScore on the score read from metadata, where a
        // missing or non-numeric score counts as 0.0. They are then sorted highest first and cut,
        // so scores 0.4, 0.9 and 0.7 with maxResults 2 leave 0.9 and 0.7.
        return contentSources.stream()
                .flatMap(source -> source.retrieve(Query.from(query), config).stream())
                .filter(content -> {
                    String own = content.textSegment().metadata().getString(PLATFORM);
                    // equalsIgnoreCase is false for a null platform argument, so in that case only
                    // untagged segments pass.
                    return own == null || own.equalsIgnoreCase(platform);
                })
                .map(DocumentationSearch::toResult)
                .filter(result -> result.score() >= config.minScore())
                .sorted(Comparator.comparingDouble(DocumentationSearchResult::score).reversed())
                .limit(maxResults)
                .toList();
    }

    private static DocumentationSearchResult toResult(Content content) {
        Object score = content.metadata().get(ContentMetadata.SCORE);
        String name = content.textSegment().metadata().getString(DOCUMENTATION_NAME);
        return new DocumentationSearchResult(Objects.requireNonNullElse(name, "Documentation"),
                score instanceof Number number ? number.doubleValue() : 0.0,
                content.textSegment().text());
    }

    public record DocumentationSearchResult(String documentationName, double score, String content) {}
}
