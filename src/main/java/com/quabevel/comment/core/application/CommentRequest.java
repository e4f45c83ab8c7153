package com.quabevel.comment.core.application;

import com.quabevel.comment.core.domain.model.CommentStatus;

import java.util.Map;

import javax.annotation.Nullable;

/** What a client asks to store, before the comment has an id, author or times. */
record CommentRequest(String type, String entityId, @Nullable String parentId, String content,
                      @Nullable CommentStatus status, @Nullable Map<String, Object> details) {
}
