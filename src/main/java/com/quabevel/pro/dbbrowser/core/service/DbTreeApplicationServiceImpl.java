/*
 * Serves the database tree of stored connections: it builds the tree, refreshes a node, finds the
 * node of an object named by its path, runs a command on a connection form, generates scripts for
 * selected nodes and starts indexing. Each method that takes a connection id loads the stored
 * connection, maps it to connection parameters and gets a platform instance, then delegates to
 * that instance. Node ids handed to the client are turned back into object names with getNodeFqn.
 * Tree preferences come from the preference service, with a session's overrides only in getDbTree.
 */
package com.quabevel.pro.dbbrowser.core.service;

import com.quabevel.amp.platformplugin.connectioninfo.UserAndConnection;
import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoRepresentation;
import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoSecurityUtils;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.dbbrowser.api.DbTreeApplicationService;
import com.quabevel.pro.dbbrowser.api.representations.DbTreeNodeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.DbTreeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.GeneratedScriptRepresentation;
import com.quabevel.pro.dbbrowser.core.domain.model.SessionService;
import com.quabevel.pro.dbbrowser.core.mappers.ConnectionParametersMapper;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.api.dbtree.ViewBuilderPreferences;
import com.quabevel.pro.platform.api.dbtree.action.ExecutableScriptWithOverrides;
import com.quabevel.pro.platform.api.dbtree.action.GeneratedSqlScript;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.DbObjectWithColumns;
import com.quabevel.pro.platform.api.model.HasOverrides;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.api.model.sqlgenerator.Deletable;
import com.quabevel.pro.platform.api.model.sqlgenerator.Droppable;
import com.quabevel.pro.platform.api.model.sqlgenerator.Insertable;
import com.quabevel.pro.platform.api.model.sqlgenerator.Renamable;
import com.quabevel.pro.platform.api.model.sqlgenerator.Updatable;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.DdlReaderProvider;
import com.quabevel.pro.platform.commonapi.MetadataReaderCall;
import com.quabevel.pro.platform.commonapi.MetadataReaderMode;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.PlatformInstance;
import com.quabevel.pro.platform.commonapi.connection.CommandConnect;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeSubTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.util.FqnPath;
import com.quabevel.pro.platform.commonapi.indexing.EntityPathNode;
import com.quabevel.pro.platform.commonapi.indexing.EntityToIndex;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.CustomSqlScriptGenerator;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.ExecutableSqlScript;
import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;
import com.quabevel.pro.platform.commonapi.preference.PlatformPluginPreferenceContribution;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.api.PreferenceValueGetter;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the connection's platform instance on every call; the tree's node ids live in the platform's
 * connection cache, so they hold across calls.
 */
public class DbTreeApplicationServiceImpl implements DbTreeApplicationService {
    /**
     * Used only by indexConnection, to log the start and the failure of indexing.
     */
    private static final Logger log = LoggerFactory.getLogger(DbTreeApplicationServiceImpl.class);
    /**
     * Id of the root node that getDbTree builds itself around the platform's top nodes, labelled
     * with the connection name.
     */
    private static final long ROOT_NODE_ID = 0L;
    /**
     * Stripped from a command to get the tree action, e.g. "db-browser.tree.drop" gives "drop"; a
     * command without it is used whole.
     */
    private static final String TREE_COMMAND_PREFIX = "db-browser.tree.";
    // At most two levels, such as a database and a schema in it, are indexed at once.
    private static final int MAX_PATH_TO_INDEX = 2;

    private final DatabaseConnectionInfoApplicationService connectionInfoService;
    private final PlatformRegistry platformRegistry;
    private final ConnectionParametersMapper connectionParametersMapper;
    private final PreferenceService preferenceService;
    /**
     * Read only in getDbTree, for a session's preference overrides.
     */
    private final SessionService sessionService;
    /**
     * Gives the current user id for the indexing log lines.
     */
    private final UserClientService userClientService;

    @Inject
    public DbTreeApplicationServiceImpl(final DatabaseConnectionInfoApplicationService connectionInfoService,
                                        final PlatformRegistry platformRegistry,
                                        final ConnectionParametersMapper connectionParametersMapper,
                                        final PreferenceService preferenceService,
                                        final SessionService sessionService,
                                        final UserClientService userClientService) {
        this.connectionInfoService = connectionInfoService;
        this.platformRegistry = platformRegistry;
        this.connectionParametersMapper = connectionParametersMapper;
        this.preferenceService = preferenceService;
        this.sessionService = sessionService;
        this.userClientService = userClientService;
    }

    /**
     * The platform's top nodes become children of a root labelled with the connection name, and
     * the platform's focused node id is passed on; with a session, its overrides decide which
     * categories are hidden.
     */
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Override
    public DbTreeRepresentation getDbTree(final String connectionId, final DbTreeType type, final String sessionId) {
        final DatabaseConnectionInfoRepresentation connectionInfo = connectionInfoService.getExistingById(connectionId);
        // A blank session id means stored preferences only; a non-blank id of a session that
        // SessionService does not hold fails with "Session not found" instead of falling back.
        final Map<String, Object> overrides = CommonStringUtils.isBlank(sessionId)
                ? Map.of() : sessionService.getExistingById(sessionId).getPreferenceOverrides();
        final DbTreeView view = platformInstance(connectionInfo).getDbTreeView(preferences(overrides), type);
        // The root is not a category, not lazy and has no extra text, count or error; its children
        // are mapped recursively.
        final DbTreeNodeRepresentation root = new DbTreeNodeRepresentation(ROOT_NODE_ID, connectionInfo.getName(),
                null, false, false, null, null, view.nodes().stream().map(DbTreeApplicationServiceImpl::map).toList());
        return new DbTreeRepresentation(root, view.focusedNodeId());
    }

    /**
     * Reloads one node through the platform, passing lazyRefresh on, and maps its subtree; null
     * when the platform returns no node. Preferences are read here without session overrides.
     */
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Nullable
    @Override
    public DbTreeNodeRepresentation refreshCatalog(final String connectionId, final DbTreeType type, final long nodeId,
                                                   final boolean lazyRefresh) {
        final TreeNodeView<TreeEntityView, Long> node = platformInstance(connectionInfoService.getExistingById(connectionId))
                .refreshNode(nodeId, preferences(Map.of()), lazyRefresh, type);
        return node == null ? null : map(node);
    }

    /**
     * Finds the tree node of the object named by names, outermost first, such as ["db", "public",
     * "orders"]. Each candidate category path with that many levels is tried in turn: the names
     * are paired with its categories, turned into an fqn and navigated to, and the first
     * navigation whose focused node is exactly that object wins. Otherwise the failure names the
     * node the first tried path reached, or asks for a refresh when no path fitted.
     */
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Override
    public DbTreeRepresentation navigateToObject(final String connectionId, final List<String> names) {
        final PlatformInstance instance = platformInstance(connectionInfoService.getExistingById(connectionId));
        final PlatformInfo platformInfo = instance.getPlatformInfo();
        // Only paths from the top of the tree (the databases, not a table's columns) name an object by all its names.
        final List<EntityCategory> topCategories = platformInfo.getCategoryTree().roots().stream()
                .flatMap(root -> root.getChildren().stream()).map(TreeNodeView::getValue).toList();
        DbTreeSubTreeView deepest = null;
        // Paths are keyed by dot count: three names have two dots and use key 2. A level with no
        // paths skips the loop and ends in the refresh message.
        for (FqnPath path : platformInfo.getPathsByDotLevel().getOrDefault(names.size() - 1, List.of())) {
            if (!topCategories.contains(path.categories().getFirst())) {
                continue;
            }
            // The i-th name is paired with the path's i-th category, so the path needs a category
            // for every name.
            final DbObjectFqn target = instance.entityPathToFqn(IntStream.range(0, names.size())
                    .mapToObj(i -> new EntityPathNode(path.categories().get(i), names.get(i))).toList());
            final DbTreeSubTreeView subtree = instance.navigateToDbObject(target, false);
            // If the focused node is an ancestor of the target, sameObject sees fewer components
            // and the next path is tried.
            if (sameObject(target, instance.getNodeFqn(subtree.focusedNodeId(), DbTreeType.BROWSER))) {
                return new DbTreeRepresentation(map(subtree.node()), subtree.focusedNodeId());
            }
            // Only the first missed subtree is kept; later misses do not replace it.
            deepest = deepest == null ? subtree : deepest;
        }
        if (deepest == null) {
            throw new QuabevelRuntimeException(Messages.failedNavigateToNodeRefreshConnection());
        }
        final DbTreeSubTreeView reached = deepest;
        // Names the label of the focused node in that subtree, showing how far navigation got.
        throw new QuabevelRuntimeException(Messages.failedNavigateToNode(findLabel(reached.node(), reached.focusedNodeId())));
    }

    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @SneakyThrows
    @Override
    public Object executeCommand(final DatabaseConnectionInfoRepresentation connectionForm, final String commandKey) {
        final PlatformInfo platformInfo = platformRegistry.getExistingById(connectionForm.getPlatform());
        final Optional<DatabaseConnectionInfoRepresentation> stored = Optional.ofNullable(connectionForm.getId())
                .filter(connectionInfoService::canView)
                .map(connectionInfoService::getExistingById);
        stored.ifPresent(existing -> ConnectionInfoSecurityUtils.addBackSecureFields(connectionForm, existing,
                platformInfo.getSecurityParameters()));
        final ConnectionParameters parameters = connectionParametersMapper.map(connectionForm);
        // A value the command lists (such as the database) must not keep the connection from opening.
        platformInfo.getOverridesToClearForCommand(commandKey, CommandConnect.CONNECTION_FORM)
                .forEach(name -> parameters.putOrRemoveIfEmptyValue(name, null));
        // The instance is created from the parameters after the command's values were cleared from
        // them.
        final CommonPlatformInstance instance = platformInfo.createPlatformInstance(
                ConnectionInfoRepresentation.getIdOrNewId(connectionForm), parameters);
        return instance.executeCommand(commandKey, Map.of());
    }

    /**
     * A platform that generates custom scripts and returns some for the command takes precedence;
     * otherwise "ddl" goes to the DDL reader and the other actions are generated per object from
     * its read metadata, in nodeIds order. The built-in actions are all or nothing: one
     * unsupported object fails the whole call.
     */
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Override
    public List<GeneratedScriptRepresentation> generateScripts(final String connectionId, final List<Long> nodeIds,
                                                               final String command) {
        final PlatformInstance instance = platformInstance(connectionInfoService.getExistingById(connectionId));
        // Node ids are always resolved in the browser tree, whatever tree type the client shows.
        final List<DbObjectFqn> fqns = nodeIds.stream().map(id -> instance.getNodeFqn(id, DbTreeType.BROWSER)).toList();
        if (instance instanceof CustomSqlScriptGenerator generator) {
            final Optional<List<GeneratedSqlScript>> custom = generator.generateCustomScripts(command, fqns);
            // An empty Optional leaves the command to the built-in generation below.
            if (custom.isPresent()) {
                return custom.get().stream().map(script -> new GeneratedScriptRepresentation(script.script().sql(),
                        script.executable(), script.script().overrides())).toList();
            }
        }
        final String action = command.startsWith(TREE_COMMAND_PREFIX) ? command.substring(TREE_COMMAND_PREFIX.length()) : command;
        // Compared exactly, so only "ddl" or "db-browser.tree.ddl" reach the DDL reader.
        if (action.equals("ddl")) {
            if (!(instance instanceof DdlReaderProvider ddlReaderProvider)) {
                // Without a DDL reader every selected object is named as unsupported.
                throw new QuabevelRuntimeException(Messages.commandIsNotSupportedByEntity(action,
                        fqns.stream().map(DbObjectFqn::getNameOrThrow).toList()));
            }
            return ddlReaderProvider.getDdlReader(fqns).readScripts().stream()
                    .map(DbTreeApplicationServiceImpl::map).toList();
        }
        final MetadataReader reader = instance.getMetadataReader(null, MetadataReaderMode.DIRECT, MetadataReaderCall.DB_TREE);
        // Everything below runs in the callback with the connected reader, including the
        // unsupported check, so its exception leaves through this call.
        return reader.connectWithThrowingAnyExceptionAndRead((MetadataReader connected) -> {
            final List<GeneratedScriptRepresentation> scripts = new ArrayList<>();
            final List<String> notSupported = new ArrayList<>();
            // read together: a tree selection is of one category, and some readers (Foundry's) read objects only so
            final List<DbObject> objects = connected.readByFqns(fqns);
            for (DbObjectFqn fqn : fqns) {
                // Objects are matched to fqns by their components, not by list position; an fqn
                // with no read object gets null and is reported unsupported.
                final DbObject object = objects.stream().filter(read -> sameObject(fqn, read.getFqn())).findFirst()
                        .orElse(null);
                final ExecutableSqlScript script = object == null ? null : generate(object, action, connected);
                if (script == null) {
                    notSupported.add(fqn.getNameOrThrow());
                } else {
                    scripts.add(new GeneratedScriptRepresentation(script.sql(), script.executable(),
                            object instanceof HasOverrides hasOverrides ? hasOverrides.getOverrides(connected) : Map.of()));
                }
            }
            // Checked after every fqn, so the message lists all unsupported names and the scripts
            // already built are dropped.
            if (!notSupported.isEmpty()) {
                throw new QuabevelRuntimeException(Messages.commandIsNotSupportedByEntity(action, notSupported));
            }
            return scripts;
        });
    }

    /**
     * Indexes the path the platform chooses for this connection. Example: a path of three levels
     * is refused before anything is indexed; two or fewer go to indexPath.
     */
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Override
    public void indexConnection(final String connectionId) {
        final DatabaseConnectionInfoRepresentation connectionInfo = connectionInfoService.getExistingById(connectionId);
        final PlatformInstance instance = platformInstance(connectionInfo);
        final var pathToIndex = instance.getPlatformInfo().getPathToIndex(connectionId,
                instance.getConnectionParameters(), Map.of());
        if (pathToIndex.size() > MAX_PATH_TO_INDEX) {
            throw new QuabevelRuntimeException(Messages.getPathIsTooLongToIndexMessage(pathToIndex,
                    connectionInfo.getName()));
        }
        final List<EntityToIndex> path = pathToIndex.stream().map(EntityToIndex::new).toList();
        // Used only to tag the log lines.
        final UserAndConnection userAndConnection = new UserAndConnection(userClientService.existingCurrentUserId(),
                connectionId);
        log.info(Messages.startIndexing(path, userAndConnection));
        try {
            instance.indexPath(path);
        } catch (RuntimeException e) {
            log.warn(Messages.indexingFailed(path, userAndConnection), e);
            throw e;
        }
    }

    /** The script of a tree action for one object; null when the object does not support it. */
    @Nullable
    private static ExecutableSqlScript generate(final DbObject object, final String action, final MetadataReader reader) {
        // Each action first checks the object's capability (canInsert and the like), so an object
        // that cannot do it gives null, as an unknown action does. Only select takes the
        // executable flag from its own generator; drop is marked executable and the others are
        // templates for the user to complete.
        return switch (action) {
            case "select" -> object instanceof DbObjectWithColumns withColumns
                    ? withColumns.generateSelectNRows(List.of(), reader) : null;
            case "insert" -> object instanceof Insertable insertable && insertable.canInsert(reader)
                    ? new ExecutableSqlScript(insertable.generateInsert(List.of(), reader), false) : null;
            case "update" -> object instanceof Updatable updatable && updatable.canUpdate(reader)
                    ? new ExecutableSqlScript(updatable.generateUpdate(List.of(), reader), false) : null;
            case "delete" -> object instanceof Deletable deletable && deletable.canDelete(reader)
                    ? new ExecutableSqlScript(deletable.generateDelete(reader), false) : null;
            case "drop" -> object instanceof Droppable droppable && droppable.canDrop(reader)
                    ? new ExecutableSqlScript(droppable.generateDrop(reader), true) : null;
            case "rename" -> object instanceof Renamable renamable && renamable.canRename(reader)
                    ? new ExecutableSqlScript(renamable.generateRename(reader), false) : null;
            default -> null;
        };
    }

    /**
     * The same object when both fqns have equal length and, level by level, the same category and
     * unquoted name. Example: db.public.orders against db.public is false on length alone.
     */
    private static boolean sameObject(final DbObjectFqn target, final DbObjectFqn found) {
        final List<FqnComponent> wanted = target.getComponents();
        final List<FqnComponent> reached = found.getComponents();
        return wanted.size() == reached.size() && IntStream.range(0, wanted.size()).allMatch(i ->
                wanted.get(i).getCategory() == reached.get(i).getCategory()
                        && Objects.equals(wanted.get(i).getUnquotedName(), reached.get(i).getUnquotedName()));
    }

    /**
     * Depth-first with parents before children; gives the first matching node's label, or null
     * when the id is not in this subtree.
     */
    private static String findLabel(final TreeNodeView<TreeEntityView, Long> node, final long id) {
        if (node.getId() == id) {
            return node.getValue().getLabel();
        }
        return node.getChildren().stream().map(child -> findLabel(child, id)).filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    /**
     * Copies the script's sql and executable flag together with its overrides.
     */
    private static GeneratedScriptRepresentation map(final ExecutableScriptWithOverrides script) {
        return new GeneratedScriptRepresentation(script.script().sql(), script.script().executable(), script.overrides());
    }

    /**
     * Picks the platform by the stored connection's platform id and passes it the connection's id
     * and mapped parameters.
     */
    private PlatformInstance platformInstance(final DatabaseConnectionInfoRepresentation connectionInfo) {
        // Every platform plug-in's instance has the tree, beyond what the common interface offers.
        return (PlatformInstance) platformRegistry.getExistingById(connectionInfo.getPlatform())
                .createPlatformInstance(connectionInfo.getId(), connectionParametersMapper.map(connectionInfo));
    }

    /**
     * Reads the two hide settings with the given overrides in the getter; an empty map reads them
     * with no overrides.
     */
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

    /**
     * Copies one platform node with all its fields and recurses into the children, so the whole
     * subtree is converted.
     */
    private static DbTreeNodeRepresentation map(final TreeNodeView<TreeEntityView, Long> node) {
        final TreeEntityView value = node.getValue();
        return new DbTreeNodeRepresentation(node.getId(), value.getLabel(), value.getExtraText(), value.isCategory(),
                value.isLazy(), value.getCount(), value.getError(), node.getChildren().stream().map(DbTreeApplicationServiceImpl::map).toList());
    }
}
