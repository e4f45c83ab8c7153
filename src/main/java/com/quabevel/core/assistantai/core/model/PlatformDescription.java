package com.quabevel.core.assistantai.core.model;

import java.util.Collection;

import javax.annotation.Nullable;

/** How an AI platform is offered: id, who configures it, label, greeting, icon and preference keys. */
public record PlatformDescription(
        String id,
        Collection<PlatformAdministrationLevel> supportedPreferenceType,
        String label,
        @Nullable ChatMessage welcomeMessage,
        @Nullable String icon,
        @Nullable PlatformPreferenceKeys preferenceKeys) {
}
