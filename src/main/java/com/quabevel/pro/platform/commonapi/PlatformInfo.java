/*
 * Describes one database platform plug-in and creates its platform instances. Besides the category
 * tree, connection form, security, SQL processing, type descriptors and capabilities, it carries a
 * default that works out which root object, and the level below it, a connection works in. Session
 * overrides are consulted first and connection parameters second. Instances are created per
 * connection id, optionally with a user id.
 */
package com.quabevel.pro.platform.commonapi;

import com.quabevel.pro.platform.commonapi.capabilities.PlatformCapabilities;
import com.quabevel.pro.platform.commonapi.connection.CommandConnect;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.PlatformEventHandler;
import com.quabevel.pro.platform.commonapi.connection.SecurityParameters;
import com.quabevel.pro.platform.commonapi.connection.view.editor.ConnectionEditorView;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformTypesDescriptor;
import com.quabevel.pro.platform.commonapi.dbtree.util.FqnPath;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.platform.commonapi.tree.TreeView;
import com.quabevel.pro.platform.commonapi.util.CategoryAndName;
import com.quabevel.pro.common.utils.CommonStringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * What a platform plug-in offers: its categories, connection form, SQL processing and the factory of platform
 * instances, which connect to one database.
 */
public interface PlatformInfo {

    Platform getPlatform();

    RootEntityCategory getRootEntityCategory();

    /**
     * The category below the root that an override can also choose; empty where the platform has
     * no such level.
     */
    Optional<RootEntityCategory> getNextToRootOverride();

    TreeView<EntityCategory, String> getCategoryTree();

    Map<Integer, List<FqnPath>> getPathsByDotLevel();

    String getDefaultRootEntityName();

    /**
     * The root object, and the object below it when the platform has that level, that a connection with these
     * parameters and session overrides works in; an override wins over the parameter. Empty when no root object is
     * chosen.
     */
    default List<CategoryAndName> getPathToIndex(String connectionId, ConnectionParameters connectionParameters,
                                                 Map<String, Object> sessionOverrides) {
        // With the root's override key mapped to sales in the session, the path starts with the
        // root category and sales; a next-to-root entry is added only when that level exists and
        // also has a name.
        var path = new ArrayList<CategoryAndName>();
        var root = getRootEntityCategory();
        // No root name gives an empty path, and the next level is then not looked at even if it
        // has a name.
        selectedName(root, connectionParameters, sessionOverrides).ifPresent(rootName -> {
            path.add(new CategoryAndName(root.getEntityCategory(), rootName));
            getNextToRootOverride()
                    .flatMap(next -> selectedName(next, connectionParameters, sessionOverrides)
                            .map(name -> new CategoryAndName(next.getEntityCategory(), name)))
                    .ifPresent(path::add);
        });
        return path;
    }

    private static Optional<String> selectedName(RootEntityCategory category, ConnectionParameters parameters,
                                                 Map<String, Object> sessionOverrides) {
        // A key present in the session wins even when its value is null or blank; that gives
        // empty, with no fallback to the connection parameter.
        if (sessionOverrides != null && sessionOverrides.containsKey(category.getOverrideName())) {
            // A value that is not a String fails this cast with a ClassCastException.
            return Optional.ofNullable((String) sessionOverrides.get(category.getOverrideName()))
                    .filter(name -> !CommonStringUtils.isBlank(name));
        }
        // Otherwise the connection parameter named by the override name decides, with the
        // category's name passed along to the lookup.
        return parameters.getStringValue(category.getOverrideName(), category.getEntityCategory().getName());
    }

    Optional<String> getNextToRootOverrideDefaultName();

    Collection<String> getRequiredOverrides();

    Collection<String> getOverridesToClearForCommand(String commandKey, CommandConnect connect);

    SecurityParameters getSecurityParameters();

    ConnectionEditorView getConnectionEditorView();

    /**
     * Both overloads create an instance for one connection id; the second also takes a user id.
     */
    CommonPlatformInstance createPlatformInstance(String connectionId, ConnectionParameters connectionParameters);

    CommonPlatformInstance createPlatformInstance(String connectionId, String userId,
                                                  ConnectionParameters connectionParameters);

    SqlProcessor getSqlProcessor();

    PlatformTypesDescriptor getTypesDescriptor();

    PlatformRuntimeInfo getRuntimeInfo();

    PlatformCapabilities getCapabilities();

    PlatformEventHandler getEventHandler();

    /**
     * The platform's display name and the id its runtime files are kept under.
     */
    record PlatformRuntimeInfo(String name, String id) {
    }
}
