/*
 * Checks a user's right to create, edit or delete comments by delegating to the
 * CommentPermissionProvider registered for the comment's type. Providers arrive as an injected set
 * and are indexed once by type. An unknown type is refused with CommentPermissionDeniedException
 * rather than allowed.
 */
package com.quabevel.comment.core.application;

import com.quabevel.comment.api.representation.CommentDetailsUpdateRepresentation;
import com.quabevel.comment.api.exception.CommentPermissionDeniedException;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Whoever may see an entity may comment on it; the provider of the comment type decides who that is. */
class CommentPermissionChecker {

    private final Map<String, CommentPermissionProvider> providers;

    @Inject
    CommentPermissionChecker(final Set<CommentPermissionProvider> providers) {
        // Collectors.toMap throws IllegalStateException if two providers report the same type, so
        // each type must be bound only once.
        this.providers = providers.stream().collect(Collectors.toMap(CommentPermissionProvider::type, Function.identity()));
    }

    /**
     * The denial for an unsupported type uses the same exception as a denied user, so callers
     * handle both the same way.
     */
    CommentPermissionProvider getProvider(final String type) {
        final var provider = providers.get(type);
        if (provider == null) {
            throw new CommentPermissionDeniedException("Comments of type %s are not supported".formatted(type));
        }
        return provider;
    }

    /**
     * Creation, update and delete all pass exactly when the provider's read check passes for the
     * entity.
     */
    void checkCreationAllowed(final String type, final String entityId, final String userId, final Map<String, Object> details) {
        getProvider(type).checkReadAllowed(userId, entityId);
    }

    void checkUpdateAllowed(final String type, final String entityId, final String userId,
                            final List<CommentDetailsUpdateRepresentation> updates) {
        getProvider(type).checkReadAllowed(userId, entityId);
    }

    void checkDeleteAllowed(final String type, final String entityId, final String userId) {
        getProvider(type).checkReadAllowed(userId, entityId);
    }
}
