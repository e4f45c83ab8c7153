/*
 * Builds and holds verified dataset paths from a project path and a slash-separated path inside
 * the project. The fqn helper turns each segment into its own path component, while flatFqn keeps
 * the whole path as a single dataset name. Both helpers and the constructor pass their result
 * through the same space, project, folder, dataset check.
 */
package com.quabevel.pro.platform.foundry.core.model.objectwithcolumns;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.foundry.core.FoundryEntityCategories;
import com.quabevel.pro.platform.foundry.core.identifier.FoundryPathUtil;
import com.quabevel.pro.platform.foundry.core.model.FoundryDbObjectWithColumns;

import java.util.stream.Collectors;

public class FoundryDataset implements FoundryDbObjectWithColumns {
    private final DbObjectFqn fqn;

    public FoundryDataset(DbObjectFqn fqn) {
        this.fqn = verifyDatasetFqn(fqn);
    }

    /**
     * Every segment but the last becomes a folder and the last becomes the dataset, so "a/b/c"
     * yields folders a and b under the project, then dataset c. With no segments the project path
     * itself is verified unchanged.
     */
    public static DbObjectFqn fqn(DbObjectFqn projectFqn, String projectRelativePath, SqlQuoter quoter) {
        var result = projectFqn;

        var segments = FoundryPathUtil.splitSegments(projectRelativePath);

        for (var i = 0; i < segments.size(); i++) {
            EntityCategory category = i < segments.size() - 1
                ? FoundryEntityCategories.FOLDERS
                : FoundryEntityCategories.DATASETS;
            // Each segment is read as a name through the quoter.
            result = result.append(new FqnComponent(DbObjectNameUtil.readDbObjectName(segments.get(i), quoter),
                category));
        }

        return verifyDatasetFqn(result);
    }

    /**
     * Keeps the full relative path as one dataset component instead of splitting it into folders.
     */
    public static DbObjectFqn flatFqn(DbObjectFqn projectFqn, String projectRelativePath, SqlQuoter quoter) {
        return verifyDatasetFqn(
            projectFqn.append(new FqnComponent(flatDatasetName(projectRelativePath, quoter),
                FoundryEntityCategories.DATASETS))
        );
    }

    /**
     * Quotes each segment and rejoins them with "/". If this equals the input, the name is built
     * from the raw path alone; otherwise it holds both the quoted form and the raw path.
     */
    private static DbObjectName flatDatasetName(String projectRelativePath, SqlQuoter quoter) {
        var quotedPath = FoundryPathUtil.splitSegments(projectRelativePath).stream()
            .map(quoter::quoteIdentifier)
            .collect(Collectors.joining("/"));

        return quotedPath.equals(projectRelativePath)
            ? new DbObjectName(projectRelativePath)
            : new DbObjectName(quotedPath, projectRelativePath);
    }

    private static DbObjectFqn verifyDatasetFqn(DbObjectFqn fqn) {
        return fqn.verify(FoundryEntityCategories.SPACES, FoundryEntityCategories.PROJECTS,
            FoundryEntityCategories.FOLDERS, FoundryEntityCategories.DATASETS);
    }

    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }
}
