/*
 * Reads columns qualified with EncryptedBytes back into objects, reversing
 * EncryptedBytesArgumentFactory. The raw bytes are decrypted with Encryptor and deserialized into
 * the requested Java type with the object mapper from ObjectMapperJdbiConfig, and SQL NULL maps to
 * null.
 */
package com.quabevel.pro.jdbi.core.encryption;

import com.quabevel.core.encryption.api.Encryptor;
import com.quabevel.pro.jdbi.api.encryption.EncryptedBytes;
import com.quabevel.pro.jdbi.api.json.ObjectMapperJdbiConfig;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import org.jdbi.v3.core.config.ConfigRegistry;
import org.jdbi.v3.core.mapper.ColumnMapper;
import org.jdbi.v3.core.mapper.ColumnMapperFactory;
import org.jdbi.v3.core.statement.StatementContext;

@EncryptedBytes
public class EncryptedBytesColumnMapperFactory implements ColumnMapperFactory {

  @Override
  public Optional<ColumnMapper<?>> build(final Type type, final ConfigRegistry config) {
    // A mapper is offered for every requested type; the qualifier, not this method, limits where
    // the factory applies.
    return Optional.of(new EncryptedBytesColumnMapper(type));
  }

  private static class EncryptedBytesColumnMapper implements ColumnMapper<Object> {

    private final JavaType type;

    EncryptedBytesColumnMapper(Type type) {
      // Converting the reflective type keeps generic parameters, so a column requested as
      // List<Foo> is read as a list of Foo rather than a list of maps.
      this.type = TypeFactory.defaultInstance().constructType(type);
    }

    @Override
    public Object map(ResultSet r, int columnNumber, StatementContext ctx) {
      try {
        var value = r.getBytes(columnNumber);
        if (value == null) {
          return null;
        }
        // The mapper is fetched per row from the statement's config, so it matches the one set up
        // for that Jdbi.
        var objectMapper = ctx.getConfig(ObjectMapperJdbiConfig.class).getObjectMapper();
        return objectMapper.readValue(Encryptor.decrypt(value), type);
      } catch (IOException | SQLException ex) {
        // SQL read errors and deserialization errors both surface unchecked, naming only the
        // column number.
        throw new IllegalStateException(
            String.format("Could not read \"%s's\" column value", columnNumber), ex);
      }
    }
  }
}
