package com.quabevel.core.json.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Binds JSON arguments to typed records, and turns records back into the map a generic UI consumes.
 *
 * <p>{@link #asMap} renames a record's fields to the requested {@link Case} and drops its null fields, so a consumer sees "not set" rather
 * than a null value.
 */
public final class JsonArguments {


  /**
   * The wire case {@linkplain #asMap} renames to.
   */
  public enum Case {CAMEL, SNAKE}


  /**
   * Lenient: keys the target type does not declare are ignored.
   */
  private static final ObjectMapper JSON = ObjectMapperConfig.buildDefaultMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /**
   * Strict: a key the target type does not declare fails the update instead of being silently dropped.
   */
  private static final ObjectMapper CHANGES = ObjectMapperConfig.buildDefaultMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

  /**
   * Snake-case keys with null fields left out, so an unset field is absent from the map rather
   * than present as null.
   */
  private static final ObjectMapper SNAKE_VIEW = ObjectMapperConfig.buildSnakeCaseMapper()
      .setSerializationInclusion(JsonInclude.Include.NON_NULL);

  /**
   * The same, but with field names as declared.
   */
  private static final ObjectMapper CAMEL_VIEW = ObjectMapperConfig.buildDefaultMapper()
      .setSerializationInclusion(JsonInclude.Include.NON_NULL);


  private JsonArguments() {
  }


  /**
   * Binds {@code arguments} to {@code type}, raising one normalised failure type so a caller reports a
   * mis-binding identically however it was called from.
   */
  public static <T> T convert(final Map<String, Object> arguments, final Class<T> type) {

    try {
      // Jackson's convertValue reports a binding failure as an IllegalArgumentException whose
      // cause is the mapping exception, so the field is read from the cause.
      return JSON.convertValue(arguments, type);
    }
    catch (IllegalArgumentException e) {
      throw new ShapeException(fieldOf(e.getCause()), e);
    }
  }

  /**
   * Applies {@code changes} to {@code target} and returns the result.
   *
   * <p>Strict about keys: a key the target type does not declare fails the update.
   */
  public static <T> T update(final T target, final Map<String, Object> changes) {

    try {
      // The map is turned into a tree first because the updating reader reads JSON, not a map. The
      // strict mapper rejects unknown keys at this step.
      return CHANGES.readerForUpdating(target).readValue(CHANGES.<JsonNode>valueToTree(changes));
    }
    catch (IOException | IllegalArgumentException e) {
      // readValue throws the mapping exception itself, while valueToTree wraps it, so the field is
      // read from whichever of the two holds it.
      throw new ShapeException(fieldOf(e instanceof JsonMappingException ? e : e.getCause()), e);
    }
  }

  /**
   * Flattens a record to a map in {@code wireCase}, keeping only its non-null fields.
   */
  public static Map<String, Object> asMap(final Object value, final Case wireCase) {

    // Nested records come back as nested maps and lists in the same case.
    return (wireCase == Case.CAMEL ? CAMEL_VIEW : SNAKE_VIEW).convertValue(value, Map.class);
  }

  /**
   * The field a mapper was reading when it rejected the data, or {@code null} when the failure is not
   * about fields at all.
   *
   * <p>The last named path segment, not the first: a path is ordered root-first, so the last one is the
   * deepest field that was reached.
   */
  @Nullable
  private static String fieldOf(@Nullable final Throwable failure) {

    // Array indexes have no field name and are skipped. For example, a path of steps, then index
    // 2, then name gives "name".
    return failure instanceof JsonMappingException mapping ? mapping.getPath().stream()
        .map(JsonMappingException.Reference::getFieldName).filter(Objects::nonNull).reduce((first, last) -> last).orElse(null) : null;
  }


  /**
   * A payload that did not bind, carrying the field that failed when the mapper could name one.
   */
  public static final class ShapeException extends IllegalArgumentException {


    @Nullable
    private final String field;


    private ShapeException(@Nullable final String field, final Exception cause) {

      // The field is named only when one could be found, so the message never reads "starting at
      // 'null'".
      super(field == null ? "These arguments are not the right shape." : "These arguments are not the right shape, starting at '" + field
          + "'.", cause);

      this.field = field;
    }


    /**
     * The field that failed, or {@code null} when the failure is not about a field.
     */
    @Nullable
    public String field() {
      return field;
    }
  }
}
