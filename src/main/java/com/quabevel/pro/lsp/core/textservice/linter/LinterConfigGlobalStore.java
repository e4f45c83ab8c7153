/*
 * Caches the global linter built from linter configuration preferences: one system-wide entry and
 * one entry per user id. Entries are built lazily on first read, by overlaying the preference text
 * onto the default linter. A missing preference or a failed build is cached as the UNDEFINED
 * sentinel, so it is not retried until the entry is recomputed or cleared. For the current user,
 * the system entry wins whenever it holds a linter, and the user entry is consulted only
 * otherwise. The recompute methods drop an entry, rebuild it at once and publish a
 * LinterConfigTreeUpdatedEvent.
 */
package com.quabevel.pro.lsp.core.textservice.linter;

import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.user.api.UserClientService;
import com.cynerix.treesitter.lab.linter.TsLinter;
import com.cynerix.treesitter.lab.linter.TsLinterConfigUtils;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinterConfigGlobalStore {
    private static final Logger log = LoggerFactory.getLogger(LinterConfigGlobalStore.class);

    private final LinterConfigPreference linterConfigPreference;
    private final UserClientService userService;
    private final EventPublisher eventPublisher;
    /**
     * Null means not yet computed; UNDEFINED means computed but without a usable linter.
     */
    private final AtomicReference<UserGlobalLinterConfig> systemConfig;
    /**
     * Keyed by user id; a concurrent map lets requests from different users fill it in parallel.
     */
    private final Map<String, UserGlobalLinterConfig> userConfigs;

    public record UserGlobalLinterConfig(
            @Nullable String config,
            @Nullable TsLinter linter
    ) {
        /**
         * Sentinel checked by identity (!=), so only this instance counts as undefined; an equal
         * record built elsewhere would not.
         */
        static final UserGlobalLinterConfig UNDEFINED = new UserGlobalLinterConfig(null, null);
    }

    @Inject
    public LinterConfigGlobalStore(
            LinterConfigPreference linterConfigPreference,
            UserClientService userService,
            EventPublisher eventPublisher
    ) {
        this.linterConfigPreference = linterConfigPreference;
        this.userService = userService;
        this.eventPublisher = eventPublisher;

        systemConfig = new AtomicReference<>();
        userConfigs = new ConcurrentHashMap<>();
    }

    @Nullable
    public TsLinter getGlobalLinterForCurrentUser() {
        logDebug("{}: getGlobalLinterForCurrentUser");
        UserGlobalLinterConfig systemGlobalLinterConfig = getSystemGlobalConfig();
        // A defined system configuration takes precedence, and the user's preference is then not
        // read at all.
        if (systemGlobalLinterConfig != UserGlobalLinterConfig.UNDEFINED) {
            logDebug("getGlobalLinterForCurrentUser / use systemGlobalLinterConfig");
            return systemGlobalLinterConfig.linter();
        }

        UserGlobalLinterConfig userGlobalConfig = getUserGlobalConfig(userService.existingCurrentUserId());
        if (userGlobalConfig != UserGlobalLinterConfig.UNDEFINED) {
            logDebug("{}: getGlobalLinterForCurrentUser / use userGlobalConfig");
            return userGlobalConfig.linter();
        }

        // Null when neither the system nor the user preference yields a linter.
        return null;
    }

    @Nullable
    public String getGlobalLinterConfigForSystem() {
        return getSystemGlobalConfig().config();
    }

    @Nullable
    public String getGlobalLinterConfigForCurrentUser() {
        return getUserGlobalConfig(userService.existingCurrentUserId()).config();
    }

    public void recomputeForUser(String userId) {
        logDebug("{}: recomputeForUser");
        // The entry is removed first because computeIfAbsent would otherwise keep returning the
        // stale value.
        userConfigs.remove(userId);
        // Rebuilt before publishing, so the cache already holds the new value when listeners react
        // to the event.
        getUserGlobalConfig(userId);
        // The event carries the user id; the system variant below is published without one.
        eventPublisher.publish(new LinterConfigTreeUpdatedEvent(userId));
    }

    public void recomputeSystem() {
        logDebug("{}: recomputeSystem");
        systemConfig.set(null);
        getSystemGlobalConfig();
        eventPublisher.publish(new LinterConfigTreeUpdatedEvent());
    }

    /**
     * Drops all cached entries without publishing events; each is rebuilt on its next read.
     */
    public void clear() {
        systemConfig.set(null);
        userConfigs.clear();
    }

    private UserGlobalLinterConfig getUserGlobalConfig(String userId) {
        // doAs runs the preference read as the given user, so the user-scoped value is that user's
        // and not the caller's.
        return userConfigs.computeIfAbsent(
                userId,
                u -> userService.doAs(
                        u,
                        () -> createLinterConfig(linterConfigPreference.getUserGlobalLinterConfig())
                )
        );
    }

    private UserGlobalLinterConfig getSystemGlobalConfig() {
        UserGlobalLinterConfig result = systemConfig.get();
        // Two threads may both build a config here; compareAndSet keeps whichever was stored
        // first, and the other thread returns that stored one, so all callers share one instance.
        if (result == null) {
            result = createLinterConfig(linterConfigPreference.getSystemGlobalLinterConfig());
            return systemConfig.compareAndSet(null, result) ? result : systemConfig.get();
        }
        return result;
    }

    @Nonnull
    private static UserGlobalLinterConfig createLinterConfig(@Nullable String linterConfigPreference) {
        // A null preference and a failed build both map to UNDEFINED, so the config text is kept
        // only alongside a built linter.
        if (linterConfigPreference == null) {
            return UserGlobalLinterConfig.UNDEFINED;
        }
        TsLinter globalConfig = createGlobalConfig(linterConfigPreference);
        if (globalConfig == null) {
            return UserGlobalLinterConfig.UNDEFINED;
        }
        return new UserGlobalLinterConfig(linterConfigPreference, globalConfig);
    }

    @Nullable
    private static TsLinter createGlobalConfig(String globalLinterConfig) {
        // The preference text is applied over DEFAULT_LINTER as a GLOBAL linter; a null return is
        // handled by the caller.
        return TsLinterConfigUtils.override(TsLinterConfigUtils.DEFAULT_LINTER,
                globalLinterConfig, TsLinter.TsLinterType.GLOBAL);
    }

    /**
     * The format's placeholder is filled with the current user id, or null when there is none.
     */
    private void logDebug(String format) {
        log.debug(format, userService.currentUserId().orElse(null));
    }
}
