/*
 * Resolves user ids through UserClientService. Every role factory looks the user up, keeps the
 * username as the name, and throws an error chosen per role when the user is missing or the id is
 * null. nameOf never throws for a missing user and falls back to the id instead. The collection
 * variants map each id through the single factory, so one unknown id fails the whole batch.
 */
package com.quabevel.team.project.review.core.service;

import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.exceptions.UserDoesNotExistException;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.team.project.review.api.ProjectReviewException;
import com.quabevel.team.project.review.core.model.Author;
import com.quabevel.team.project.review.core.model.Collaborator;
import com.quabevel.team.project.review.core.model.CollaboratorService;
import com.quabevel.team.project.review.core.model.Publisher;
import com.quabevel.team.project.review.core.model.Reviewer;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public class CollaboratorServiceImpl implements CollaboratorService {
    private final UserClientService userClientService;

    @Inject
    public CollaboratorServiceImpl(UserClientService userClientService) {
        this.userClientService = userClientService;
    }

    @Override
    public Author authorFrom(String userId) {
        // Author and plain collaborator share the generic user-not-found error, while reviewers
        // and publishers get errors specific to reviews.
        return new Author(userId, username(userId, () -> UserDoesNotExistException.userWithIdDoesNotExist(userId)));
    }

    @Override
    public Collaborator collaboratorFrom(String userId) {
        return new Collaborator(userId, username(userId, () -> UserDoesNotExistException.userWithIdDoesNotExist(userId)));
    }

    @Override
    public Reviewer reviewerFrom(String userId) {
        return new Reviewer(userId, username(userId, ProjectReviewException::reviewerNotFound));
    }

    @Override
    public Publisher publisherFrom(String userId) {
        return new Publisher(userId, username(userId, ProjectReviewException::publisherNotFound));
    }

    @Override
    public Collection<Reviewer> reviewersFrom(Collection<String> userIds) {
        // A null collection gives an empty list rather than an error; duplicate ids pass through
        // here and are removed later by ProjectReview's distinct.
        return userIds == null ? List.of() : userIds.stream().map(this::reviewerFrom).toList();
    }

    @Override
    public Collection<Publisher> publishersFrom(Collection<String> userIds) {
        return userIds == null ? List.of() : userIds.stream().map(this::publisherFrom).toList();
    }

    @Override
    public String nameOf(String userId) {
        // Prefers a non-empty full name, else the username. For example, an empty full name gives
        // the username, and an unknown id gives the id itself.
        return user(userId).map(u -> u.getPersonalData() == null || u.getPersonalData().getFullName().isEmpty()
                ? u.getUsername() : u.getPersonalData().getFullName()).orElse(userId);
    }

    private String username(String userId, Supplier<RuntimeException> missing) {
        return user(userId).map(UserRepresentation::getUsername).orElseThrow(missing);
    }

    private Optional<UserRepresentation> user(String userId) {
        // A null id short-circuits to empty, so the factories throw their not-found error without
        // calling the client.
        return userId == null ? Optional.empty() : userClientService.getUser(userId);
    }
}
