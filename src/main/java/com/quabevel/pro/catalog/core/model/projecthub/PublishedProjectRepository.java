/*
 * Storage of project hub projects: lookups by id, by name and by package, plus single and batch
 * forms of save, update and remove that callers pick by how many projects they change.
 */
package com.quabevel.pro.catalog.core.model.projecthub;

import java.util.Collection;
import java.util.Optional;

/** The projects of the project hub; removal is soft. */
public interface PublishedProjectRepository {

    Optional<PublishedProject> getById(String publishedProjectId);

    /**
     * includeDeleted decides whether a project that was removed softly can still be returned.
     */
    Optional<PublishedProject> getById(String publishedProjectId, boolean includeDeleted);

    Collection<PublishedProject> getByIds(Collection<String> publishedProjectIds);

    /** The projects whose package is the name or a '/'-separated prefix of it. */
    Collection<PublishedProject> findByPackageName(String packageName);

    Optional<PublishedProject> getByName(String projectName);

    Optional<PublishedProject> getByPackageName(String packageName);

    void save(PublishedProject publishedProject);

    void saveAll(Collection<PublishedProject> publishedProjects);

    void update(PublishedProject publishedProject);

    void updateAll(Collection<PublishedProject> publishedProjects);

    void remove(String publishedProjectId);

    void remove(Collection<String> publishedProjectIds);
}
