package com.quabevel.pro.platform.foundry.core.identifier;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.foundry.core.Messages;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Utilities for Foundry path-based object identifiers (e.g. {@code /space/project}).
 */
public final class FoundryPathUtil {

    /** The Foundry path separator. */
    public static final String PATH_SEPARATOR = "/";

    /** A Foundry project path has exactly two segments. */
    private static final int PROJECT_PATH_SEGMENT_COUNT = 2;

    private FoundryPathUtil() {
    }

    /** Returns the {@code <space>} segment of a {@code /<space>/<project>} project path. */
    public static String getSpaceSegment(String projectPath) {
        // This throws QuabevelRuntimeException unless the path has exactly two non-blank segments.
        // "/a/b" and "a//b/" both give space "a" and project "b".
        return segmentsOfProjectPath(projectPath).get(0);
    }

    /** Returns the {@code <project>} segment of a {@code /<space>/<project>} project path. */
    public static String getProjectSegment(String projectPath) {
        return segmentsOfProjectPath(projectPath).get(1);
    }

    /**
     * Composes the internal {@code /<space>/<project>} path used to identify a Foundry project.
     */
    public static String composeProjectPath(String spaceName, String projectName) {
        // Names are concatenated as given, without escaping. A name containing "/" produces extra
        // segments, and getSpaceSegment rejects such a path.
        return PATH_SEPARATOR + spaceName + PATH_SEPARATOR + projectName;
    }

    /**
     * Composes the internal {@code /<space>/<project>} path from the first two FQN components
     * (space, project), excluding any folder components beyond them.
     */
    public static String composeProjectPath(DbObjectFqn fqn) {
        final List<FqnComponent> components = fqn.getComponents();
        // Fewer than two components throws. Components after the second, such as folders, are
        // ignored, and unquoted names are used.
        if (components.size() < PROJECT_PATH_SEGMENT_COUNT) {
            throw new QuabevelRuntimeException(Messages.getUnexpectedProjectFqnMessage(fqn));
        }
        return composeProjectPath(
                components.get(0).getObjectName().getUnquotedName(),
                components.get(1).getObjectName().getUnquotedName());
    }

    /**
     * Composes a Compass path from all FQN components, e.g. {@code /a/b}.
     */
    public static String composeCompassPath(DbObjectFqn fqn) {
        // Components [a, b] give "/a/b". An FQN with no components gives "/".
        return PATH_SEPARATOR + fqn.getComponents().stream()
                .map(component -> component.getObjectName().getUnquotedName())
                .collect(Collectors.joining(PATH_SEPARATOR));
    }

    /**
     * The portion of {@code fullPath} below {@code basePath}. Empty when {@code fullPath} is not
     * strictly inside {@code basePath}, so a result is always a non-empty child-relative path.
     */
    public static Optional<String> getRelativePath(String basePath, String fullPath) {
        final String prefix = basePath + PATH_SEPARATOR;
        // The prefix includes the separator, so base "/s/p" does not match "/s/pq/x". The length
        // check rejects "/s/p/" itself. "/s/p/f/d" gives "f/d", and a null fullPath gives empty.
        if (fullPath != null && fullPath.startsWith(prefix) && (fullPath.length() != prefix.length())) {
            return Optional.of(fullPath.substring(prefix.length()));
        }
        return Optional.empty();
    }

    /**
     * For a relative path of the form {@code a/b/c}, returns its first segment {@code a};
     * empty when the path has no separator after a non-empty first segment.
     */
    public static Optional<String> childFolderSegment(String parentRelativePath) {
        // Requiring separator > 0 excludes a leading "/". "f/d" gives "f", while "d" and "/d" give
        // empty. parentRelativePath must not be null.
        final int separator = parentRelativePath.indexOf(PATH_SEPARATOR);
        return (separator > 0)
                ? Optional.of(parentRelativePath.substring(0, separator))
                : Optional.empty();
    }

    /**
     * Escapes backslash, {@code _} and {@code %} so the path can be used literally in a
     * {@code LIKE} metadata pattern.
     */
    public static String escapeMetadataPattern(String path) {
        if (CommonStringUtils.isBlank(path)) {
            return path;
        }
        // Backslash is escaped first. Otherwise the backslashes added for "_" and "%" would be
        // doubled again. Example: "a_b%" becomes "a\_b\%". Blank or null input is returned
        // unchanged.
        return path.replace("\\", "\\\\")
                .replace("_", "\\_")
                .replace("%", "\\%");
    }

    /** Splits a path into its non-blank segments. A blank or {@code null} path yields no segments. */
    public static List<String> splitSegments(String path) {
        if (CommonStringUtils.isBlank(path)) {
            return List.of();
        }
        // Blank segments from leading, trailing or repeated separators are dropped. "/a//b/" gives
        // [a, b].
        return Arrays.stream(path.split(PATH_SEPARATOR))
                .filter(segment -> !CommonStringUtils.isBlank(segment))
                .toList();
    }

    private static List<String> segmentsOfProjectPath(String projectPath) {
        final List<String> segments = splitSegments(projectPath);
        // This requires exactly two segments. Both getSpaceSegment and getProjectSegment rely on
        // this for their get(0) and get(1) calls.
        if (segments.size() != PROJECT_PATH_SEGMENT_COUNT) {
            throw new QuabevelRuntimeException(Messages.getUnexpectedProjectIdentifierMessage(projectPath));
        }
        return segments;
    }

}
