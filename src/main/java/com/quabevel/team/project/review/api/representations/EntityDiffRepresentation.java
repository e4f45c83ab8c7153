/*
 * Pairs two versions of one entity, each with id, name and text, together with its review
 * comments.
 */
package com.quabevel.team.project.review.api.representations;

import java.util.Collection;

import lombok.Value;

/** An entity of the project beside its published version (null when it is new) and its comments. */
@Value
public class EntityDiffRepresentation {
    Entity original;
    Entity modified;
    Collection<ProjectReviewCommentRepresentation> comments;

    @Value
    public static class Entity {
        String id;
        String name;
        String content;
    }
}
