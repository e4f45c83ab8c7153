/*
 * Turns any bound value qualified with EncryptedBytes into an encrypted VARBINARY parameter. The
 * value is serialized to bytes with the object mapper from ObjectMapperJdbiConfig, encrypted with
 * Encryptor and set on the statement, while a null value becomes SQL NULL.
 * EncryptedBytesColumnMapperFactory reverses these steps when reading.
 */
package com.quabevel.pro.jdbi.core.encryption;

import com.quabevel.core.encryption.api.Encryptor;
import com.quabevel.pro.jdbi.api.encryption.EncryptedBytes;
import com.quabevel.pro.jdbi.api.json.ObjectMapperJdbiConfig;

import java.io.IOException;
import java.sql.Types;

import org.jdbi.v3.core.argument.AbstractArgumentFactory;
import org.jdbi.v3.core.argument.Argument;
import org.jdbi.v3.core.config.ConfigRegistry;

@EncryptedBytes
public class EncryptedBytesArgumentFactory extends AbstractArgumentFactory<Object> {

  public EncryptedBytesArgumentFactory() {
    super(Types.VARBINARY);
  }

  @Override
  protected Argument build(final Object value, final ConfigRegistry config) {
    // The mapper is read when the argument is built, so the bound bytes use the mapper configured
    // at that moment.
    var objectMapper = config.get(ObjectMapperJdbiConfig.class).getObjectMapper();

    return (position, statement, ctx) -> {
      if (value == null) {
        statement.setNull(position, Types.VARBINARY);
      } else {
        try {
          statement.setBytes(
              position, Encryptor.encrypt(objectMapper.writeValueAsBytes(value)));
        } catch (IOException e) {
          // Serialization errors are rethrown unchecked because only SQL exceptions may leave the
          // argument lambda.
          throw new IllegalStateException("Could not serialize value.", e);
        }
      }
    };
  }
}
