package com.quabevel.comment.core.domain.model;

import java.util.Map;

import javax.annotation.Nullable;

import org.jdbi.v3.json.Json;

/** The anchor and status of one comment. */
public record CommentDetails(String id, CommentStatus status, @Nullable @Json Map<String, Object> details) {
}
