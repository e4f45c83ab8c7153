/*
 * Converts between catalog FQNs and the agent's paths. buildFqn joins a root from workspaceRootFqn
 * with cleaned path parts, and toAgentFqn maps the current user's home path back to the personal
 * root. When supportsWorkspaces is false, every workspace gives "/" and toAgentFqn returns its
 * input.
 */
package com.quabevel.pro.catalog.core.agent;

import com.quabevel.pro.user.api.UserClientService;

import java.util.Locale;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * How the agent's catalog tools address the catalog. With workspaces, paths start at a workspace
 * root (PERSONAL, SHARED or PROJECT_HUB: "@Personal", "@Shared", "@Project Hub"); without them, at
 * the catalog root "/".
 */
public record CatalogWorkspaceConfig(boolean supportsWorkspaces, boolean supportsProjectHub) {
    private static final String USERS_PATH = "/Users/";

    public String workspaceRootFqn(String workspace) {
        if (!supportsWorkspaces) {
            return "/";
        }
        // Case-insensitive under Locale.ROOT, so "personal" works in any default locale; any other
        // name, "LEGACY" included, throws IllegalArgumentException.
        return switch (workspace.toUpperCase(Locale.ROOT)) {
            case "PERSONAL" -> "@Personal";
            case "SHARED" -> "@Shared";
            case "PROJECT_HUB" -> "@Project Hub";
            default -> throw new IllegalArgumentException("Unknown workspace '%s'".formatted(workspace));
        };
    }

    /** The workspace root, then the project path, then the path inside the project. */
    public String buildFqn(String workspace, @Nullable String projectPath, @Nullable String path) {
        String root = workspaceRootFqn(workspace);
        // Drops the slash of a "/" root so the joins below don't double it; "@Personal" stays as
        // is.
        StringBuilder fqn = new StringBuilder(root.endsWith("/") ? root.substring(0, root.length() - 1) : root);
        // Null, blank or slash-only parts add nothing; for example, ("PERSONAL", "/Proj/", "a/b")
        // gives "@Personal/Proj/a/b".
        Stream.of(projectPath, path)
                .filter(part -> part != null && !part.isBlank())
                .map(CatalogWorkspaceConfig::trimSlashes)
                .filter(part -> !part.isEmpty())
                .forEach(part -> fqn.append('/').append(part));
        // Empty only when the root was "/" and every part was dropped, which yields "/" again.
        return fqn.isEmpty() ? "/" : fqn.toString();
    }

    /** A path in the current user's home ("/Users/name/...") as the PERSONAL workspace names it; other paths stay. */
    public String toAgentFqn(String fqn, String workspace, UserClientService userClientService) {
        // Paths already starting with '@' pass through unchanged, as do null and any workspace
        // other than PERSONAL.
        if (!supportsWorkspaces || fqn == null || fqn.startsWith("@") || !"PERSONAL".equalsIgnoreCase(workspace)) {
            return fqn;
        }
        // The home must match whole segments: with username "u1", "/Users/u1/x" becomes
        // "@Personal/x" and "/Users/u1" becomes "@Personal", while "/Users/u10" stays. With no
        // current user, the path is returned as is.
        return userClientService.currentUser()
                .map(user -> USERS_PATH + user.getUsername())
                .filter(home -> fqn.equals(home) || fqn.startsWith(home + "/"))
                .map(home -> "@Personal" + fqn.substring(home.length()))
                .orElse(fqn);
    }

    /**
     * Strips whitespace first, then every leading and trailing slash, so " //a/b// " becomes
     * "a/b"; inner slashes stay.
     */
    private static String trimSlashes(String part) {
        String trimmed = part.strip();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
