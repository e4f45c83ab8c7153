/*
 * Reads assistant preferences from the platform preference service, scanning its current value
 * list by id on each call. The combined provider schema list is used only to find a readable
 * preference name for error messages, and a key absent from it turns that lookup into a
 * preference-not-found error carrying the raw key. The getters differ on a missing or null value:
 * some return a default, some an empty Optional, others throw.
 */
package com.quabevel.core.assistantai.infrastructure.service;

import com.quabevel.core.assistantai.api.AssistantAiException;
import com.quabevel.core.assistantai.core.AssistantAiPreferenceService;
import com.quabevel.core.assistantai.core.AssistantAiUserPreferenceContribution;
import com.quabevel.core.assistantai.core.anthropic.preference.AnthropicPreferences;
import com.quabevel.core.assistantai.core.azure.AzureOpenAIPreferences;
import com.quabevel.core.assistantai.core.bedrock.BedrockPreferences;
import com.quabevel.core.assistantai.core.gemini.preference.GeminiPreferences;
import com.quabevel.core.assistantai.core.openai.preference.OpenAIPreferences;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.api.PreferenceValueRepresentation;
import com.quabevel.pro.preference.api.representations.PreferenceSchemaRepresentation;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class PreferencesServiceClientImpl implements AssistantAiPreferenceService {

    private final PreferenceService preferenceService;
    /**
     * Flattened list of every provider schema in a fixed order; read only by getPreferenceSchema,
     * so a duplicate id resolves to the earlier provider.
     */
    private final Collection<BasePreferenceSchema> schema;

    @Inject
    public PreferencesServiceClientImpl(PreferenceService preferenceService) {
        this.preferenceService = preferenceService;
        this.schema = Stream.of(
                AnthropicPreferences.getSchema(),
                OpenAIPreferences.getSchema(),
                GeminiPreferences.getSchema(),
                AzureOpenAIPreferences.getSchema(),
                BedrockPreferences.getSchema()
        ).flatMap(Collection::stream).toList();
    }

    /**
     * The system-wide platform setting wins only when its schema is present and enabled; otherwise
     * the user's setting is read. Either way a missing or null value throws through
     * getStringValue(key).
     */
    @Override
    public String getActivePlatform() {
        var systemEnabled = preferenceService.getSchemas().stream()
                .filter(s -> s.getId().equals(AssistantAiUserPreferenceContribution.getFullPreferencePath("system-supported-platforms")))
                .findFirst()
                .map(PreferenceSchemaRepresentation::isEnabled)
                .orElse(false);
        if (systemEnabled) {
            return getStringValue(AssistantAiUserPreferenceContribution.getFullPreferencePath("system-supported-platforms"));
        } else {
            return getStringValue(AssistantAiUserPreferenceContribution.getFullPreferencePath("supported-platforms"));
        }
    }

    /**
     * A present id with null content returns the default, even when that default is null; only an
     * absent id with a null default throws. E.g. id absent and default "x" returns "x".
     */
    @Override
    public String getStringValue(String key, String defaultValue) {
        Optional<PreferenceValueRepresentation> preferenceValue = preferenceService.getValues().stream()
                .filter(value -> value.getId().equals(key))
                .findFirst();
        if (preferenceValue.isPresent()) {
            var value = preferenceValue.get().getValue();
            return value != null ? value.toString() : defaultValue;
        } else {
            if (Objects.isNull(defaultValue)) {
                throw AssistantAiException.preferenceNotFound(getPreferenceSchema(key).getName());
            } else {
                return defaultValue;
            }
        }
    }

    /**
     * Every exception inside the try, including the one from orElseThrow, is replaced by a fresh
     * preference-not-found error, whose name lookup may itself throw one carrying the raw key.
     */
    @Override
    public String getStringValue(String key) {
        try {
            return getOptionalStringValue(key)
                    .orElseThrow(() -> AssistantAiException.preferenceNotFound(getPreferenceSchema(key).getName()));
        } catch (Exception e) {
            throw AssistantAiException.preferenceNotFound(getPreferenceSchema(key).getName());
        }
    }

    /**
     * A null key matches no value because equals(null) is false, so it yields empty; an absent id
     * and a null value both yield empty, and any non-null value is turned into text with toString.
     */
    @Override
    public Optional<String> getOptionalStringValue(@Nullable String key) {
        return preferenceService.getValues().stream()
                .filter(value -> value.getId().equals(key))
                .findFirst()
                .filter(value -> Objects.nonNull(value.getValue()))
                .map(value -> value.getValue().toString());
    }

    /**
     * An absent id returns the default, but a present value that is null or not a Boolean throws a
     * misconfiguration error rather than falling back to the default.
     */
    @Override
    public Boolean getBooleanValue(String key, Boolean defaultValue) {
        Optional<PreferenceValueRepresentation> preference = preferenceService.getValues().stream()
                .filter(value -> value.getId().equals(key))
                .findFirst();
        if (preference.isEmpty()) {
            return defaultValue;
        }
        Object value = preference.get().getValue();
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else {
            throw AssistantAiException.preferencesConfiguredIncorrectly(getPreferenceSchema(key).getName());
        }
    }

    /**
     * An absent id throws NoSuchElementException from orElseThrow rather than an
     * AssistantAiException; a null or non-Boolean value throws the misconfiguration error.
     */
    @Override
    public Boolean getBooleanValue(String key) {
        Object preferenceValue = preferenceService.getValues().stream()
                .filter(value -> value.getId().equals(key))
                .findFirst()
                .orElseThrow()
                .getValue();
        if (preferenceValue instanceof Boolean) {
            return (Boolean) preferenceValue;
        } else {
            throw AssistantAiException.preferencesConfiguredIncorrectly(getPreferenceSchema(key).getName());
        }
    }

    /**
     * Blank text counts as missing, and the error is built from the platform label, key label and
     * URL passed in.
     */
    @Override
    public String getSecret(String secretId, String platformLabel, String apiKeyLabel, String apiKeyUrl) {
        Optional<String> value = getOptionalStringValue(secretId);
        return value.filter(s -> !s.isBlank()).orElseThrow(() -> AssistantAiException.apiKeyNotFound(
                platformLabel,
                apiKeyLabel,
                apiKeyUrl));
    }

    /**
     * A blank model name counts as missing, giving a model-not-found error for the given platform
     * label.
     */
    @Override
    public String getModel(String modelKey, String platformLabel) {
        Optional<String> value = getOptionalStringValue(modelKey);
        return value.filter(s -> !s.isBlank()).orElseThrow(() -> AssistantAiException.modelNotFound(
                platformLabel));
    }

    /**
     * Unlike the id-scanning getters above, these read typed preferences directly through
     * preferenceService.getValue by their contribution constants.
     */
    @Override
    public boolean isCustomPromptingEnabled() {
        return preferenceService.getValue(AssistantAiUserPreferenceContribution.CUSTOM_PROMPTING_ENABLED_PREFERENCE);
    }

    @Override
    public String getCustomPrompt() {
        return preferenceService.getValue(AssistantAiUserPreferenceContribution.CUSTOM_PROMPT_PREFERENCE);
    }

    @Override
    public boolean isRagEnabled() {
        return preferenceService.getValue(AssistantAiUserPreferenceContribution.RAG_PREFERENCE);
    }

    /**
     * PlatformAgentDatabaseService.requiresConfirmation reads this: false means every agent query
     * needs confirmation.
     */
    @Override
    public boolean isRunDqlAutomatically() {
        return preferenceService.getValue(AssistantAiUserPreferenceContribution.RUN_DQL_AUTOMATICALLY_PREFERENCE);
    }

    /**
     * Returns the first schema whose id equals the key; a missing id throws preferenceNotFound
     * with the raw key, which then replaces whatever error the caller was building.
     */
    private BasePreferenceSchema getPreferenceSchema(String key) {
        return schema.stream().filter(item -> item.getId().equals(key)).findFirst()
                .orElseThrow(() -> AssistantAiException.preferenceNotFound(key));
    }
}
