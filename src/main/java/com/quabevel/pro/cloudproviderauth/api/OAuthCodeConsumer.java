/*
 * Lets a platform named by its code take each redirect's state together with a Try holding the
 * code or the failure.
 */
package com.quabevel.pro.cloudproviderauth.api;

import io.vavr.control.Try;

/** Takes the authorization codes that arrive at a cloud provider's OAuth redirect for one platform. */
public interface OAuthCodeConsumer {
    String platformCode();

    void consume(String state, Try<String> code);
}
