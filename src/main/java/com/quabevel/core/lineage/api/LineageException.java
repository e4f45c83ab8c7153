package com.quabevel.core.lineage.api;

import javax.annotation.Nullable;

/**
 * A lineage operation that could not proceed: no domain answers a request, or the domain that does will not take it.
 *
 * <p>The code tells a caller what kind of failure it was.
 */
public class LineageException extends Exception {

  /**
   * Exception is Serializable, so the version is fixed.
   */
  private static final long serialVersionUID = 1L;

  /** No registered domain answers the requested domain id. */
  public static final String UNKNOWN_DOMAIN = "UNKNOWN_DOMAIN";

  /** A seed was not valid. */
  public static final String INVALID_SEED = "INVALID_SEED";

  /** A domain failed to build a seed's initial subgraph. */
  public static final String SEED_FAILED = "SEED_FAILED";


  /**
   * One of the constants above, or another code a caller chooses. It is not checked.
   */
  private final String code;


  /** Reports a failure with no underlying cause. */
  public LineageException(final String code, final String message) {
    // A null cause is passed on as no cause.
    this(code, message, null);
  }

  /** Reports a failure with its underlying cause, which is kept. */
  public LineageException(final String code, final String message, @Nullable final Throwable cause) {

    super(message, cause);

    this.code = code;
  }


  /**
   * The stable code classifying the failure.
   */
  public String code() {
    return code;
  }
}
