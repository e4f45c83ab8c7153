package com.quabevel.core.assistantai.core.llm.model.llama;

/**
 * Prompt format of the Llama 3 family, held by the Bedrock Llama models. Bedrock's Converse API
 * takes structured messages, so no call formats a prompt text through it.
 */
public class Llama3Prompter {
}
