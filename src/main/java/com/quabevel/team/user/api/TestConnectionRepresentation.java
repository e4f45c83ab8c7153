/*
 * Holds the result of a directory connection test: a status, plus an optional preview of users and
 * groups read from the directory. The constructor is private, so callers must use noPreview, which
 * sets preview to null, or withPreview. Readers must check preview for null.
 */
package com.quabevel.team.user.api;

import java.beans.ConstructorProperties;
import java.util.Collection;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Object for test connection result.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE,
    onConstructor = @__(@ConstructorProperties({"status", "preview"})))
public final class TestConnectionRepresentation {
  private final ConnectionStatus status;
  @Nullable private final PreviewRepresentation preview;

  public static TestConnectionRepresentation noPreview(ConnectionStatus status) {
    return new TestConnectionRepresentation(status, null);
  }

  public static TestConnectionRepresentation withPreview(ConnectionStatus status, PreviewRepresentation preview) {
    return new TestConnectionRepresentation(status, preview);
  }

  /**
   * Object for test connection result preview.
   */
  @Getter
  @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"users", "groups"})))
  public static final class PreviewRepresentation {
    private final Collection<UserFromDirectory> users;
    // Unlike users, this collection may be null, so a preview can carry users with no group data
    // at all.
    @Nullable private final Collection<GroupFromDirectory> groups;
  }
}
