/*
 * The value is fixed at construction, and is null with the one-argument constructor. defaultValues
 * grows through addDefaultValue, duplicates are kept, and Lombok's getter returns that same
 * mutable list.
 */
package com.quabevel.lexer.api.sql;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Getter;

/** A named script parameter; parsing fills the default values, callers set the value. */
@Getter
public class SqlParameter {
  private final String name;
  private final @Nullable Object value;
  private final List<String> defaultValues = new ArrayList<>();

  public SqlParameter(String name) {
    this(name, null);
  }

  public SqlParameter(String name, @Nullable Object value) {
    this.name = name;
    this.value = value;
  }

  public void addDefaultValue(String defaultValue) {
    defaultValues.add(defaultValue);
  }
}
