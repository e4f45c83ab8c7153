/*
 * Mutable bean pairing a trust store file id with its password, nested as optional TLS options in
 * the server settings.
 */
package com.quabevel.team.user.api;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Object for tls options.
 * Optional on the request.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"trustStoreFileId", "trustStorePassword"})))
public class TlsOptionsRepresentation {
  private String trustStoreFileId;
  // A char array rather than a String.
  private char[] trustStorePassword;
}
