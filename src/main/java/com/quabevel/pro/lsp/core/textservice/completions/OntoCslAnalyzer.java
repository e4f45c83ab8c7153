/*
 * Walks the catalog workspace trees as one user and turns them into an OntoCslIndex of
 * directories, project manifests and parsed SQL scripts. getIndex runs the walk under
 * userService.doAs; addChildren recurses through folders and hands project.toml files to
 * readProject and SQL assets to parse; getIndex then gives each collected script a project by
 * climbing directory parents. parse looks in parsedFiles, a cache keyed by asset id and shared by
 * all users and calls, so the same OntoAssetFile object can go into successive indexes and has its
 * directory and project set again each time.
 */
package com.quabevel.pro.lsp.core.textservice.completions;

import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeEntityType;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.lsp.core.CatalogService;
import com.quabevel.pro.platform.gsqlwrapper.api.GSqlAnsiSqlProcessor;
import com.quabevel.pro.user.api.UserClientService;
import com.cynerix.treesitter.lab.ontology.OntoAssetFile;
import com.cynerix.treesitter.lab.ontology.OntoCslIndex;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;
import com.cynerix.treesitter.lab.ontology.OntoDirectory;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a user's CSL index from the catalog trees that user sees: one directory per folder, the blocks,
 * constants and imports of every script, and the project of every folder with a project.toml. The tree is read
 * on every call, so the index follows the catalog; a script is parsed again only when its revision changed.
 */
@Singleton
public class OntoCslAnalyzer {
    private static final Logger log = LoggerFactory.getLogger(OntoCslAnalyzer.class);
    private static final String PROJECT_TOML = "project.toml";

    private final CatalogService catalogService;
    private final UserClientService userService;
    /**
     * Fixed at construction from the product id and handed to every new OntoCslIndex.
     */
    private final boolean team;
    /**
     * An entry is written only when a parse succeeds; an asset with no content or a failed parse
     * leaves the map as it was.
     */
    private final Map<String, ParsedFile> parsedFiles = new ConcurrentHashMap<>();

    private record ParsedFile(long revisionId, OntoAssetFile file) {
    }

    @Inject
    public OntoCslAnalyzer(final CatalogService catalogService, final UserClientService userService,
                           final Product product) {
        this.catalogService = catalogService;
        this.userService = userService;
        this.team = Product.isTeamSpecific(product.getId());
    }

    public OntoCslIndex getIndex(final String userId) {
        // Everything in the lambda, including the catalog reads in addChildren, readProject and
        // parse, runs under doAs for userId.
        return userService.doAs(userId, () -> {
            final OntoCslIndex index = new OntoCslIndex(team);
            final List<OntoAssetFile> files = new ArrayList<>();
            // Every workspace tree is walked into the same index and the same files list.
            catalogService.getWorkspaceTrees()
                    .forEach((root, tree) -> addChildren(index, index.getDirectoryOrNull(root), tree, files));
            // A script belongs to the project of the nearest folder above it that has one.
            for (OntoAssetFile file : files) {
                OntoDirectory dir = index.getDirectoryOrNull(file.getParendDirId());
                while (dir != null && dir.project == null) {
                    dir = dir.parent;
                }
                file.setProject(dir == null ? null : dir.project);
            }
            return index;
        });
    }

    private void addChildren(final OntoCslIndex index, final OntoDirectory dir, final CatalogNodeRepresentation node,
                             final List<OntoAssetFile> files) {
        for (CatalogNodeRepresentation child : node.getChildren()) {
            if (child.getEntityType() == NodeEntityType.FOLDER) {
                // The directory is linked to its parent and registered in the index and in the
                // parent's folder list before its own children are walked.
                final OntoDirectory folder = new OntoDirectory(child.getId(), child.getName(), dir);
                index.putDirectory(folder.id, folder);
                dir.folders.add(folder.id);
                addChildren(index, folder, child, files);
            } else if (PROJECT_TOML.equals(child.getName())) {
                readProject(dir, child);
            } else if (child.getAssetType() != null && child.getAssetType().isSql()) {
                final OntoAssetFile file = parse(child);
                // Null means no content or a failed parse; the script then stays out of the index,
                // the directory and the files list.
                if (file != null) {
                    file.setParendDirId(dir.id);
                    index.putFile(child.getId(), file);
                    dir.files.add(child.getId());
                    files.add(file);
                }
            }
        }
    }

    private void readProject(final OntoDirectory dir, final CatalogNodeRepresentation manifest) {
        final String src = catalogService.getAssetContent(manifest.getId());
        // No content leaves the folder without a project from this manifest.
        if (src == null) {
            return;
        }
        try {
            OntoCslUtils.understandProjectToml(dir, src);
        } catch (RuntimeException e) {
            log.debug("Project manifest {} left out of the CSL index", manifest.getId(), e);
        }
    }

    private OntoAssetFile parse(final CatalogNodeRepresentation asset) {
        final ParsedFile parsed = parsedFiles.get(asset.getId());
        // A matching revision reuses the cached object without reading the content again.
        if (parsed != null && parsed.revisionId() == asset.getRevisionId()) {
            return parsed.file();
        }
        final String src = catalogService.getAssetContent(asset.getId());
        if (src == null) {
            return null;
        }
        try {
            // Every script is parsed with the GSqlAnsiSqlProcessor dialect, whatever its platform.
            final OntoAssetFile file = OntoCslUtils.understandFile(asset.getId(), asset.getName(),
                    GSqlAnsiSqlProcessor.LANGUAGE_DIALECT, src);
            parsedFiles.put(asset.getId(), new ParsedFile(asset.getRevisionId(), file));
            return file;
        } catch (RuntimeException e) {
            log.debug("Script {} left out of the CSL index", asset.getId(), e);
            return null;
        }
    }
}
