/*
 * A named, empty Jackson module whose only way of being created is createDefault.
 */
package com.quabevel.pro.jdbi.api.json;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Jackson module of the mapper that Jdbi reads and writes encrypted values with. Whole values are
 * encrypted by the {@code @EncryptedBytes} factories; no model asks for more, so it adds no
 * serializers of its own.
 */
public final class CryptoModule extends SimpleModule {

  private CryptoModule() {
    super("CryptoModule");
  }

  /**
   * Returns a new instance on each call.
   */
  public static CryptoModule createDefault() {
    return new CryptoModule();
  }
}
