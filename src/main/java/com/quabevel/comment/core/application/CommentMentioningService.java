/*
 * Finds which users a comment's text mentions and returns their ids. Mentions are pulled out with
 * a regex and lowercased. They are then matched case-insensitively against the username of every
 * user from UserClientService, and users without a username never match.
 */
package com.quabevel.comment.core.application;

import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.google.inject.Inject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** A mention is @username, not part of a longer word such as an email address. */
class CommentMentioningService {

    private static final Pattern MENTION = Pattern.compile("(?<![\\w@])@([\\w.-]*\\w)");

    private final UserClientService userService;

    @Inject
    CommentMentioningService(final UserClientService userService) {
        this.userService = userService;
    }

    /** The ids of the existing users the text mentions; the set may be changed by the caller. */
    Set<String> findAllUsersToMention(@Nullable final String text) {
        if (text == null) {
            return new HashSet<>();
        }
        final var usernames = MENTION.matcher(text).results()
                .map(match -> match.group(1).toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        // Skips loading the user list entirely when the text has no mention.
        if (usernames.isEmpty()) {
            return new HashSet<>();
        }
        return userService.allUsers().stream()
                .filter(user -> user.getUsername() != null && usernames.contains(user.getUsername().toLowerCase(Locale.ROOT)))
                .map(UserRepresentation::getUniqueId)
                .collect(Collectors.toCollection(HashSet::new));
    }
}
