/*
 * Builds an AmazonS3 client from S3-compatible properties, as a Guice singleton. The endpoint
 * comes from the properties first and from the emulator config second; with neither, the client is
 * set up with the region alone.
 */
package com.quabevel.pro.externalfs.core.s3;

import com.quabevel.pro.externalfs.config.ObjectStoreEmulatorConfig;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class S3ClientFactory {

	private final ObjectStoreEmulatorConfig emulatorConfig;

	/**
	 * Uses a default emulator config when the factory is built outside injection.
	 */
	public S3ClientFactory() {
		this(new ObjectStoreEmulatorConfig());
	}

	@Inject
	public S3ClientFactory(ObjectStoreEmulatorConfig emulatorConfig) {
		this.emulatorConfig = emulatorConfig;
	}

	public <T extends AbstractS3CompatibleProperties> AmazonS3 createClient(T props) {
		// orElseGet asks the emulator config only when the properties give no endpoint, and the
		// result can still be null.
		final var endpoint = props.serviceEndpoint().orElseGet(emulatorConfig::awsS3Endpoint);

		// when a service or emulator endpoint has been defined, we have to set it
		if (endpoint != null) {
			// The region name goes in as the signing region of the endpoint configuration, since
			// the builder takes either this or withRegion, not both.
			return baseBuilder(props).withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, props.region().getName())).build();
		} else {
			return baseBuilder(props).withRegion(props.region().getName()).build();
		}
	}

	/**
	 * Path-style access puts the bucket in the URL path rather than the host name; the credentials
	 * are fixed to the properties' key and secret.
	 */
	private static AmazonS3ClientBuilder baseBuilder(AbstractS3CompatibleProperties props) {
		return AmazonS3ClientBuilder.standard()
                .withPathStyleAccessEnabled(true)
                .withForceGlobalBucketAccessEnabled(false)
                .withCredentials(new AWSStaticCredentialsProvider(props.credentials()));
	}
}
