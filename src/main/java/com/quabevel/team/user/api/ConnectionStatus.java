package com.quabevel.team.user.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.annotation.Nullable;

/**
 * Status object describing the outcome of a connection attempt - OK or FAIL.
 *
 */
public final class ConnectionStatus {

  /**
   * These strings are what the status field carries in JSON, so changing them changes the wire
   * format.
   */
  private static final String STATUS_OK = "success";
  private static final String STATUS_FAIL = "fail";

  private final String status;

  @Nullable
  private String details;

  /**
   * Jackson uses this constructor when deserializing, so status can be any string. If it matches
   * neither constant, isOk and isFail both return false.
   */
  @JsonCreator
  protected ConnectionStatus(String status) {
    this.status = status;
  }

  /**
   * Create a connection status object.
   *
   * @return new connection status object for a successful attempt
   */
  public static ConnectionStatus ok() {
    return new ConnectionStatus(STATUS_OK);
  }

  /**
   * Create a connection status object.
   *
   * @return new connection status object denoting a failed attempt
   */
  public static ConnectionStatus fail() {
    return new ConnectionStatus(STATUS_FAIL);
  }

  public void setDetails(@Nullable String details) {
    this.details = details;
  }

  /**
   * Excluded from JSON, so only status and details are written.
   */
  @JsonIgnore
  public boolean isOk() {
    return status.equals(STATUS_OK);
  }

  @JsonIgnore
  public boolean isFail() {
    return status.equals(STATUS_FAIL);
  }

  public String getStatus() {
    return status;
  }

  @Nullable
  public String getDetails() {
    return details;
  }
}
