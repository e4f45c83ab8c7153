package com.quabevel.core.lineage.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A lineage seed: the domain it is for, and that domain's own parameters as a JSON tree, passed through without being interpreted.
 *
 * <p>Each domain reads back the shape it declares, with {@link #readAs}.
 */
public record LineageSeed(String domain, JsonNode params) {

  /**
   * Reads {@link #params} back as the domain's own shape.
   *
   * @throws LineageException code {@link LineageException#INVALID_SEED} when {@link #params} cannot be read as {@code shape}
   */
  public <T> T readAs(final ObjectMapper mapper, final Class<T> shape, final String rejection) throws LineageException {

    try {
      // The mapper is the domain's own, so its settings decide how strict the read is.
      return mapper.treeToValue(params, shape);
    }
    catch (RuntimeException | JsonProcessingException e) {
      // Any read failure, checked or runtime, becomes INVALID_SEED with the caller's message. The
      // original failure is kept as the cause.
      throw new LineageException(LineageException.INVALID_SEED, rejection, e);
    }
  }
}
