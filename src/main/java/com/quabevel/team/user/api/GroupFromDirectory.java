/*
 * @Value makes the fields final and read-only through getters, but the usernames set itself can
 * still be changed.
 */
package com.quabevel.team.user.api;

import java.util.Set;

import lombok.Value;

/** A group as the directory describes it; the strategies add member usernames to the set as they find them. */
@Value
public class GroupFromDirectory {
    String name;
    String description;
    Set<String> usernames;
}
