package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.lab.autocomplete.AbstractAcslDboProvider;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.AcslDboColumn;
import com.cynerix.treesitter.lab.autocomplete.AcslDboTable;
import com.cynerix.treesitter.lab.ontology.OntoAssetFile;
import com.cynerix.treesitter.lab.ontology.OntoCslIndex;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Builds the autocomplete context used by source-only linting, with no database objects available.
 */
public final class TsLinterContextFactory {

    /**
     * This provider returns no tables or columns, so database-dependent lookups find nothing. One
     * instance is shared by every context created here.
     */
    private static final AbstractAcslDboProvider EMPTY_DB_PROVIDER = new AbstractAcslDboProvider() {
        @Override
        public List<AcslDboTable> getTableNamesImpl() {
            return List.of();
        }

        @Override
        public List<AcslDboColumn> getColumnsForTableImpl(final String tableName) {
            return List.of();
        }
    };

    private TsLinterContextFactory() {
    }

    /**
     * Creates the context for one linting request.
     *
     * <p>Without an ontology index an empty one is used. When the catalog id matches a file in the index, the
     * linted file takes that file's name, project and parent directory.</p>
     *
     * @param src complete source under inspection
     * @param root parse result of the complete source
     * @param dialect SQL dialect of the source
     * @param ontologyIndex known assets; null starts from an empty index
     * @param catalogId id of this file in the index, or null
     * @return linting context for the request
     */
    public static AcslContext create(
        final String src,
        final CslNode root,
        final SqlDialect dialect,
        @Nullable final OntoCslIndex ontologyIndex,
        @Nullable final String catalogId
    ) {
        final OntoCslIndex index = ontologyIndex == null ? new OntoCslIndex(false) : ontologyIndex;
        final OntoAssetFile candidate = catalogId == null ? null : index.getFileOrNull(catalogId);
        // A new file object is always analysed, not the indexed one, so the index entry is not
        // changed here. The name is null when catalogId is null or not in the index.
        final OntoAssetFile thisFile = new OntoAssetFile(catalogId, candidate == null ? null : candidate.getName());
        if (candidate != null) {
            thisFile.setProject(candidate.getProject());
            // Project and parent directory are copied only when the catalog id was found.
            thisFile.setParendDirId(candidate.getParendDirId());
        }
        // Analysis runs after project and directory are set and before the context is built.
        OntoCslUtils.understandCodeFile(src, root, thisFile);

        final AcslContext context = new AcslContext(src, EMPTY_DB_PROVIDER, index, dialect, null, null);
        // The file and its root node are assigned after construction, so they are not part of the
        // constructor call.
        context.thisFile = thisFile;
        context.thisFileCslNode = root;
        return context;
    }
}
