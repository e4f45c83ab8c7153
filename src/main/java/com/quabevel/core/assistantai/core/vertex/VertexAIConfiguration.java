/*
 * Immutable bundle of everything a client needs to reach Vertex AI, including the provider that
 * turns the key into a token.
 */
package com.quabevel.core.assistantai.core.vertex;

import lombok.Value;

/** What a Vertex AI client needs: where, which project and model, and how to authenticate. */
@Value
public class VertexAIConfiguration {
    String region;
    String project;
    /** The service account key file's content. */
    String credentials;
    VertexPreferenceModel model;
    GoogleCredentialsProviderService credentialsProvider;
    boolean cacheEnabled;
}
