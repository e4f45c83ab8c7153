package com.quabevel.pro.platform.foundry.core.background;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.MetadataReaderCall;
import com.quabevel.pro.platform.commonapi.MetadataReaderMode;
import com.quabevel.pro.platform.core.background.AbstractBackgroundObjectsInSchemaIndexingTask;
import com.quabevel.pro.platform.foundry.core.FoundryPlatformInstance;
import com.quabevel.pro.platform.foundry.infrastructure.reader.FoundryMetadataReader;

/**
 * Background indexing of one project's datasets and columns.
 * <p>
 * {@link #datasetsAndColumns} indexes the project's content and then its
 * columns; {@link #columnsOnly} indexes only the columns.
 */
public final class FoundryBackgroundObjectsInProjectIndexingTask
        extends AbstractBackgroundObjectsInSchemaIndexingTask<FoundryPlatformInstance> {

    /**
     * True for the full pass (datasets and columns), false for the columns-only pass.
     */
    private final boolean indexDatasets;

    private FoundryBackgroundObjectsInProjectIndexingTask(DbObjectFqn projectFqn,
            FoundryPlatformInstance platformInstance, boolean indexDatasets) {
        super(projectFqn, platformInstance);
        this.indexDatasets = indexDatasets;
    }

    /** Full pass: reads the project's content first, then its columns. */
    public static FoundryBackgroundObjectsInProjectIndexingTask datasetsAndColumns(DbObjectFqn projectFqn,
            FoundryPlatformInstance platformInstance) {
        return new FoundryBackgroundObjectsInProjectIndexingTask(projectFqn, platformInstance, true);
    }

    /** Columns-only pass. */
    public static FoundryBackgroundObjectsInProjectIndexingTask columnsOnly(DbObjectFqn projectFqn,
            FoundryPlatformInstance platformInstance) {
        return new FoundryBackgroundObjectsInProjectIndexingTask(projectFqn, platformInstance, false);
    }

    @Override
    protected void doRun() {
        platformInstance.getMetadataReader(this, MetadataReaderMode.BACKGROUND, MetadataReaderCall.INDEXING).connectWithThrowingAnyExceptionAndRun(rootObjectFqn, (FoundryMetadataReader reader) -> {
            try {
                if (indexDatasets) {
                    // Only the full pass reads project content, and it does so before the columns
                    // pass.
                    skipIfFailed("datasets", () -> reader.readProjectOrFolderContent(rootObjectFqn));
                }
                // Runs in both modes, after the datasets pass when that pass is enabled.
                skipIfFailed("columns", () -> reader.readColumnsForProject(rootObjectFqn));
            } finally {
                // refresh the index even when a pass did not complete
                reader.triggerIndexRefresh();
            }
        });
    }
}
