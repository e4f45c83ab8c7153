package com.quabevel.core.assistantai.core.model;

/** A database connection as the assistant shows it to the model. */
public record DatabaseConnectionModel(String id, String name, String platform) {
}
