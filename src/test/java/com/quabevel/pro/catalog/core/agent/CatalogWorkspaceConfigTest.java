/*
 * Checks how CatalogWorkspaceConfig builds agent-facing paths. With both flags on, a workspace
 * name becomes an '@' display prefix, slashes are trimmed and blank parts dropped. With both flags
 * off, paths start at '/' and the workspace is ignored. toAgentFqn, with workspaces on, rewrites
 * the current user's home folder "/Users/<username>" as "@Personal".
 */
package com.quabevel.pro.catalog.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRepresentation;

import java.lang.reflect.Proxy;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class CatalogWorkspaceConfigTest {

    @Test
    void buildsWorkspacePathsAndNamesHomePathsAsPersonal() {
        CatalogWorkspaceConfig workspaces = new CatalogWorkspaceConfig(true, true);
        CatalogWorkspaceConfig flat = new CatalogWorkspaceConfig(false, false);

        // The folder "/DataOps/" and the path "/reports/q.sql" lose their outer slashes and are
        // joined under "@Personal". PROJECT_HUB becomes "@Project Hub", and the blank path " "
        // adds nothing.
        assertEquals("@Personal/DataOps/reports/q.sql", workspaces.buildFqn("PERSONAL", "/DataOps/", "/reports/q.sql"));
        assertEquals("@Project Hub/core", workspaces.buildFqn("PROJECT_HUB", "core", " "));
        // With workspaces off, the workspace name is ignored, and null parts alone give "/".
        assertEquals("/DataOps", flat.buildFqn("SHARED", "DataOps", null));
        assertEquals("/", flat.buildFqn("PERSONAL", null, null));

        UserClientService users = localUser();
        assertEquals("@Personal/DataOps", workspaces.toAgentFqn("/Users/local/DataOps", "PERSONAL", users));
        // "localhost" only starts with the username "local", so this path is not the user's home
        // and stays as it is.
        assertEquals("/Users/localhost/x", workspaces.toAgentFqn("/Users/localhost/x", "PERSONAL", users));
        assertEquals("/Users/local/DataOps", flat.toAgentFqn("/Users/local/DataOps", "PERSONAL", users));
    }

    /** The one user "local". */
    private static UserClientService localUser() {
        UserRepresentation user = new UserRepresentation();
        user.setUsername("local");
        // The proxy answers currentUser with the user "local" and returns null from every other
        // method.
        return (UserClientService) Proxy.newProxyInstance(UserClientService.class.getClassLoader(),
                new Class<?>[] {UserClientService.class},
                (proxy, method, args) -> "currentUser".equals(method.getName()) ? Optional.of(user) : null);
    }
}
