package com.quabevel.core.assistantai.core.classifier;

import com.quabevel.core.assistantai.api.classifier.PromptClassifierService;

/** The bound PromptClassifierService; it offers no operation because no caller asks for one. */
public class RuleBasedPromptClassifierService implements PromptClassifierService {
}
