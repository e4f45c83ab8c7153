/*
 * Holds one stored comment, mutable through setters so the service can edit it in place. Jdbi
 * builds it through the annotated constructor, parsing the details column from JSON. It reads the
 * comment back through the getters when binding, writing details as JSON.
 */
package com.quabevel.comment.core.domain.model;

import java.time.Instant;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.jdbi.v3.json.Json;

/** A comment on an entity of some type, or a reply to one when parentId is set; details anchor it in the entity's content. */
@Getter
@Setter
public class Comment {
    private String id;
    private String type;
    private String entityId;
    @Nullable private String parentId;
    private String userId;
    private String content;
    private CommentStatus status;
    @Nullable private Map<String, Object> details;
    private Instant createdAt;
    private Instant updatedAt;

    /**
     * Serves both the Lombok builder used on create and Jdbi's constructor mapper, which matches
     * result columns to these parameter names.
     */
    @Builder
    public Comment(String id, String type, String entityId, @Nullable String parentId, String userId, String content,
                   CommentStatus status, @Nullable @Json Map<String, Object> details, Instant createdAt, Instant updatedAt) {
        this.id = id;
        this.type = type;
        this.entityId = entityId;
        this.parentId = parentId;
        this.userId = userId;
        this.content = content;
        this.status = status;
        this.details = details;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    @Json
    @Nullable
    public Map<String, Object> getDetails() {
        return details;
    }
}
