package com.quabevel.core.lineage.api;

/** The three states in which a region can appear in a lineage graph. */
public enum LineageRegionState {

  /** The region holds the lineage target itself. */
  HOME,

  /** The region is collapsed on its owner. */
  COLLAPSED,

  /** The region is expanded. */
  EXPANDED
}
