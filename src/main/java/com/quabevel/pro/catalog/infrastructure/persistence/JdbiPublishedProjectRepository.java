/*
 * Stores published projects in the published_project table with soft deletion: removal sets
 * is_deleted, and reads and updates skip flagged rows unless getById is asked to include them.
 * Lookups by name and by package name ignore case. Inserts and updates bind PublishedProject
 * properties by name through @BindBean, and the batch variants run one statement per element.
 */
package com.quabevel.pro.catalog.infrastructure.persistence;

import com.quabevel.pro.catalog.core.model.projecthub.PublishedProject;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProjectRepository;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProjectVersion;

import java.util.Collection;
import java.util.Optional;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.config.RegisterConstructorMappers;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

@RegisterConstructorMappers({
    @RegisterConstructorMapper(PublishedProjectVersion.class),
    @RegisterConstructorMapper(PublishedProject.class) })
public interface JdbiPublishedProjectRepository extends PublishedProjectRepository, SqlObject {
    @Override
    default Optional<PublishedProject> getById(@Bind("published_project_id") String publishedProjectId) {
        // Deleted projects are hidden by default.
        return getById(publishedProjectId, false);
    }

    @Override
    default Optional<PublishedProject> getById(String publishedProjectId, boolean includeDeleted) {
        Handle handle = getHandle();
        // deleted_clause is spliced into the SQL text rather than bound, so an empty string drops
        // the filter. findOne gives an empty Optional when no row matches.
        return handle.createQuery(
                        "SELECT * FROM published_project WHERE id=:published_project_id <deleted_clause>")
                .bind("published_project_id", publishedProjectId)
                .define("deleted_clause", includeDeleted ? "" : "AND is_deleted=FALSE")
                .mapTo(PublishedProject.class)
                .findOne();
    }

    // Unknown or deleted ids are left out, so the result can be smaller than the input.
    @Override
    @SqlQuery("SELECT * FROM published_project WHERE id IN (<published_project_ids>) AND is_deleted=FALSE")
    Collection<PublishedProject> getByIds(@BindList("published_project_ids") Collection<String> publishedProjectIds);

    // Matches a stored package equal to the input, or any stored package that is a prefix of it
    // ending at a '/': input a/b/c finds a, a/b and a/b/c but not a/bc.
    @Override
    @SqlQuery(
            """
            SELECT * FROM published_project
            WHERE (UPPER(package_name) = UPPER(:packageName)
                OR starts_with(UPPER(:packageName), UPPER(package_name) || '/'))
            AND is_deleted=FALSE""")
    Collection<PublishedProject> findByPackageName(String packageName);

    @Override
    @SqlQuery("SELECT * FROM published_project WHERE upper(name) = upper(:project_name) AND is_deleted=FALSE")
    Optional<PublishedProject> getByName(@Bind("project_name") String projectName);

    @Override
    @SqlQuery("SELECT * FROM published_project WHERE upper(package_name) = upper(:packageName) AND is_deleted=FALSE")
    Optional<PublishedProject> getByPackageName(String packageName);

    // The placeholders take their values from the id, name, packageName, description,
    // latestVersion and versionInfo properties.
    @Override
    @SqlUpdate("INSERT INTO published_project (id, name, package_name, description, latest_version, version_info) "
            + "VALUES (:id, :name, :packageName, :description, :latestVersion, :versionInfo)")
    void save(@BindBean PublishedProject publishedProject);

    @Override
    @SqlBatch("INSERT INTO published_project (id, name, package_name, description, latest_version, version_info) "
            + "VALUES (:id, :name, :packageName, :description, :latestVersion, :versionInfo)")
    void saveAll(@BindBean Collection<PublishedProject> publishedProjects);

    // Rows already marked deleted are not touched, so updating a removed project changes nothing
    // and raises no error.
    @Override
    @SqlUpdate("UPDATE published_project SET name=:name, package_name=:packageName, description=:description, "
            + "latest_version=:latestVersion, version_info=:versionInfo "
            + "WHERE id=:id AND is_deleted=FALSE")
    void update(@BindBean PublishedProject publishedProject);

    @Override
    @SqlBatch("UPDATE published_project SET name=:name, package_name=:packageName, description=:description, "
            + "latest_version=:latestVersion, version_info=:versionInfo "
            + "WHERE id=:id AND is_deleted=FALSE")
    void updateAll(@BindBean Collection<PublishedProject> publishedProjects);

    // There is no is_deleted condition, so an unknown id leaves the table unchanged and an id that
    // was already removed is simply flagged again.
    @Override
    @SqlUpdate("UPDATE published_project SET is_deleted=TRUE WHERE id=:published_project_id")
    void remove(@Bind("published_project_id") String publishedProjectId);

    // Marks every listed id in one statement.
    @Override
    @SqlUpdate("UPDATE published_project SET is_deleted=TRUE WHERE id IN (<published_project_ids>)")
    void remove(@BindList("published_project_ids") Collection<String> publishedProjectIds);
}
