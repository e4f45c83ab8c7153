package com.quabevel.pro.catalog.api.representations;

/** A project folder with the text of its project.toml. */
public record ProjectRepresentation(String id, String name, String manifest) {
}
