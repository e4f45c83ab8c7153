/*
 * Per-Jdbi holder of the Jackson mapper that JsonBlobArgumentFactory and
 * JsonBlobColumnMapperFactory use, starting as a plain ObjectMapper.
 */
package com.quabevel.pro.jdbi.api.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.jdbi.v3.core.config.JdbiConfig;

/** The mapper that encrypted and JSON blob columns are read and written with. */
public class ObjectMapperJdbiConfig implements JdbiConfig<ObjectMapperJdbiConfig> {

  private ObjectMapper objectMapper = new ObjectMapper();

  public ObjectMapperJdbiConfig() {
  }

  /**
   * The copy shares the same mapper instance, so configuring that mapper later affects every copy,
   * while setObjectMapper only swaps the reference in one.
   */
  private ObjectMapperJdbiConfig(ObjectMapperJdbiConfig other) {
    this.objectMapper = other.objectMapper;
  }

  public ObjectMapper getObjectMapper() {
    return objectMapper;
  }

  public void setObjectMapper(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  @Override
  public ObjectMapperJdbiConfig createCopy() {
    return new ObjectMapperJdbiConfig(this);
  }
}
