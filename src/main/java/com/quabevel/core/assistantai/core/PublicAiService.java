/*
 * Callers pick an implementation by asking canHandle with the configured platform name. They use
 * its description and preference schemas to present settings, then call one of the chat methods,
 * each of which turns a ChatRequest into a ChatAnswer.
 */
package com.quabevel.core.assistantai.core;

import com.quabevel.core.assistantai.core.model.ChatAnswer;
import com.quabevel.core.assistantai.core.model.ChatRequest;
import com.quabevel.core.assistantai.core.model.PlatformDescription;
import com.quabevel.core.assistantai.core.prompts.Context;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;

import java.util.Collection;

/** An AI platform that answers the one-shot calls. */
public interface PublicAiService {

    boolean canHandle(String platform);

    PlatformDescription platformDescription();

    Collection<BasePreferenceSchema> preferencesSchema();

    ChatAnswer chatWithContext(Context context, ChatRequest request);

    ChatAnswer explain(ChatRequest request);

    ChatAnswer optimize(ChatRequest request);

    ChatAnswer explainError(ChatRequest request);

    ChatAnswer explainPlan(ChatRequest request);
}
