/*
 * Caches one LinterConfigTree per user and picks the linter for a document from it. getLinter
 * builds the user's tree on first use, climbs the document's folders through CatalogService to
 * build a root-first path, and falls back to the global linter when no linter.toml lies on that
 * path. invalidateTrees removes cached trees and publishes a LinterConfigTreeUpdatedEvent for each
 * user whose tree it removed.
 */
package com.quabevel.pro.lsp.core.textservice.linter;

import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.lsp.core.CatalogService;
import com.quabevel.pro.lsp.core.documentservice.Document;
import com.quabevel.pro.lsp.core.documentservice.DocumentService;
import com.cynerix.treesitter.lab.linter.TsLinter;
import com.cynerix.treesitter.lab.linter.TsLinterConfigUtils;
import com.cynerix.treesitter.lab.linter.TsLinterService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The linter configuration tree of each user, read from the catalog when first needed and dropped when a
 * catalog change may touch it. Scripts outside any folder with a linter.toml get the global linter of the
 * preferences; when none is set, the system preference's default, which linter.toml files override too.
 */
@Singleton
public class LinterConfigTreeStore {
    private static final Logger log = LoggerFactory.getLogger(LinterConfigTreeStore.class);
    /**
     * Built once at class load: the default linter overridden by the default config as a global
     * linter; linter.toml files are applied on top of it and never on top of a user's global
     * linter.
     */
    private static final TsLinter DEFAULT_GLOBAL_LINTER = TsLinterConfigUtils.override(
            TsLinterConfigUtils.DEFAULT_LINTER, TsLinterService.DEFAULT_CONFIG, TsLinter.TsLinterType.GLOBAL);

    private final CatalogService catalogService;
    private final LinterConfigGlobalStore globalStore;
    private final EventPublisher eventPublisher;
    /**
     * Keyed by user id; a missing entry means the next getLinter rebuilds that user's tree.
     */
    private final Map<String, LinterConfigTree> trees = new ConcurrentHashMap<>();

    @Inject
    public LinterConfigTreeStore(final CatalogService catalogService, final LinterConfigGlobalStore globalStore,
                                 final EventPublisher eventPublisher) {
        this.catalogService = catalogService;
        this.globalStore = globalStore;
        this.eventPublisher = eventPublisher;
    }

    /** Runs as the document's user. */
    public TsLinter getLinter(final Document document) {
        // The catalog is read in the current user context while the result is stored under the
        // document's user id, so the caller must already run as that user.
        final LinterConfigTree tree = trees.computeIfAbsent(document.getUserId(),
                userId -> LinterConfigTree.build(catalogService.getWorkspaceTrees().values(),
                        catalogService::getAssetContent));
        final List<String> folders = new ArrayList<>();
        // A URI without an entity id gives no folders, and the script then gets the global linter.
        Optional<String> parent = Optional.ofNullable(DocumentService.extractEntityIdFromUri(document.getUri()))
                .flatMap(catalogService::getParentFolderId);
        while (parent.isPresent()) {
            // Adding each parent in front builds the list from the root: a script in b under a
            // under r yields b, then a b, then r a b.
            folders.addFirst(parent.get());
            parent = catalogService.getParentFolderId(parent.get());
        }
        final TsLinter linter = tree.linterFor(folders, DEFAULT_GLOBAL_LINTER);
        if (linter != null) {
            return linter;
        }
        return Optional.ofNullable(globalStore.getGlobalLinterForCurrentUser()).orElse(DEFAULT_GLOBAL_LINTER);
    }

    /**
     * Drops the users' trees. Unless forced, only trees that hold one of the entities go, for a change that
     * can't tell whether it touched a linter.toml (a deletion). Open documents of those users are linted again.
     */
    public void invalidateTrees(final boolean force, final Collection<String> entityIds,
                                final Collection<String> userIds) {
        for (String userId : userIds) {
            final LinterConfigTree tree = trees.get(userId);
            // The two-argument remove succeeds only while this same tree is still mapped, so a
            // tree rebuilt in the meantime stays and only one caller publishes the event. A user
            // with no cached tree gets no event.
            if (tree != null && (force || tree.containsAny(entityIds)) && trees.remove(userId, tree)) {
                log.debug("Linter config tree of {} dropped for {}", userId, entityIds);
                eventPublisher.publish(new LinterConfigTreeUpdatedEvent(userId));
            }
        }
    }

    public void invalidateTrees(final Collection<String> entityIds, final Collection<String> userIds) {
        // Always forced: every listed user with a cached tree loses it.
        invalidateTrees(true, entityIds, userIds);
    }
}
