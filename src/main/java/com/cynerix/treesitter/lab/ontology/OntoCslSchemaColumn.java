package com.cynerix.treesitter.lab.ontology;

/**
 * A column defined in a {@code :schema :columns [...]} metadata block on a csl_src definition.
 */
public record OntoCslSchemaColumn(String name, String type, String description, int srcPosition) {
}
