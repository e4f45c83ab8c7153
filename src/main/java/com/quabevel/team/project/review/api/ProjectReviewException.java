/*
 * An unchecked exception for broken review rules. It is built only through static factories, each
 * pairing a fixed message with a code string for clients.
 */
package com.quabevel.team.project.review.api;

/** A review rule was broken; the code tells clients which one. */
public class ProjectReviewException extends RuntimeException {
    /**
     * A constant such as "PROJECT_NOT_FOUND"; unlike the message, it never varies within a
     * factory, so clients can match on it.
     */
    private final String code;

    /**
     * Private, so every instance comes from one of the factories below and carries a known code.
     */
    private ProjectReviewException(String message, String code) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ProjectReviewException projectNotFound() {
        return new ProjectReviewException("Project not found", "PROJECT_NOT_FOUND");
    }

    public static ProjectReviewException projectReviewNotFound() {
        return new ProjectReviewException("Project review not found", "PROJECT_REVIEW_NOT_FOUND");
    }

    /**
     * The message names the project, for example Project "Sales" is already under review, while
     * the code stays PROJECT_REVIEW_ALREADY_EXISTS.
     */
    public static ProjectReviewException projectReviewAlreadyExists(String projectName) {
        return new ProjectReviewException("Project \"%s\" is already under review".formatted(projectName),
                "PROJECT_REVIEW_ALREADY_EXISTS");
    }

    public static ProjectReviewException accessDenied() {
        return new ProjectReviewException("Access denied", "ACCESS_DENIED");
    }

    public static ProjectReviewException projectTreeNotFound() {
        return new ProjectReviewException("Project tree not found", "PROJECT_TREE_NOT_FOUND");
    }

    /**
     * Differs from accessDenied in its code, NOT_ENOUGH_PERMISSIONS, and in a message that names
     * the published project.
     */
    public static ProjectReviewException notEnoughPermissions() {
        return new ProjectReviewException("Not enough permissions to see the published project",
                "NOT_ENOUGH_PERMISSIONS");
    }

    public static ProjectReviewException commentNotFound() {
        return new ProjectReviewException("Comment not found", "COMMENT_NOT_FOUND");
    }

    public static ProjectReviewException reviewerNotFound() {
        return new ProjectReviewException("The user is not a reviewer of this review", "REVIEWER_NOT_FOUND");
    }

    public static ProjectReviewException publisherNotFound() {
        return new ProjectReviewException("The user is not a publisher of this review", "PUBLISHER_NOT_FOUND");
    }
}
