/*
 * Persists whole ProjectReview objects as JSON in the data column of project_review. The id,
 * project_id and status columns are kept beside the JSON so rows can be found without parsing it.
 * The default methods convert with the nested Json helper and delegate to the raw SQL methods
 * below.
 */
package com.quabevel.team.project.review.infrastructure.persistence;

import com.quabevel.team.project.review.core.model.ProjectReview;
import com.quabevel.team.project.review.core.model.ProjectReviewRepository;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/** A review is stored whole as JSON of its fields, with its project and status as columns. */
public interface JdbiProjectReviewRepository extends ProjectReviewRepository {

    @Override
    default void create(ProjectReview review) {
        // The status is written twice, as a column and inside the JSON; update rewrites both so
        // they stay in step.
        insert(review.getId(), review.getProjectId(), review.getStatus().name(), Json.write(review));
    }

    @Override
    default void update(ProjectReview review) {
        // project_id is written only on insert, so a review's project is never moved by an update.
        updateRow(review.getId(), review.getStatus().name(), Json.write(review));
    }

    @Override
    default Optional<ProjectReview> getReviewById(String reviewId) {
        // Empty when no row has the id.
        return dataById(reviewId).map(Json::read);
    }

    @Override
    default Collection<ProjectReview> getOwnAndIncomingForUser(String userId) {
        // Every review is read and parsed, then filtered in Java by takesPart; the cost grows with
        // the whole table, not with the user's reviews.
        return allData().stream().map(Json::read).filter(review -> review.takesPart(userId)).toList();
    }

    @Override
    default Collection<ProjectReview> getReviewsByProjectId(String projectId) {
        return dataByProject(projectId).stream().map(Json::read).toList();
    }

    @SqlUpdate("INSERT INTO project_review (id, project_id, status, data) VALUES (:id, :projectId, :status, :data)")
    void insert(@Bind("id") String id, @Bind("projectId") String projectId, @Bind("status") String status,
                @Bind("data") String data);

    @SqlUpdate("UPDATE project_review SET status = :status, data = :data WHERE id = :id")
    void updateRow(@Bind("id") String id, @Bind("status") String status, @Bind("data") String data);

    @SqlQuery("SELECT data FROM project_review WHERE id = :id")
    Optional<String> dataById(@Bind("id") String id);

    @SqlQuery("SELECT data FROM project_review WHERE project_id = :projectId")
    List<String> dataByProject(@Bind("projectId") String projectId);

    /**
     * Ordered by id, so the result order is the same on every call.
     */
    @SqlQuery("SELECT data FROM project_review ORDER BY id")
    List<String> allData();

    final class Json {
        /**
         * Only fields are serialized, at any visibility, and getters, setters and is-methods are
         * ignored. A value exists in the JSON only if it is stored in a field, and renaming a
         * field breaks reading rows already stored.
         */
        private static final ObjectMapper MAPPER = Jackson.newObjectMapper()
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        private Json() {
        }

        static String write(ProjectReview review) {
            try {
                return MAPPER.writeValueAsString(review);
            } catch (JsonProcessingException e) {
                // Wrapped as unchecked so the default repository methods can throw it without
                // declaring a checked exception.
                throw new UncheckedIOException(e);
            }
        }

        static ProjectReview read(String data) {
            try {
                return MAPPER.readValue(data, ProjectReview.class);
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
