/*
 * Indexes the installed platform infos once, at construction, by the id of their platform, and
 * looks them up either optionally or failing with a validation error.
 */
package com.quabevel.pro.platform.api;

import com.quabevel.pro.platform.commonapi.Messages;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.validation.ValidationException;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The installed platform plug-ins by platform id.
 */
public class PlatformRegistry {
    private final Map<String, PlatformInfo> platformsById;

    /**
     * Collectors.toUnmodifiableMap throws IllegalStateException when two infos share a platform
     * id, and NullPointerException on a null id.
     */
    public PlatformRegistry(Set<PlatformInfo> platforms) {
        this.platformsById = platforms.stream()
                .collect(Collectors.toUnmodifiableMap(info -> info.getPlatform().getId(), Function.identity()));
    }

    public Optional<PlatformInfo> getById(String platformId) {
        // A null id gives an empty Optional without reaching the map, whose get rejects a null
        // key; an unknown id is empty too.
        return Optional.ofNullable(platformId).map(platformsById::get);
    }

    public PlatformInfo getExistingById(String platformId) {
        // An unknown or null id becomes a ValidationException with the platform-not-found message
        // for that id.
        return getById(platformId)
                .orElseThrow(() -> new ValidationException(Messages.getPlatformNotFoundMessage(platformId)));
    }
}
