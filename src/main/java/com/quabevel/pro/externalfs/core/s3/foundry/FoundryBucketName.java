package com.quabevel.pro.externalfs.core.s3.foundry;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * A Palantir Foundry S3 "bucket": a Foundry dataset, addressed by its resource identifier.
 *
 * <p>A bucket name takes one of these forms, and nothing else is accepted:
 *
 * <ul>
 *   <li>{@code ri.foundry.main.dataset.<uuid>} &mdash; the dataset, no branch given.</li>
 *   <li>{@code ri.foundry.main.dataset.<uuid>.<branch>} &mdash; the dataset at a branch,
 *       where the branch contains only letters, digits, '-' and '_'.</li>
 *   <li>{@code ri.foundry.main.dataset.<uuid>.<transactionRid>} &mdash; the dataset at a
 *       transaction, which is read-only (see {@link #isReadOnly()}).</li>
 * </ul>
 *
 * <p>A Compass project or folder RID is rejected, since only datasets are buckets.
 */
public final class FoundryBucketName {

  /** An 8-4-4-4-12 hexadecimal UUID, in either case. */
  private static final String UUID_PATTERN = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

  /**
   * {@code ri.foundry.<env>.dataset.<uuid>}, with any qualifier suffix beyond it handled by
   * {@link #parse(String)}, which uses {@code lookingAt} to extract the RID prefix.
   */
  private static final Pattern DATASET_RID_PATTERN = Pattern.compile("ri\\.foundry\\.[a-z0-9-]+\\.dataset\\." + UUID_PATTERN);

  /** A transaction RID, written behind the dataset RID to read the dataset at that transaction. */
  private static final Pattern TRANSACTION_RID_PATTERN =
      Pattern.compile("ri\\.foundry\\.[a-z0-9-]+\\.transaction\\." + UUID_PATTERN);

  /** A branch as it can occur in a bucket name: letters, digits, '-' and '_' only. */
  private static final Pattern BRANCH_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");

  /** A Compass project or folder RID — a container of datasets, never a dataset itself. */
  private static final Pattern COMPASS_RID_PATTERN = Pattern.compile("ri\\.compass\\..*");

  private static final String EXPECTED_RID_MESSAGE =
      "'%s' is not a Foundry dataset RID. Expected the form ri.foundry.main.dataset.<uuid>, optionally followed by .<branch>.";

  private static final String COMPASS_RID_MESSAGE = "'%s' is a Compass project or folder, not a dataset, so it cannot be used as a bucket - only datasets are buckets in Foundry. "
      + "A project or folder RID can be added to the connection's Dataset RIDs to browse the datasets inside it; to address one directly, enter its RID, of the form ri.foundry.main.dataset.<uuid>.";

  private static final String UNSAFE_BRANCH_MESSAGE = "Branch '%s' cannot be used in a bucket name. A branch may contain only letters, digits, '-' and '_'. "
      + "Base64-encode a branch that contains other characters and omit any trailing '=' \u2014 an encoding that still contains '+' or '/' cannot be addressed.";

  /** Null when the name is invalid; see {@link #error()} and {@link #datasetRid()}. */
  private final String datasetRid;

  /** Whether the name pins a transaction, which is returned read-only. */
  private final boolean transactionQualified;

  /** Null when valid; the user-facing description of the problem otherwise. */
  private final String error;

  /**
   * Exactly one of datasetRid and error is non-null. transactionQualified is true only for a valid
   * name.
   */
  private FoundryBucketName(String datasetRid, boolean transactionQualified, String error) {
    this.datasetRid = datasetRid;
    this.transactionQualified = transactionQualified;
    this.error = error;
  }

  /** Whether the RID names a Compass project or folder. */
  public static boolean isContainer(@Nullable String rid) {
    // Trims before matching, whereas parse matches the name as given.
    return rid != null && COMPASS_RID_PATTERN.matcher(rid.trim()).matches();
  }

  public static FoundryBucketName parse(@Nullable String bucketName) {
    // A null name is shown as an empty name in the message.
    if (bucketName == null || bucketName.isBlank()) {
      return invalid(EXPECTED_RID_MESSAGE.formatted(bucketName == null ? "" : bucketName));
    }
    // This is checked first so a Compass RID gets its own message instead of the generic one.
    if (COMPASS_RID_PATTERN.matcher(bucketName).matches()) {
      return invalid(COMPASS_RID_MESSAGE.formatted(bucketName));
    }
    // lookingAt anchors at the start only, so a qualifier may follow. Any environment segment is
    // accepted, not just main.
    var matcher = DATASET_RID_PATTERN.matcher(bucketName);
    if (!matcher.lookingAt()) {
      return invalid(EXPECTED_RID_MESSAGE.formatted(bucketName));
    }
    // For ri.foundry.main.dataset.<uuid>.master, datasetRid ends at the UUID and suffix is
    // ".master".
    var datasetRid = bucketName.substring(0, matcher.end());
    var suffix = bucketName.substring(matcher.end());

    // The bare dataset RID, with no qualifier behind it.
    if (suffix.isEmpty()) {
      return new FoundryBucketName(datasetRid, false, null);
    }

    // A 13th hex digit, or any character other than '.' right after the UUID, lands here.
    if (!suffix.startsWith(".")) {
      return invalid(EXPECTED_RID_MESSAGE.formatted(bucketName));
    }
    // A trailing dot leaves an empty qualifier. It matches neither pattern and gets the branch
    // message with an empty branch.
    var qualifier = suffix.substring(1);

    // A transaction-qualified name is returned read-only.
    if (TRANSACTION_RID_PATTERN.matcher(qualifier).matches()) {
      return new FoundryBucketName(datasetRid, true, null);
    }
    // The branch pattern excludes '.', so a transaction RID can never be taken for a branch. The
    // order of the two checks does not change the result.
    if (BRANCH_PATTERN.matcher(qualifier).matches()) {
      return new FoundryBucketName(datasetRid, false, null);
    }
    return invalid(UNSAFE_BRANCH_MESSAGE.formatted(qualifier));
  }

  /** The reason the bucket name cannot be used, or empty when it can. */
  public Optional<String> error() {
    return Optional.ofNullable(error);
  }

  /** Whether the name pins a transaction, so every file behind it is read-only. */
  public boolean isReadOnly() {
    return transactionQualified;
  }

  /** The dataset RID to address, present only when {@link #error()} is empty. */
  public Optional<String> datasetRid() {
    return Optional.ofNullable(datasetRid);
  }

  private static FoundryBucketName invalid(String message) {
    return new FoundryBucketName(null, false, message);
  }
}
