package com.quabevel.core.lineage.api;

/**
 * How far into a system's lineage a seed reaches.
 */
public enum LineageExtent {

  /** The seed's lineage only: what fed it, and what it fed. */
  LINEAGE,

  /** Everything the domain can produce for the seed. */
  FULL
}
