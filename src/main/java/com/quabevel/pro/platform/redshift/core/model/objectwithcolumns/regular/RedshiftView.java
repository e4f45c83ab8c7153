/*
 * Immutable model of a view or system view in a schema, with Lombok getters for the fqn and the
 * optional catalog details. The constructor runs the fqn through verify with the path database,
 * then schema, then view or system view, and stores the fqn that verify returns.
 */
package com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular;

import com.quabevel.pro.platform.api.model.HasDescription;
import com.quabevel.pro.platform.api.model.View;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.RedshiftDbObjectWithColumns;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * A view of a Redshift schema; description, source and the late-binding flag are null unless read.
 */
@Getter
public class RedshiftView implements View, RedshiftDbObjectWithColumns, HasDescription {
    private final DbObjectFqn fqn;
    @Nullable
    private final String description;
    @Nullable
    private final String source;
    /**
     * Boxed so that null can mean the flag was never read, while true and false are both real
     * catalog answers.
     */
    @Nullable
    private final Boolean isNoSchemaBinding;

    public RedshiftView(DbObjectFqn fqn, @Nullable String description, @Nullable String source,
            @Nullable Boolean isNoSchemaBinding) {
        this.fqn = fqn.verify(EntityCategory.DATABASES, EntityCategory.SCHEMAS,
                List.of(EntityCategory.VIEWS, EntityCategory.SYSTEM_VIEWS));
        this.description = description;
        this.source = source;
        this.isNoSchemaBinding = isNoSchemaBinding;
    }
}
