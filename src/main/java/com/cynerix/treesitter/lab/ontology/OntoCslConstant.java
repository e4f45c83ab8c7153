/*
 * An immutable record of one top-level constant, whose value is kept as source text and not
 * evaluated.
 */
package com.cynerix.treesitter.lab.ontology;

/**
 * A top-level constant: its name, the value as written and its char offset in the file.
 */
public class OntoCslConstant {

  public final String name;
  public final String stringValue;
  public final int srcPosition;

  public OntoCslConstant(String name, String stringValue, int srcPosition) {
    this.name = name;
    this.stringValue = stringValue;
    this.srcPosition = srcPosition;
  }
}
