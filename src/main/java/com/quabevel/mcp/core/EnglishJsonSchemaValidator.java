/*
 * Validates tool-call arguments against a draft 2020-12 JSON schema and reports errors in English.
 * Each distinct schema is compiled once and cached under its JSON tree. validate turns the content
 * into a tree, runs the cached schema with an English locale, and returns either the re-serialized
 * tree or a message built by Messages. Parse failures and any other runtime failure come back as
 * invalid responses rather than thrown exceptions.
 */
package com.quabevel.mcp.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.Schema;
import com.networknt.schema.SchemaRegistry;
import com.networknt.schema.dialect.Dialects;

import io.modelcontextprotocol.json.schema.JsonSchemaValidator;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link JsonSchemaValidator} that validates tool-call arguments against the tool's JSON schema
 * (draft 2020-12) and reports errors in English.
 */
public class EnglishJsonSchemaValidator implements JsonSchemaValidator {

  private static final Logger log = LoggerFactory.getLogger(EnglishJsonSchemaValidator.class);

  private final ObjectMapper objectMapper;
  private final SchemaRegistry schemaRegistry = SchemaRegistry.withDialect(Dialects.getDraft202012());
  /**
   * Keyed by the schema's JsonNode, which compares by value, so equal schema maps share one
   * compiled Schema; entries are never evicted.
   */
  private final Map<JsonNode, Schema> schemas = new ConcurrentHashMap<>();

  /**
   * @param objectMapper the mapper used to turn both the schema Map and the content into JSON trees.
   */
  public EnglishJsonSchemaValidator(final ObjectMapper objectMapper) {
    this.objectMapper = Objects.requireNonNull(objectMapper);
  }

  @Override
  public ValidationResponse validate(final Map<String, Object> schema, final Object structuredContent) {
    Objects.requireNonNull(schema, "Schema must not be null");
    Objects.requireNonNull(structuredContent, "Structured content must not be null");

    try {
      // A String is parsed as JSON text rather than validated as a JSON string value; any other
      // object is converted to a tree.
      final JsonNode content = structuredContent instanceof String json ?
          objectMapper.readTree(json) :
          objectMapper.valueToTree(structuredContent);

      // The locale is set on each validation, so messages are English whatever the JVM default
      // locale is.
      final List<com.networknt.schema.Error> errors = schemaFor(schema).validate(content, context ->
          context.executionConfig(executionConfig -> executionConfig.locale(Locale.ENGLISH)));

      if (!errors.isEmpty()) {
        return ValidationResponse.asInvalid(Messages.schemaValidationFailed(errors));
      }

      // A valid response carries the content as compact JSON re-serialized from the tree, not the
      // caller's original form.
      return ValidationResponse.asValid(content.toString());

    } catch (final JsonProcessingException e) {
      log.debug("Tool arguments are not valid JSON", e);
      return ValidationResponse.asInvalid(Messages.schemaParseFailed(e.getMessage()));
    } catch (final RuntimeException e) {
      log.warn("Unexpected failure while validating tool arguments", e);
      return ValidationResponse.asInvalid(Messages.unexpectedValidationError(e.getMessage()));
    }
  }

  private Schema schemaFor(final Map<String, Object> schema) {
    final JsonNode schemaNode = objectMapper.valueToTree(schema);
    // The schema map is converted to a tree on every call; only the compiled Schema is cached.
    return schemas.computeIfAbsent(schemaNode, schemaRegistry::getSchema);
  }
}
