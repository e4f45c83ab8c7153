/*
 * Models a Redshift materialized view: its FQN, description, SQL source, an optional table FQN,
 * and replaceable properties. Both the constructor and the static fqn helper require the FQN to
 * run from database to schema to materialized view. generateCreate hands this object to
 * RedshiftMaterializedViewDdlGenerator, and generateDrop builds a DROP MATERIALIZED VIEW statement
 * from the SQL path the metadata reader provides. The nested builder only collects values, so the
 * FQN check happens when build() calls the constructor.
 */
package com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.HasDescription;
import com.quabevel.pro.platform.api.model.View;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.api.model.sqlgenerator.Creatable;
import com.quabevel.pro.platform.api.model.sqlgenerator.Droppable;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.drop.DefaultDropSqlGenerator;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.RedshiftDbObjectWithColumns;
import com.quabevel.pro.platform.redshift.core.sql.sqlgenerator.create.fullsource.RedshiftMaterializedViewDdlGenerator;

import java.util.List;

import javax.annotation.Nullable;

public class RedshiftMaterializedView
        implements View, RedshiftDbObjectWithColumns, HasDescription, Creatable, Droppable {
    private final DbObjectFqn fqn;
    private final String description;
    private final String source;
    @Nullable
    private final DbObjectFqn tableFqn;
    /**
     * Not final, unlike the other fields; setProperties can swap it after construction, and later
     * DDL generation sees the new value.
     */
    private RedshiftMaterializedViewProperties properties;

    public RedshiftMaterializedView(
            DbObjectFqn fqn,
            String description,
            String source,
            @Nullable DbObjectFqn tableFqn,
            RedshiftMaterializedViewProperties properties) {
        // Checking here means every instance, including those from the builder, holds a verified
        // FQN. A null fqn throws NullPointerException at the verify call.
        this.fqn = verifyMaterializedViewFqn(fqn);
        this.description = description;
        this.source = source;
        this.tableFqn = tableFqn;
        this.properties = properties;
    }

    public static DbObjectFqn fqn(DbObjectFqn schemaFqn, DbObjectName viewName) {
        // Appends the view name as a MATERIALIZED_VIEWS component to the schema FQN, then verifies
        // the result; for example, the schema db.public plus sales_mv gives db.public.sales_mv.
        return verifyMaterializedViewFqn(schemaFqn.append(new FqnComponent(viewName, EntityCategory.MATERIALIZED_VIEWS)));
    }

    @Override
    public String generateCreate(MetadataReader metadataReader) {
        // A new generator is made on each call, so the DDL always reflects the current properties.
        return new RedshiftMaterializedViewDdlGenerator(this).generate();
    }

    @Override
    public String generateDrop(MetadataReader metadataReader) {
        // The metadata reader is used only to resolve this view's SQL path.
        return DefaultDropSqlGenerator.generateDrop("MATERIALIZED VIEW", getSqlPath(metadataReader));
    }

    private static DbObjectFqn verifyMaterializedViewFqn(DbObjectFqn fqn) {
        // Requires a database component, then a schema, then a leaf from the listed categories,
        // here only MATERIALIZED_VIEWS.
        return fqn.verify(EntityCategory.DATABASES, EntityCategory.SCHEMAS, List.of(EntityCategory.MATERIALIZED_VIEWS));
    }

    public static RedshiftMaterializedViewBuilder builder() {
        return new RedshiftMaterializedViewBuilder();
    }

    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getSource() {
        return source;
    }

    /**
     * Null when the view has no associated table FQN.
     */
    @Nullable
    public DbObjectFqn getTableFqn() {
        return tableFqn;
    }

    public RedshiftMaterializedViewProperties getProperties() {
        return properties;
    }

    public void setProperties(final RedshiftMaterializedViewProperties properties) {
        this.properties = properties;
    }

    /**
     * Fields stay null until set, and build() passes them through unchanged, so withFqn is
     * required for build() to succeed.
     */
    public static class RedshiftMaterializedViewBuilder {
        private DbObjectFqn fqn;
        private String description;
        private String source;
        private DbObjectFqn tableFqn;
        private RedshiftMaterializedViewProperties properties;

        /**
         * Package-private; callers outside the package obtain a builder through
         * RedshiftMaterializedView.builder().
         */
        RedshiftMaterializedViewBuilder() {}

        public RedshiftMaterializedViewBuilder withFqn(final DbObjectFqn fqn) {
            this.fqn = fqn;
            return this;
        }

        public RedshiftMaterializedViewBuilder withDescription(final String description) {
            this.description = description;
            return this;
        }

        public RedshiftMaterializedViewBuilder withSource(final String source) {
            this.source = source;
            return this;
        }

        public RedshiftMaterializedViewBuilder withTableFqn(@Nullable final DbObjectFqn tableFqn) {
            this.tableFqn = tableFqn;
            return this;
        }

        public RedshiftMaterializedViewBuilder withProperties(final RedshiftMaterializedViewProperties properties) {
            this.properties = properties;
            return this;
        }

        public RedshiftMaterializedView build() {
            return new RedshiftMaterializedView(this.fqn, this.description, this.source, this.tableFqn, this.properties);
        }

        @Override
        public String toString() {
            // Prints every collected field, including null ones, so an incomplete builder can be
            // inspected.
            return "RedshiftMaterializedView.RedshiftMaterializedViewBuilder(fqn=" + this.fqn + ", description=" + this.description + ", source=" + this.source + ", tableFqn=" + this.tableFqn + ", properties=" + this.properties + ")";
        }
    }
}
