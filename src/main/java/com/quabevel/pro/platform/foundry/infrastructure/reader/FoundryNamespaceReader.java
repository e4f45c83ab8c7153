/*
 * Every public method reads the full list of project paths again through
 * FoundryJdbcMetadataReader, so nothing is kept between calls. Each path is split into space and
 * project segments by FoundryPathUtil. Each segment is then turned into an object name with
 * DbObjectNameUtil, using the quoter of the given context. Spaces and projects are sorted
 * case-insensitively first, then case-sensitively, except in the grouped read, which keeps listing
 * order.
 */
package com.quabevel.pro.platform.foundry.infrastructure.reader;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.foundry.core.identifier.FoundryPathUtil;
import com.quabevel.pro.platform.foundry.core.model.FoundryProject;
import com.quabevel.pro.platform.foundry.core.model.FoundrySpace;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reads the Foundry namespace (spaces and projects) from the project paths
 * listed by the JDBC metadata reader.
 */
public final class FoundryNamespaceReader {

    private FoundryNamespaceReader() {
    }

    public static List<FoundrySpace> readSpaces(MetadataReaderContext context) {
        var quoter = context.getQuoter();
        // Several projects in one space produce the same space segment, and distinct reduces them
        // to one. For example, paths for two projects in one space yield a single space.
        return readProjectPaths(context).stream()
                .map(FoundryPathUtil::getSpaceSegment)
                .distinct()
                .sorted(CommonStringUtils::compareCaseInsensitiveThenSensitive)
                .map(spaceSegment -> new FoundrySpace(FoundrySpace.fqn(DbObjectNameUtil.readDbObjectName(spaceSegment, quoter))))
                .toList();
    }

    public static List<FoundryProject> readProjectsForSpace(DbObjectFqn spaceFqn, MetadataReaderContext context) {
        var quoter = context.getQuoter();
        // The unquoted space name is compared to the raw segment with equals, so a space segment
        // that differs only in letter case does not match.
        var spaceName = spaceFqn.getObjectNameOrThrow().getUnquotedName();
        return readProjectPaths(context).stream()
                .filter(projectPath -> FoundryPathUtil.getSpaceSegment(projectPath).equals(spaceName))
                .map(FoundryPathUtil::getProjectSegment)
                .sorted(CommonStringUtils::compareCaseInsensitiveThenSensitive)
                .map(projectSegment -> new FoundryProject(
                        FoundryProject.fqn(spaceFqn, DbObjectNameUtil.readDbObjectName(projectSegment, quoter))))
                .toList();
    }

    /**
     * Reads the spaces and their projects in one pass over the project paths,
     * keeping the order in which the spaces are first listed.
     */
    public static Map<FoundrySpace, List<FoundryProject>> readProjectsBySpace(MetadataReaderContext context) {
        var quoter = context.getQuoter();
        Map<FoundrySpace, List<FoundryProject>> projectsBySpace = new LinkedHashMap<>();
        // A LinkedHashMap keeps spaces in first-listed order, and projects keep their listing
        // order within each space. Unlike the single-level reads, no sorting or duplicate removal
        // is applied here.
        readProjectPaths(context).stream()
                .collect(Collectors.groupingBy(
                        FoundryPathUtil::getSpaceSegment,
                        LinkedHashMap::new,
                        Collectors.mapping(FoundryPathUtil::getProjectSegment, Collectors.toList())))
                .forEach((spaceSegment, projectSegments) -> {
                    var spaceFqn = FoundrySpace.fqn(DbObjectNameUtil.readDbObjectName(spaceSegment, quoter));
                    projectsBySpace.put(new FoundrySpace(spaceFqn), projectSegments.stream()
                            .map(projectSegment -> new FoundryProject(
                                    FoundryProject.fqn(spaceFqn, DbObjectNameUtil.readDbObjectName(projectSegment, quoter))))
                            .toList());
                });
        return projectsBySpace;
    }

    private static List<String> readProjectPaths(MetadataReaderContext context) {
        // A new JDBC metadata reader is built for every call, using the given context.
        try {
            // A SQLException from the JDBC reader is rethrown wrapped in QuabevelRuntimeException.
            return new FoundryJdbcMetadataReader(context).readProjectPaths();
        } catch (SQLException e) {
            throw new QuabevelRuntimeException(e);
        }
    }
}
