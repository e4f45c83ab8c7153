/*
 * Holds the connection settings for an S3-compatible store and turns them into what client and
 * path code need: AWS credentials, a Region, an optional endpoint and bucket-qualified paths. The
 * constructor rejects a null key, secret or region, so later methods call isEmpty on them
 * directly, while bucket and buckets may stay null. Subclasses supply the concrete store and can
 * override serviceEndpoint, which S3ClientFactory reads when it builds a client.
 */
package com.quabevel.pro.externalfs.core.s3;

import com.quabevel.pro.externalfs.api.representations.ExternalFileSystemValidationPattern;
import com.quabevel.pro.externalfs.core.ExternalFSProperties;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;

import java.beans.ConstructorProperties;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class AbstractS3CompatibleProperties implements ExternalFSProperties {
	/**
	 * Accepts names made of one or more letters, digits or the characters !_.*'()- and nothing
	 * else.
	 */
	public static final String OBJECT_NAME_VALIDATION_PATTERN = "^[a-zA-Z0-9!_.*'()-]+$";

	public static final String DEFAULT_SEPARATOR = "/";
	/**
	 * Pairs a pattern matching a slash with the message shown about it.
	 */
	public static final List<ExternalFileSystemValidationPattern> FOLDER_NAME_VALIDATION_PATTERN = List
			.of(new ExternalFileSystemValidationPattern("\\/", "Folder names can’t contain “/”"));
	protected static final String ACCESS_KEY_ID_PROP = "access_key_id";
	protected static final String ACCESS_KEY_NAME = "Access Key ID";
	protected static final String SECRET_ACCESS_KEY_PROP = "secret_access_key";
	protected static final String SECRET_ACCESS_KEY_NAME = "Secret Access Key";
	protected static final String REGION_PROPERTY = "region";
	protected static final String REGION_NAME = "Region";
	protected static final String BUCKET_PROPERTY = "bucket";
	protected static final String BUCKETS_PROPERTY_KEY = "buckets";
	private static final String SCHEMA = "s3";
	private static final String ABSOLUTE_PATH_PATTERN = "%s://%s/%s";
	@Nonnull
	private final String accessKeyId;

	@Nonnull
	private final String secretAccessKey;

	@Nonnull
	private final String region;

	@Nullable
	private final String bucket;

	@Nullable
	private final List<String> buckets;

	@Nullable
	public List<String> getBuckets() {
		return buckets;
	}

	@Nullable
	public String getBucket() {
		return bucket;
	}

	@Override
	public String key() {
		return accessKeyId;
	}

	@Override
	public String secret() {
		return secretAccessKey;
	}

	@Override
	public String absolutePath(String path) {
		return String.format(ABSOLUTE_PATH_PATTERN, SCHEMA, bucket(), path);
	}

	@Override
	public boolean areCredentialsEmpty() {
		// True when either part is the empty string; a value of only spaces still counts as
		// present.
		return accessKeyId.isEmpty() || secretAccessKey.isEmpty();
	}

	/**
	 * Drops one trailing slash from path, then joins the non-blank parts with a slash: ("docs/",
	 * "a.txt") gives "docs/a.txt", ("", "a.txt") gives "a.txt", and ("/", "") gives "". Both
	 * arguments must be non-null.
	 */
	@Nonnull
	public String relativePath(final String path, final String filename) {
		String targetPath = path;
		targetPath = removeTrailingSeparator(targetPath);

		return Stream.of(targetPath, filename)
                .filter(str -> !str.isBlank())
                .collect(Collectors.joining("/"));
	}

	public AWSCredentials credentials() {
		return new BasicAWSCredentials(accessKeyId, secretAccessKey);
	}

	/**
	 * Empty here, so S3ClientFactory falls back to the emulator endpoint; a subclass that
	 * overrides this points the client at its own endpoint.
	 */
	public Optional<String> serviceEndpoint() {
		return Optional.empty();
	}

	/**
	 * Looked up from the stored name on each call; the client factory reads getName from the
	 * result.
	 */
	public Region region() {
		return RegionUtils.getRegion(this.region);
	}

	public String bucket() {
		return this.bucket;
	}

	public boolean isRegionEmpty() {
		return this.region.isEmpty();
	}

	public String delimiter() {
		return DEFAULT_SEPARATOR;
	}

	/**
	 * Removes only a single separator, so "a//" becomes "a/".
	 */
	private static String removeTrailingSeparator(String path) {
		if (path.endsWith(DEFAULT_SEPARATOR)) {
			return path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * Copies options in their iteration order and removes every space from the buckets value, so
	 * "b1, b2" becomes "b1,b2"; a null buckets value stays null and other keys are copied
	 * unchanged.
	 */
	protected static Map<String, String> cleanConnectionProperties(@Nonnull final Map<String, String> options) {
		Map<String, String> newOptions = new LinkedHashMap<>();
		options.forEach((key, value) -> {
			if (BUCKETS_PROPERTY_KEY.equals(key)) {
				newOptions.put(key, value == null ? null : value.replaceAll(" ", ""));
			} else {
				newOptions.put(key, value);
			}
		});

		return newOptions;
	}

	@ConstructorProperties({"accessKeyId", "secretAccessKey", "region", "bucket", "buckets"})
	public AbstractS3CompatibleProperties(@Nonnull final String accessKeyId, @Nonnull final String secretAccessKey, @Nonnull final String region, @Nullable final String bucket,
			@Nullable final List<String> buckets) {
		if (accessKeyId == null) {
			throw new NullPointerException("accessKeyId is marked non-null but is null");
		}
		if (secretAccessKey == null) {
			throw new NullPointerException("secretAccessKey is marked non-null but is null");
		}
		if (region == null) {
			throw new NullPointerException("region is marked non-null but is null");
		}
		this.accessKeyId = accessKeyId;
		this.secretAccessKey = secretAccessKey;
		this.region = region;
		this.bucket = bucket;
		this.buckets = buckets;
	}
}
