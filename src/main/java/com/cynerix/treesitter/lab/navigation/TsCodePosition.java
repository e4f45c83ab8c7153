/*
 * An immutable pair of an asset id and a char offset, as go-to-definition rules return it.
 */
package com.cynerix.treesitter.lab.navigation;

/**
 * A place in a catalog asset: its id and a char offset into its text.
 */
public class TsCodePosition {

  public final String fileId;
  public final int cursorPosition;

  public TsCodePosition(String fileId, int cursorPosition) {
    this.fileId = fileId;
    this.cursorPosition = cursorPosition;
  }
}
