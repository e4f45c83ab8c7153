package com.quabevel.pro.dbbrowser.core.service;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.dbbrowser.api.DbTreeApplicationService;
import com.quabevel.pro.dbbrowser.api.representations.DbTreeNodeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.DbTreeRepresentation;
import com.quabevel.pro.dbbrowser.core.domain.model.SessionService;
import com.quabevel.pro.dbbrowser.core.mappers.ConnectionParametersMapper;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.api.dbtree.ViewBuilderPreferences;
import com.quabevel.pro.platform.commonapi.PlatformInstance;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;
import com.quabevel.pro.platform.commonapi.preference.PlatformPluginPreferenceContribution;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.api.PreferenceValueGetter;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import jakarta.inject.Inject;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Opens the connection's platform instance on every call; the tree's node ids live in the platform's
 * connection cache, so they hold across calls.
 */
public class DbTreeApplicationServiceImpl implements DbTreeApplicationService {
    private static final long ROOT_NODE_ID = 0L;

    private final DatabaseConnectionInfoApplicationService connectionInfoService;
    private final PlatformRegistry platformRegistry;
    private final ConnectionParametersMapper connectionParametersMapper;
    private final PreferenceService preferenceService;
    private final SessionService sessionService;

    @Inject
    public DbTreeApplicationServiceImpl(final DatabaseConnectionInfoApplicationService connectionInfoService,
                                        final PlatformRegistry platformRegistry,
                                        final ConnectionParametersMapper connectionParametersMapper,
                                        final PreferenceService preferenceService,
                                        final SessionService sessionService) {
        this.connectionInfoService = connectionInfoService;
        this.platformRegistry = platformRegistry;
        this.connectionParametersMapper = connectionParametersMapper;
        this.preferenceService = preferenceService;
        this.sessionService = sessionService;
    }

    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Override
    public DbTreeRepresentation getDbTree(final String connectionId, final DbTreeType type, final String sessionId) {
        final DatabaseConnectionInfoRepresentation connectionInfo = connectionInfoService.getExistingById(connectionId);
        final Map<String, Object> overrides = CommonStringUtils.isBlank(sessionId)
                ? Map.of() : sessionService.getExistingById(sessionId).getPreferenceOverrides();
        final DbTreeView view = platformInstance(connectionInfo).getDbTreeView(preferences(overrides), type);
        final DbTreeNodeRepresentation root = new DbTreeNodeRepresentation(ROOT_NODE_ID, connectionInfo.getName(),
                null, false, false, view.nodes().stream().map(DbTreeApplicationServiceImpl::map).toList());
        return new DbTreeRepresentation(root, view.focusedNodeId());
    }

    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Nullable
    @Override
    public DbTreeNodeRepresentation refreshCatalog(final String connectionId, final DbTreeType type, final long nodeId,
                                                   final boolean lazyRefresh) {
        final TreeNodeView<TreeEntityView, Long> node = platformInstance(connectionInfoService.getExistingById(connectionId))
                .refreshNode(nodeId, preferences(Map.of()), lazyRefresh, type);
        return node == null ? null : map(node);
    }

    private PlatformInstance platformInstance(final DatabaseConnectionInfoRepresentation connectionInfo) {
        // Every platform plug-in's instance has the tree, beyond what the common interface offers.
        return (PlatformInstance) platformRegistry.getExistingById(connectionInfo.getPlatform())
                .createPlatformInstance(connectionInfo.getId(), connectionParametersMapper.map(connectionInfo));
    }

    private ViewBuilderPreferences preferences(final Map<String, Object> overrides) {
        return ViewBuilderPreferences.builder()
                .hideUnnecessaryCategories(preferenceService.getValue(PreferenceValueGetter
                        .builder(PlatformPluginPreferenceContribution.HIDE_UNNECESSARY_NODES)
                        .preferenceOverrides(overrides).build()))
                .hideEmptyCategories(preferenceService.getValue(PreferenceValueGetter
                        .builder(PlatformPluginPreferenceContribution.HIDE_EMPTY_CATEGORIES)
                        .preferenceOverrides(overrides).build()))
                .build();
    }

    private static DbTreeNodeRepresentation map(final TreeNodeView<TreeEntityView, Long> node) {
        final TreeEntityView value = node.getValue();
        return new DbTreeNodeRepresentation(node.getId(), value.getLabel(), value.getExtraText(), value.isCategory(),
                value.isLazy(), node.getChildren().stream().map(DbTreeApplicationServiceImpl::map).toList());
    }
}
