/*
 * Supplies completion and lint for semantic-model assets. Each request parses the document's text
 * with the SMDL parser and builds a project view from it: the live text of this document plus the
 * stored text of every other model in the same catalog project. Entities and duplicates in the
 * other files are therefore seen. Completion also finds the syntax node under the cursor by
 * walking down from the root. Both entry points rely on the entity id taken from the document URI;
 * without one, the document is read alone.
 */
package com.quabevel.pro.lsp.core.textservice;

import com.quabevel.pro.catalog.api.representations.CatalogFileNames;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.lsp.core.CatalogService;
import com.quabevel.pro.lsp.core.documentservice.Document;
import com.quabevel.pro.lsp.core.documentservice.DocumentService;
import com.quabevel.pro.lsp.core.utils.TextUtils;
import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.TsSmdlParser;
import com.cynerix.treesitter.smdl.autocomplete.TsSmdlAutocomplete;
import com.cynerix.treesitter.smdl.linter.TsSmdlLinter;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlFile;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlProject;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlUtils;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.Position;

/**
 * Completion and lint of the semantic models of the catalog ({@code .smdl} assets). A model is read together with
 * the other models of its catalog project, so entities and domain templates of the project's other files are
 * known, and duplicates across files are found.
 */
public class SemanticModelService {
    private final CatalogService catalogService;

    @Inject
    public SemanticModelService(final CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    public static boolean isSemanticModel(final Document document) {
        final String assetName = document.getAssetName();
        // A document without an asset name is never a semantic model.
        return assetName != null && CatalogFileNames.isSemanticModelFile(assetName);
    }

    public List<AcslCompletionItem> complete(final Document document, final Position position) {
        final String src;
        final int offset;
        // Text and offset are read under one lock, so the offset always matches the text that is
        // parsed.
        synchronized (document) {
            src = document.getContent().toString();
            offset = TextUtils.getOffset(document.getContent(), position);
        }
        final CslNode root = TsSmdlParser.parseSmdl(src);
        return TsSmdlAutocomplete.getItems(src, nodeAt(root, offset), offset, project(document, src, root));
    }

    public List<TsLinterReport> lint(final Document document, final String src) {
        // Parses the snapshot the caller took, so the lint sees the same text as the rest of that
        // lint run.
        final CslNode root = TsSmdlParser.parseSmdl(src);
        return TsSmdlLinter.lint(src, root, project(document, src, root),
                DocumentService.extractEntityIdFromUri(document.getUri()));
    }

    /** The document as it is being edited, with the stored text of its project's other models. */
    private OntologySmdlProject project(final Document document, final String src, final CslNode root) {
        final String fileId = DocumentService.extractEntityIdFromUri(document.getUri());
        final List<OntologySmdlFile> files = new ArrayList<>();
        // The document under edit comes first and is built from its live text, not from what the
        // catalog stored.
        files.add(OntologySmdlUtils.understandFile(src, root, new OntologySmdlFile(fileId, document.getAssetName(), root)));
        // Without an entity id the document has no catalog project and the project holds only this
        // file.
        if (fileId != null) {
            for (CatalogNodeRepresentation model : catalogService.getProjectSemanticModels(fileId)) {
                // The document's own entry is skipped because its live text was added above; a
                // model with null stored content is left out.
                final String content = model.getId().equals(fileId) ? null : catalogService.getAssetContent(model.getId());
                if (content != null) {
                    files.add(OntologySmdlUtils.understandFile(model.getId(), model.getName(), content));
                }
            }
        }
        return OntologySmdlUtils.understandProject(files);
    }

    /**
     * The deepest node whose range holds the offset, its end included: the SMDL rules read a cursor just after a
     * word or a quote as inside it.
     */
    private static CslNode nodeAt(final CslNode node, final int offset) {
        for (CslNode child : node.getAllChildren()) {
            // Ends are inclusive and the first matching child wins. Example: with children [0,5]
            // and [5,9], offset 5 descends into the first, so a cursor right after a word belongs
            // to that word.
            if (child.getStartChar() <= offset && offset <= child.getEndChar()) {
                return nodeAt(child, offset);
            }
        }
        return node;
    }
}
