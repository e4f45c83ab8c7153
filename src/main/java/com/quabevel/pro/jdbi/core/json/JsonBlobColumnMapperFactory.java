/*
 * Jdbi asks build about each target type; for Collection and Map types it returns a mapper that
 * reads the column as bytes and decodes them with Jackson into the full generic type.
 */
package com.quabevel.pro.jdbi.core.json;

import com.quabevel.pro.jdbi.api.json.ObjectMapperJdbiConfig;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.jdbi.v3.core.config.ConfigRegistry;
import org.jdbi.v3.core.generic.GenericTypes;
import org.jdbi.v3.core.mapper.ColumnMapper;
import org.jdbi.v3.core.mapper.ColumnMapperFactory;

/** Reads collections and maps back from JSON bytes written by {@link JsonBlobArgumentFactory}. */
public class JsonBlobColumnMapperFactory implements ColumnMapperFactory {

  /**
   * Tests the erased class, so List<String>, ArrayList<X> and HashMap<K, V> all match;
   * JsonBlobArgumentFactory shares it, so writing and reading pick the same types.
   */
  static boolean isJsonBlobType(Type type) {
    var raw = GenericTypes.getErasedType(type);
    return Collection.class.isAssignableFrom(raw) || Map.class.isAssignableFrom(raw);
  }

  @Override
  public Optional<ColumnMapper<?>> build(Type type, ConfigRegistry config) {
    if (!isJsonBlobType(type)) {
      return Optional.empty();
    }
    // Generic targets such as List<Entry> keep their element type.
    var javaType = TypeFactory.defaultInstance().constructType(type);
    return Optional.of((r, columnNumber, ctx) -> {
      var value = r.getBytes(columnNumber);
      // A SQL NULL reads back as null, never as an empty collection.
      if (value == null) {
        return null;
      }
      try {
        // Unlike the argument factory, this mapper looks up the ObjectMapper from the statement
        // context on each row.
        return ctx.getConfig(ObjectMapperJdbiConfig.class).getObjectMapper().readValue(value, javaType);
      } catch (IOException e) {
        throw new IllegalStateException(
            String.format("Could not read \"%s's\" column value", columnNumber), e);
      }
    });
  }
}
