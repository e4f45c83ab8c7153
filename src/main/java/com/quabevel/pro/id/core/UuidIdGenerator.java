/*
 * Generates ids as random version 4 UUIDs in their 36-character text form.
 */
package com.quabevel.pro.id.core;

import com.quabevel.pro.id.api.IdGenerator;

import java.util.UUID;

public class UuidIdGenerator implements IdGenerator {

  @Override
  public String generate() {
    return UUID.randomUUID().toString();
  }
}
