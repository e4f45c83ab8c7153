/*
 * Contract for exchanging a service account key for an access token; failures surface as
 * IOException.
 */
package com.quabevel.core.assistantai.core.vertex;

import java.io.IOException;

/** Turns a service account key into an access token for Google Cloud calls. */
public interface GoogleCredentialsProviderService {

    String getAccessToken(String serviceAccountKey) throws IOException;
}
