package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlProject;

import javax.annotation.Nullable;

/**
 * What every rule sees of one lint run: the file's tree and source model, the project the file
 * belongs to (null when linted alone), and the file's id in that project (null makes every project
 * file count as current).
 */
public record TsSmdlLintContext(
    CslNode root,
    TsSmdlSourceModel sourceModel,
    @Nullable OntologySmdlProject project,
    @Nullable String currentFileId
) {
}
