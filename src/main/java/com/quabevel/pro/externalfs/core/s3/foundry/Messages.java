package com.quabevel.pro.externalfs.core.s3.foundry;

/**
 * Messages shown to the user when a Palantir Foundry operation fails, or when a limitation of the
 * provider has to be explained.
 */
public final class Messages
{
    // Shown when a connection has not been authorized yet; it points the user to Test, Expand or
    // Refresh to sign in.
    public static final String NOT_AUTHORIZED =
            "This connection has not been authorized with Palantir Foundry yet. Test, expand or" +
            " refresh the connection, or open a file, to sign in - or switch the authentication" +
            " mode.";

    // Shown when an OAuth connection has no Client ID.
    public static final String CLIENT_ID_REQUIRED =
            "A Client ID from the Foundry third-party application is required when the connection" +
            " authenticates with OAuth.";

    // Shown when no dataset or folder RID was entered on the connection.
    public static final String ROOT_REQUIRED =
            "At least one Dataset or folder RID is required. Foundry cannot list datasets, so what" +
            " to browse has to be entered on the connection - either a dataset RID, or the RID of a" +
            " project or folder to browse the datasets inside it.";

    // Shown when the datasets inside a folder are asked for while the connection uses Access Keys.
    public static final String HIERARCHY_UNAVAILABLE =
            "Reading the datasets inside a Foundry folder needs a Foundry token, and Access Keys are" +
            " S3 credentials that cannot produce one. Switch the connection to Personal Token or" +
            " OAuth, or enter dataset RIDs directly.";

    // Shown when a move across two different Foundry datasets is attempted.
    public static final String CROSS_DATASET_MOVE =
            "Files cannot be moved from one Foundry dataset to another. Copy them, or move them" +
            " within one dataset.";

    // Shown when a presigned link for reading an object is asked for.
    public static final String PRESIGNED_UNSUPPORTED =
            "Palantir Foundry supports presigned URLs for uploads only, so a link cannot be" +
            " generated for reading this object.";

    /**
     * Holds only constants and static message builders, so it is never instantiated.
     */
    private Messages()
    {
    }

    /**
     * The given platform label joined with the rest of the sentence.
     */
    public static String credentialsNotSpecified(String platformLabel)
    {
        // String.format prints a null label as "null". For example, the label "S3" gives "S3
        // Credentials are not specified".
        return String.format("%s Credentials are not specified", platformLabel);
    }

    /**
     * Shown when Foundry refuses the credentials; the reason is passed in verbatim.
     */
    public static String credentialsRejected(String reason)
    {
        // The reason is passed as a format argument, so any '%' in it is printed as is. A null
        // reason prints as "null".
        return String.format("Palantir Foundry rejected the credentials: %s", reason);
    }

    /**
     * Shown when Foundry denies access to a dataset; both possible causes are named.
     */
    public static String accessDenied(String datasetRid)
    {
        // The joined literals form one format string, and the RID is its only argument.
        return String.format("Palantir Foundry denied access to '%s'. The credentials need the" +
                " s3-proxy:datasets-read permission, and the dataset must sit inside one of the" +
                " projects the credentials are restricted to.", datasetRid);
    }

    /**
     * Shown when Foundry does not recognize the dataset RID.
     */
    public static String datasetNotExposed(String datasetRid)
    {
        return String.format("Palantir Foundry does not expose a dataset with RID '%s' through the" +
                " S3 API.", datasetRid);
    }

    /**
     * Shown when a bucket name carrying a transaction identifier is used to write or delete.
     */
    public static String readOnlyStorage(String datasetRid)
    {
        return String.format("'%s' addresses a committed Foundry transaction and is read-only." +
                " Objects cannot be written or deleted through a bucket name that includes a" +
                " transaction identifier.", datasetRid);
    }

    /**
     * Shown for any error without a more specific meaning, carrying Foundry's own status, code
     * and message.
     */
    public static String unexpectedError(String datasetRid, int statusCode, String errorCode,
            String errorMessage)
    {
        // %d requires an int status. For example, 403, "AccessDenied" and "Denied." give "(HTTP
        // 403, AccessDenied). Denied.". A null code or message prints as "null".
        return String.format("Palantir Foundry returned an unexpected error for '%s' (HTTP %d, %s)." +
                " %s", datasetRid, statusCode, errorCode, errorMessage);
    }

    /**
     * Shown when a change is attempted on a folder or a whole dataset from a folder's tab; only
     * the files inside a dataset are changeable from there.
     */
    public static String folderLevelChange(String folderRid)
    {
        // The RID is inserted once, so any '%' in it is never read as a format directive.
        return String.format("Only the files inside a dataset can be changed from a Foundry" +
                " folder's tab. '%s' is a folder, so nothing can be uploaded to, created in, renamed" +
                " or deleted from it - neither its folders nor its datasets as a whole. Open one of" +
                " its datasets first.", folderRid);
    }

    /**
     * Shown when a whole dataset, rather than a file inside it, is the target of a change.
     */
    public static String datasetItself(String datasetRid)
    {
        // The RID is inserted as the single argument, and the rest of the sentence is fixed text.
        return String.format("'%s' is a whole Foundry dataset. Quillbase changes the files inside" +
                " a dataset, never the dataset itself.", datasetRid);
    }

    /**
     * Shown when something other than a file inside a dataset is moved.
     */
    public static String notAFile(String path)
    {
        // The path is inserted verbatim inside quotes.
        return String.format("'%s' is a Foundry folder or dataset, not a file inside a dataset.",
                path);
    }
}
