/*
 * Collects the message texts of the database browser service: fixed texts as constants and
 * variable ones built by static methods that fill %s and %d placeholders. The class holds no state
 * and cannot be instantiated, so callers use its members statically.
 */
package com.quabevel.pro.dbbrowser.core.service;

import com.quabevel.amp.platformplugin.connectioninfo.UserAndConnection;
import com.quabevel.pro.platform.commonapi.indexing.EntityToIndex;
import com.quabevel.pro.platform.commonapi.util.CategoryAndName;

import java.util.Collection;
import java.util.List;

public final class Messages {

    public static final String STATEMENT_EXECUTED_WITHOUT_RESULT_SET = "Statement executed successfully. No result set returned.";
    public static final String QUERY_RESULT_UNREADABLE = "The query result could not be read.";
    public static final String CONNECTION_TIMED_OUT = "the connection timed out";
    public static final String HOST_NOT_FOUND = "the host name could not be resolved";
    public static final String CONNECTION_FAILED = "the connection attempt failed";
    /**
     * Kept private and reached through failedNavigateToNodeRefreshConnection, unlike the public
     * constants.
     */
    private static final String CANT_NAVIGATE_TO_NODE =
            "Can't navigate to node. Try to refresh your connection";
    public static final String SCRIPT_IS_EMPTY = "Script is empty";
    public static final String PROJECT_VERSION_HUB_ONLY =
            "project_version applies only to @Project Hub paths; omit it for other workspaces";

    /**
     * Private constructor prevents instances of this holder of static members.
     */
    private Messages() {}

    public static String failedNavigateToNodeRefreshConnection() {
        return CANT_NAVIGATE_TO_NODE;
    }

    public static String failedNavigateToNode(final String navigatedTo) {
        // The %s placeholder prints a null argument as the text null, so a message is still
        // produced.
        return "Can't find the node. Navigated as far as %s".formatted(navigatedTo);
    }

    public static String unknownConnection(final String name) {
        return "Unknown connection: %s".formatted(name);
    }

    public static String unknownBrowsePath(final String path) {
        // For a path a/b the text starts Unknown path: a/b. and then points the caller to paths
        // returned by browse_db.
        return "Unknown path: %s. Use a path returned by a previous browse_db call for this connection."
                .formatted(path);
    }

    public static String namedBlocksNeedBlockArgument() {
        return "The script has only named code blocks, so there is no default block to run. Pass `block` with the name of the block to run.";
    }

    /**
     * %d takes the long count, so a count of 3 gives The input has 3 statements.
     */
    public static String multipleStatements(final long count) {
        return "The input has %d statements, but only one statement can run per call, so nothing was executed. Send one statement per call."
                .formatted(count);
    }

    public static String scriptHasMultipleStatements(final long count) {
        // Same shape as multipleStatements, but points to execute_sql and named blocks as ways to
        // run the statements.
        return "The script has %d statements, but execute_script runs only one per call, so nothing was executed. Run the statements one at a time with execute_sql, or put them in named blocks and pass block"
                .formatted(count);
    }

    public static String notAnExecutableScript(final String path) {
        return "'%s' is not an executable script".formatted(path);
    }

    public static String scriptNotFound(final String path) {
        return "Script '%s' not found".formatted(path);
    }

    /**
     * Returns descriptive text only; it does no quoting or validation of values itself.
     */
    public static String paramsDescription() {
        return "Optional values for $name parameters in the SQL. Each value is substituted into the "
                + "SQL text as is, not bound as a query parameter, so quote and validate every value you pass.";
    }

    public static String resultLimits() {
        return "There is no row limit; a result is cut at a size limit an administrator sets. A cut result "
                + "has truncated true and truncated_by \"bytes\", and total is left out; a complete result has "
                + "truncated false and total set. Add a LIMIT or narrow the query in the SQL to keep a result "
                + "within the size limit.";
    }

    public static String resultValueFormats() {
        return "DECIMAL and NUMERIC values are JSON numbers that keep the scale of the database value "
                + "(1.50 for numeric(10,2)); read them as decimals, not as floating-point numbers.";
    }

    public static String cannotConnect(final String connection, final String reason) {
        return "Can't connect to '%s': %s".formatted(connection, reason);
    }

    public static String commandIsNotSupportedByEntity(final String command, final Collection<String> notSupportedEntities) {
        // String.join separates the entity names with a comma and a space, so command drop with
        // entities A and B ends in the 'drop' command: A, B; an empty collection leaves nothing
        // after the colon and space.
        return String.format(
                "Following entities do not support the '%s' command: %s", command, String.join(", ", notSupportedEntities));
    }

    public static String ddlCannotBeGeneratedAsEntityHasErrors(final Object entity) {
        // %n inserts the platform line separator before the entity text, which comes from the
        // entity's toString.
        return String.format(
                "DDL script cannot be generated as at least one of selected entities has errors:%n%s", entity);
    }

    public static String getPathIsTooLongToIndexMessage(
            final List<CategoryAndName> pathToIndex, final String connection) {
        // A literal \n is used rather than %n, so this break is the same on every platform; the
        // connection goes in parentheses before it and the path text after it.
        return "The path is too long to index. Two entities maximum are expected (%s)\n%s"
                .formatted(connection, CategoryAndName.toString(pathToIndex));
    }

    public static String startIndexing(
            final List<EntityToIndex> path, final UserAndConnection userAndConnection) {
        // The path text comes from the static EntityToIndex.toString over the list, and the part
        // in parentheses from the UserAndConnection object's string form; indexingFailed and
        // finishIndexing build their texts the same way.
        return "Start indexing %s (%s)".formatted(EntityToIndex.toString(path), userAndConnection);
    }

    public static String indexingFailed(
            final List<EntityToIndex> path, final UserAndConnection userAndConnection) {
        return "Indexing failed for %s (%s)".formatted(EntityToIndex.toString(path), userAndConnection);
    }

    public static String finishIndexing(
            final List<EntityToIndex> path, final UserAndConnection userAndConnection) {
        return "Indexing of %s is finished (%s)".formatted(EntityToIndex.toString(path), userAndConnection);
    }
}
