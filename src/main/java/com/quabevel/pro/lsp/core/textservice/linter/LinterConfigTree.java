/*
 * Holds, for one user's catalog, each linter.toml text by the id of the folder that contains it,
 * plus the ids a change must touch to matter. build walks the trees once with a depth-first path
 * stack; containsAny decides invalidation, and linterFor layers the configs along a script's
 * folder path onto a base linter. Built once, it has no methods that change its contents.
 */
package com.quabevel.pro.lsp.core.textservice.linter;

import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeEntityType;
import com.quabevel.pro.catalog.api.representations.LinterUtil;
import com.cynerix.treesitter.lab.linter.TsLinter;
import com.cynerix.treesitter.lab.linter.TsLinterConfigUtils;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * The linter.toml files of one user's catalog, by the folder that holds them. A script is linted with the
 * base linter overridden by every linter.toml on its folder path, the outermost first.
 */
public class LinterConfigTree {
    private final Map<String, String> configsByFolder;
    /** The linter.toml ids and every folder above one, so a change to them can be told apart. */
    private final Set<String> entityIds;

    private LinterConfigTree(final Map<String, String> configsByFolder, final Set<String> entityIds) {
        this.configsByFolder = configsByFolder;
        this.entityIds = entityIds;
    }

    public static boolean isLinterToml(final String name) {
        // Decided by the catalog's LinterUtil by file name alone.
        return LinterUtil.isLinterConfigFile(name);
    }

    /** Reads the linter.toml files of the trees with {@code content}; a file that can't be read counts as absent. */
    static LinterConfigTree build(final Collection<CatalogNodeRepresentation> trees,
                                  final Function<String, String> content) {
        final Map<String, String> configs = new HashMap<>();
        final Set<String> ids = new HashSet<>();
        for (CatalogNodeRepresentation tree : trees) {
            // Each tree starts a fresh path, so folders of different trees never share one.
            collect(tree, new ArrayDeque<>(), content, configs, ids);
        }
        return new LinterConfigTree(configs, ids);
    }

    private static void collect(final CatalogNodeRepresentation folder, final Deque<String> path,
                                final Function<String, String> content, final Map<String, String> configs,
                                final Set<String> ids) {
        // The stack is shared by the whole recursion; push adds the folder in front and the pop
        // below takes it off again after its children, so the stack always holds the chain from
        // the tree root to this folder.
        path.push(folder.getId());
        for (CatalogNodeRepresentation child : folder.getChildren()) {
            if (child.getEntityType() == NodeEntityType.FOLDER) {
                collect(child, path, content, configs, ids);
            } else if (isLinterToml(child.getName())) {
                final String config = content.apply(child.getId());
                // A null text leaves the file out of both the configs and the ids; a second
                // linter.toml in the same folder replaces the first in configs.
                if (config != null) {
                    configs.put(folder.getId(), config);
                    ids.add(child.getId());
                    ids.addAll(path);
                }
            }
        }
        path.pop();
    }

    boolean containsAny(final Collection<String> ids) {
        // True when at least one of the ids is a linter.toml or a folder on the path to one.
        return ids.stream().anyMatch(entityIds::contains);
    }

    /** The linter for a script in the last of these folders, or null when none of them holds a linter.toml. */
    @Nullable
    TsLinter linterFor(final List<String> foldersFromRoot, final TsLinter base) {
        // Stays null until a folder with a config is met, so null tells the caller that no
        // linter.toml applies.
        TsLinter linter = null;
        for (String folderId : foldersFromRoot) {
            final String config = configsByFolder.get(folderId);
            if (config != null) {
                // Each config overrides the linter built so far. For folders r, a, b with configs
                // in r and b, the result is override(override(base, r), b).
                linter = TsLinterConfigUtils.override(linter == null ? base : linter, config);
            }
        }
        return linter;
    }
}
