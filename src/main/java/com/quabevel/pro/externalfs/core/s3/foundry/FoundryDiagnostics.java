package com.quabevel.pro.externalfs.core.s3.foundry;

import com.quabevel.pro.externalfs.api.FileSystemType;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diagnoses the reasons connection validation can fail — an unlistable folder root, a
 * missing credential, an unreachable dataset — by probing Foundry and returning the
 * user-facing description, or empty when everything checks out.
 */
final class FoundryDiagnostics {

  private static final Logger log = LoggerFactory.getLogger(FoundryDiagnostics.class);

  /** Service error codes that mean the configured credential itself was rejected. */
  private static final Set<String> CREDENTIALS_ERROR_CODES =
      Set.of("InvalidAccessKeyId", "SignatureDoesNotMatch");

  private FoundryDiagnostics() {
  }

  /**
   * The reason a configured Compass folder root cannot be listed, or empty when it can.
   */
  static Optional<String> describeUnlistable(FoundryProperties props, String folderRid) {
    try {
      // One child is enough to prove the folder can be listed. A missing platform API token throws
      // from orElseThrow and is reported through the catch like any other failure.
      FoundryFilesystemClient.children(props.stackBaseUrl(),
          props.platformApiToken().orElseThrow(), folderRid, 1);
      return Optional.empty();
    } catch (RuntimeException e) {
      log.info("[foundry] folder root '{}' is not listable: {}", folderRid, e.getMessage());
      return Optional.of(e.getMessage());
    }
  }

  /**
   * The reason no credential is configured to reach the connection's stack, or empty when
   * one is.
   */
  static Optional<String> describeUnusableCredentials(FoundryProperties props) {
    // Any configured credential ends this check. Whether it is accepted is left to
    // describeUnreachable.
    if (!props.areCredentialsEmpty()) {
      return Optional.empty();
    }

    // This switch expression has no default, so every auth type must have a case.
    return switch (props.getAuthType()) {
      case OAUTH -> Optional.of(props.getOauthClientId() == null || props.getOauthClientId().isBlank()
          ? "A Client ID from the Foundry third-party application is required when the connection "
          + "authenticates with OAuth."
          : "This connection has not been authorized with Palantir Foundry yet. Test, expand or "
          + "refresh the connection, or open a file, to sign in - or switch the authentication mode.");
      case PERSONAL_TOKEN, STATIC_KEYS ->
          Optional.of(Messages.credentialsNotSpecified(FileSystemType.PALANTIR_FOUNDRY.label));
    };
  }

  /**
   * The reason the addressed dataset cannot be reached, or empty when it can. Probes the
   * dataset with {@code HeadBucket}; when that fails for a reason other than rejected
   * credentials or a {@code 404}, falls back to a one-key listing to describe the failure.
   */
  static Optional<String> describeUnreachable(AmazonS3 s3Client, String datasetRid) {
    try {
      s3Client.headBucket(new HeadBucketRequest(datasetRid));
      return Optional.empty();
    } catch (AmazonServiceException e) {
      log.info("[foundry] HeadBucket '{}' failed: status={} code={} requestId={}",
          datasetRid, e.getStatusCode(), e.getErrorCode(), e.getRequestId());
      // Checked before the status, so a rejected key is reported as such whatever the status code.
      if (isCredentialsError(e.getErrorCode())) {
        return Optional.of(Messages.credentialsRejected(e.getErrorMessage()));
      }
      if (e.getStatusCode() == 404) {
        return Optional.of(Messages.datasetNotExposed(datasetRid));
      }
      // Other failures, such as 403, are probed again with a listing so the description can use
      // its status, code and message.
      return describeFromListing(s3Client, datasetRid);
    }
  }

  private static Optional<String> describeFromListing(AmazonS3 s3Client, String datasetRid) {
    try {
      // One key keeps the probe small. If the listing succeeds, the dataset counts as reachable
      // despite the HeadBucket failure.
      s3Client.listObjectsV2(new ListObjectsV2Request().withBucketName(datasetRid).withMaxKeys(1));
      return Optional.empty();
    } catch (AmazonServiceException e) {
      log.info("[foundry] ListObjectsV2 '{}' failed: status={} code={} message={}",
          datasetRid, e.getStatusCode(), e.getErrorCode(), e.getErrorMessage());
      if (isCredentialsError(e.getErrorCode())) {
        return Optional.of(Messages.credentialsRejected(e.getErrorMessage()));
      }
      if (e.getStatusCode() == 404) {
        return Optional.of(Messages.datasetNotExposed(datasetRid));
      }
      if (e.getStatusCode() == 403) {
        return Optional.of(Messages.accessDenied(datasetRid));
      }
      // Any remaining status is described by its raw status, code and message, with the message
      // never null.
      return Optional.of(Messages.unexpectedError(datasetRid, e.getStatusCode(), e.getErrorCode(),
          nullToEmpty(e.getErrorMessage())));
    }
  }

  private static boolean isCredentialsError(@Nullable String errorCode) {
    return errorCode != null && CREDENTIALS_ERROR_CODES.contains(errorCode);
  }

  private static String nullToEmpty(@Nullable String value) {
    return value == null ? "" : value;
  }
}
