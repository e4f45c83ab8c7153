/*
 * Lets users comment on catalog assets exactly when the catalog says they can view them. The check
 * runs canView for the commenting user through UserClientService.doAs, and a false answer becomes
 * CommentPermissionDeniedException.
 */
package com.quabevel.comment.infrastructure.catalog;

import com.quabevel.comment.api.exception.CommentPermissionDeniedException;
import com.quabevel.comment.core.application.CommentPermissionProvider;
import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.user.api.UserClientService;
import com.google.inject.Inject;
import com.google.inject.Provider;

/** Comments on catalog assets, by asset id: whoever can view the asset may comment on it. */
public class CatalogCommentPermissionProvider implements CommentPermissionProvider {

    /**
     * Stored as the comments' type and used by CommentPermissionChecker as this provider's key.
     */
    public static final String TYPE = "CATALOG";

    // A provider, because editing an asset's content re-anchors its comments through this service.
    private final Provider<CatalogApplicationService> catalog;
    private final UserClientService userService;

    @Inject
    public CatalogCommentPermissionProvider(final Provider<CatalogApplicationService> catalog, final UserClientService userService) {
        this.catalog = catalog;
        this.userService = userService;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public void checkReadAllowed(final String userId, final String entityId) {
        // The catalog service is fetched through catalog.get() at call time. canView is evaluated
        // inside doAs for userId, not for the thread's current user.
        if (!userService.doAs(userId, () -> catalog.get().canView(entityId))) {
            throw new CommentPermissionDeniedException("You don't have access to the catalog item " + entityId);
        }
    }
}
