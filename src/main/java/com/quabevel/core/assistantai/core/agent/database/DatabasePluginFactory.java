package com.quabevel.core.assistantai.core.agent.database;

import com.google.inject.Inject;

/**
 * Creates {@link DatabasePlugin} instances from the injected database tools.
 *
 * <p>Each {@link DatabasePlugin} receives a skill containing only the tools the given
 * configuration enables.
 */
public class DatabasePluginFactory {

  /**
   * All tools are injected once and shared by every plugin this factory creates. The documentation
   * tool is held even when a plugin leaves it out.
   */
  private final ListConnectionsTool listConnectionsTool;
  private final GetDatabaseSchemaTool getDatabaseSchemaTool;
  private final SearchDocumentationTool searchDocumentationTool;
  private final ExecuteSqlTool executeSqlTool;

  @Inject
  public DatabasePluginFactory(
      ListConnectionsTool listConnectionsTool,
      GetDatabaseSchemaTool getDatabaseSchemaTool,
      SearchDocumentationTool searchDocumentationTool,
      ExecuteSqlTool executeSqlTool) {
    this.listConnectionsTool = listConnectionsTool;
    this.getDatabaseSchemaTool = getDatabaseSchemaTool;
    this.searchDocumentationTool = searchDocumentationTool;
    this.executeSqlTool = executeSqlTool;
  }

  /**
   * Creates a {@link DatabasePlugin} for the current assistant configuration.
   */
  public DatabasePlugin create(boolean documentationSearchEnabled) {
    // Each call builds a new plugin with its own skill and permission rules from the flag given.
    return new DatabasePlugin(
        listConnectionsTool,
        getDatabaseSchemaTool,
        searchDocumentationTool,
        executeSqlTool,
        documentationSearchEnabled);
  }
}
