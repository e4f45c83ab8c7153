package com.cynerix.treesitter.lab.format;

import java.util.ArrayList;
import java.util.List;

public final class CslPrinter {

  private CslPrinter() {
  }

  /**
   * A new, modifiable list.
   */
  public static <T> List<T> al() {
    return new ArrayList<>();
  }
}
