/*
 * Immutable result of a login, returned by the login methods of the user services.
 */
package com.quabevel.pro.user.api;

import lombok.Value;

/** A successful login: the signed token to present and the id it is stored under. */
@Value
public class LoginResult {
  String userId;
  String authToken;
  String tokenId;
}
