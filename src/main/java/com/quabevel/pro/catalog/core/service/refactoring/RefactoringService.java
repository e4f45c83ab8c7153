/*
 * Builds a map from old to new paths of the item, in both the raw and the personalized form. It
 * then scans every SQL entity and rewrites matching import paths through rewriteImports. Entities
 * whose content changed are returned with setContent already applied; saving them is left to the
 * caller.
 */
package com.quabevel.pro.catalog.core.service.refactoring;

import com.quabevel.pro.catalog.api.CatalogClientService;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.SqlEntity;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps CSL imports ({@code #+import "path"}) pointing at an item that is renamed or moved: every
 * script importing the item, or something below it, gets the new path. Both the raw catalog path
 * and the path as the current user's workspace names it are followed.
 */
public class RefactoringService {
    /**
     * Group 1 runs from the keyword to the opening quote, group 2 is the path and group 3 the
     * closing quote; only group 2 is ever replaced.
     */
    private static final Pattern IMPORT = Pattern.compile("(#\\+import\\s+\")([^\"]+)(\")");

    private final CatalogRepository catalogRepository;
    private final Provider<CatalogClientService> catalogClientService;

    @Inject
    public RefactoringService(CatalogRepository catalogRepository, Provider<CatalogClientService> catalogClientService) {
        this.catalogRepository = catalogRepository;
        this.catalogClientService = catalogClientService;
    }

    /**
     * Call before the item changes. Returns the scripts whose content was rewritten, with their new
     * content set but not saved.
     */
    public Collection<SqlEntity> refactor(Entity entity, String newName, EntityId toFolderId) {
        Map<String, String> renames = new LinkedHashMap<>();
        // Both paths are read from the item's present location, which is why refactor runs before
        // the change. If either path is unknown, no raw rename is added.
        catalogRepository.getFqnById(entity.getId()).ifPresent(old ->
                catalogRepository.getFqnById(toFolderId).ifPresent(folder -> renames.put(old, join(folder, newName))));
        personalizedFqn(entity.getId()).ifPresent(old ->
                personalizedFqn(toFolderId).ifPresent(folder -> renames.put(old, join(folder, newName))));
        // A rename to an identical path is dropped, and with none left no script is scanned.
        renames.entrySet().removeIf(rename -> rename.getKey().equals(rename.getValue()));
        if (renames.isEmpty()) {
            return List.of();
        }
        List<SqlEntity> changed = new ArrayList<>();
        // Integer.MAX_VALUE as the limit with offset 0 loads every SQL entity in one call.
        for (Entity candidate : catalogRepository.getAllAssetsByType(List.of("sql_entity"), Integer.MAX_VALUE, 0)) {
            if (candidate instanceof SqlEntity sql && sql.getContent() != null) {
                String content = rewriteImports(sql.getContent(), renames);
                if (!content.equals(sql.getContent())) {
                    sql.setContent(content);
                    changed.add(sql);
                }
            }
        }
        return changed;
    }

    static String rewriteImports(String content, Map<String, String> renames) {
        Matcher matcher = IMPORT.matcher(content);
        StringBuilder result = new StringBuilder();
        // Example: with renames {a/b -> c/d}, "/a/b/x.sql" becomes "/c/d/x.sql" and keeps its
        // leading slash, while "a/bc" is untouched because a prefix must end at a slash. The first
        // matching rename in map order wins, raw before personalized.
        while (matcher.find()) {
            String path = matcher.group(2);
            String replaced = path;
            for (Map.Entry<String, String> rename : renames.entrySet()) {
                String old = strip(rename.getKey());
                String target = strip(path);
                if (target.equals(old) || target.startsWith(old + "/")) {
                    replaced = (path.startsWith("/") ? "/" : "") + strip(rename.getValue()) + target.substring(old.length());
                    break;
                }
            }
            // quoteReplacement stops a dollar sign or backslash in a path from being read as a
            // group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + replaced + matcher.group(3)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private Optional<String> personalizedFqn(EntityId id) {
        return catalogClientService.get().getPersonalizedFqnById(id.getUuid());
    }

    /**
     * Avoids a double slash when the folder path already ends with one.
     */
    private static String join(String folder, String name) {
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }

    private static String strip(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
