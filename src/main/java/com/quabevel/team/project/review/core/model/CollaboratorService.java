/*
 * Contract that turns user ids into the typed participant values the review model takes as
 * arguments. Each role method can refuse an unknown user with its own error.
 */
package com.quabevel.team.project.review.core.model;

import java.util.Collection;

/** Turns user ids into the people of a review; unknown users are refused. */
public interface CollaboratorService {
    Author authorFrom(String userId);

    Collaborator collaboratorFrom(String userId);

    Reviewer reviewerFrom(String userId);

    Publisher publisherFrom(String userId);

    Collection<Reviewer> reviewersFrom(Collection<String> userIds);

    Collection<Publisher> publishersFrom(Collection<String> userIds);

    /** The display name of a user; the id when the user is gone. */
    String nameOf(String userId);
}
