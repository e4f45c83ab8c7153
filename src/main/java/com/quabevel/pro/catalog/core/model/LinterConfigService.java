package com.quabevel.pro.catalog.core.model;

import com.quabevel.pro.catalog.api.commands.AssetCommand;
import com.quabevel.pro.catalog.api.commands.SqlEntityCommand;
import com.quabevel.pro.catalog.api.representations.AssetType;
import com.cynerix.treesitter.lab.linter.TsLinterService;

/** Builds the command that creates the default linter config in the catalog. */
public class LinterConfigService {

  /**
   * Create linter.toml file in catalog.
   *
   * @param hubFolderId id of the parent folder.
   * @return command creating the file with the default linter config
   */
  public AssetCommand createLinterConfigCommand(final String hubFolderId) {
    // The TOML file is stored with AssetType.SQL, and its content is the linter library's default
    // config. The last argument is passed as null.
    return new SqlEntityCommand(
        hubFolderId,
        "linter.toml",
        TsLinterService.DEFAULT_CONFIG,
        AssetType.SQL,
        null);
  }
}
