/*
 * Builds Amazon S3 connection properties from an option map and fails at once when the access key,
 * secret or region option is absent. The map goes through cleanConnectionProperties first.
 * Required values are then read through getProperty, and the buckets option, when present, is
 * split on commas into the bucket list.
 */
package com.quabevel.pro.externalfs.core.s3;

import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.core.exception.PropertyNotFoundException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AWSS3Properties extends AbstractS3CompatibleProperties {

    /**
     * The placeholder takes the human label passed to getProperty, not the option key.
     */
    private static final String MISSED_PROPERTY_TEMPLATE = "%s must not be empty for Amazon S3";

    public AWSS3Properties(@Nonnull String accessKeyId, @Nonnull String secretAccessKey, @Nonnull String region,
                           @Nullable String bucket, @Nullable List<String> buckets) {
        super(accessKeyId, secretAccessKey, region, bucket, buckets);
    }

    @Override
    public FileSystemType fileSystemType() {
        return FileSystemType.S3;
    }

    /**
     * The given bucket replaces any "bucket" option and may be null.
     */
    public static AWSS3Properties create(Map<String, String> options, @Nullable String bucket) {
        // Reassigned so that every lookup below, the buckets list included, reads the cleaned map.
        options = cleanConnectionProperties(options);
        // Buckets are split on bare commas and not trimmed, so "a, b" gives "a" and " b".
        return new AWSS3Properties(
                getProperty(options, ACCESS_KEY_ID_PROP, ACCESS_KEY_NAME),
                getProperty(options, SECRET_ACCESS_KEY_PROP, SECRET_ACCESS_KEY_NAME),
                getProperty(options, REGION_PROPERTY, REGION_NAME),
                bucket,
                options.get(BUCKETS_PROPERTY_KEY) != null ? Arrays.stream(options.get(BUCKETS_PROPERTY_KEY).split(",")).toList() : null);
    }

    public static AWSS3Properties create(Map<String, String> options) {
        // The bucket is read from the map as given, before the two-argument create cleans it.
        return create(options, options.get(BUCKET_PROPERTY));
    }

    private static String getProperty(Map<String, String> options, String property, String propertyLabel) {
        String value = options.get(property);
        // Only a missing key throws; an empty value is returned as it is.
        if (value == null) {
            throw new PropertyNotFoundException(String.format(MISSED_PROPERTY_TEMPLATE, propertyLabel));
        }
        return value;
    }
}
