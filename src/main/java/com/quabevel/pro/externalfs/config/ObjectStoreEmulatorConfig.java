/*
 * Holds optional emulator endpoints that Jackson fills from configuration through the field
 * annotations. Callers read each endpoint through its accessor and treat null as no override.
 */
package com.quabevel.pro.externalfs.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Endpoints of local object-store emulators, read from the configuration. A null endpoint keeps
 * the cloud's own; S3 connections that name their own endpoint keep it.
 */
public class ObjectStoreEmulatorConfig {

    @Nullable
    @JsonProperty
    private String awsS3Endpoint;

    @Nullable
    @JsonProperty
    private String azureBlobEndpoint;

    @Nullable
    @JsonProperty
    private String gcsEndpoint;

    @Nullable
    public String awsS3Endpoint() {
        return awsS3Endpoint;
    }

    @Nullable
    public String azureBlobEndpoint() {
        return azureBlobEndpoint;
    }

    @Nullable
    public String gcsEndpoint() {
        return gcsEndpoint;
    }

    /**
     * True when at least one of the three endpoints is set; when all are null, every store uses
     * its normal host.
     */
    public boolean hasAnyOverride() {
        return awsS3Endpoint != null || azureBlobEndpoint != null || gcsEndpoint != null;
    }
}
