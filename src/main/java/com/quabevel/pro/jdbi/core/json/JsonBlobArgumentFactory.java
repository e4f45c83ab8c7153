/*
 * Jdbi asks build about each bound argument; only Collection and Map types, picked by the same
 * test the column mapper uses, get an argument that serializes the value with the configured
 * mapper.
 */
package com.quabevel.pro.jdbi.core.json;

import com.quabevel.pro.jdbi.api.json.ObjectMapperJdbiConfig;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.lang.reflect.Type;
import java.sql.Types;
import java.util.Optional;

import org.jdbi.v3.core.argument.Argument;
import org.jdbi.v3.core.argument.ArgumentFactory;
import org.jdbi.v3.core.config.ConfigRegistry;

/**
 * Binds collections and maps as JSON bytes, for blob columns. Other types are left to the usual
 * factories.
 */
public class JsonBlobArgumentFactory implements ArgumentFactory {

  @Override
  public Optional<Argument> build(Type type, Object value, ConfigRegistry config) {
    if (!JsonBlobColumnMapperFactory.isJsonBlobType(type)) {
      return Optional.empty();
    }
    // The mapper is taken once, when the argument is built, not when it is applied.
    var objectMapper = config.get(ObjectMapperJdbiConfig.class).getObjectMapper();
    return Optional.of((position, statement, ctx) -> {
      // SQL NULL is written only for a null value; an empty list becomes the bytes of [] instead.
      if (value == null) {
        statement.setNull(position, Types.VARBINARY);
        return;
      }
      try {
        statement.setBytes(position, objectMapper.writeValueAsBytes(value));
      } catch (JsonProcessingException e) {
        throw new IllegalStateException("Could not serialize value.", e);
      }
    });
  }
}
