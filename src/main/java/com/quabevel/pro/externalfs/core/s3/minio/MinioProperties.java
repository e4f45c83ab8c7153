/*
 * Holds the settings of a MinIO connection: the service endpoint plus the access key, secret and
 * region that the S3-compatible base class carries. Instances come from the two create factories.
 * Each factory first passes the raw option map through cleanConnectionProperties, then pulls the
 * required keys through getProperty. getProperty throws a labelled PropertyNotFoundException when
 * a required key is absent. The two factories differ only in where the single bucket comes from.
 */
package com.quabevel.pro.externalfs.core.s3.minio;

import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.core.exception.PropertyNotFoundException;
import com.quabevel.pro.externalfs.core.s3.AbstractS3CompatibleProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MinioProperties extends AbstractS3CompatibleProperties
{
    /**
     * Map key under which the endpoint is stored; SERVICE_ENDPOINT_KEY_NAME is the label shown to
     * the user when that key is missing.
     */
    private static final String SERVICE_ENDPOINT_KEY_PROP = "service_endpoint";
    private static final String MISSED_PROPERTY_TEMPLATE = "%s must not be empty for Minio";
    public static final String SERVICE_ENDPOINT_KEY_NAME = "Service Endpoint";
    @Nonnull
    private final String serviceEndpoint;

    public MinioProperties(@Nonnull String serviceEndpoint,
                           @Nonnull String accessKeyId,
                           @Nonnull String secretAccessKey,
                           @Nonnull String region,
                           @Nullable String bucket,
                           @Nullable List<String> buckets)
    {
        super(accessKeyId, secretAccessKey, region, bucket, buckets);
        this.serviceEndpoint = serviceEndpoint;
    }

    @Override
    public Optional<String> serviceEndpoint()
    {
        // Optional.of would throw on a null field, but both factories only ever pass a value that
        // getProperty has already checked for null.
        return Optional.of(this.serviceEndpoint);
    }

    @Override
    public FileSystemType fileSystemType()
    {
        return FileSystemType.MINIO;
    }

    public static MinioProperties create(Map<String, String> options)
    {
        options = cleanConnectionProperties(options);
        return new MinioProperties(
                getProperty(options, SERVICE_ENDPOINT_KEY_PROP, SERVICE_ENDPOINT_KEY_NAME),
                getProperty(options, "access_key_id", "Access Key ID"),
                getProperty(options, "secret_access_key", "Secret Access Key"),
                getProperty(options, "region", "Region"),
                options.get("bucket"),
                options.containsKey("buckets") ? Arrays.stream(options.get("buckets").split(",")).toList() : null
        );
    }

    /**
     * Same as the one-argument create, except that the bucket is the caller's argument and any
     * "bucket" entry in the options is ignored.
     */
    public static MinioProperties create(Map<String, String> options, String bucket)
    {
        options = cleanConnectionProperties(options);
        return new MinioProperties(
                getProperty(options, SERVICE_ENDPOINT_KEY_PROP, SERVICE_ENDPOINT_KEY_NAME),
                getProperty(options, "access_key_id", "Access Key ID"),
                getProperty(options, "secret_access_key", "Secret Access Key"),
                getProperty(options, "region", "Region"),
                bucket,
                options.containsKey("buckets") ? Arrays.stream(options.get("buckets").split(",")).toList() : null
        );
    }

    private static String getProperty(Map<String, String> options, String property, String propertyLabel)
    {
        String value = options.get(property);
        if (value == null)
        {
            // Only a missing key (null) is rejected. For example, a missing "region" throws
            // "Region must not be empty for Minio".
            throw new PropertyNotFoundException(String.format(MISSED_PROPERTY_TEMPLATE, propertyLabel));
        } else
        {
            return value;
        }
    }

    @Nonnull
    public String getServiceEndpoint()
    {
        return serviceEndpoint;
    }

}
