/*
 * Checks that when the agent fails with an exception that has no message, chatInternal still sends
 * one ai.agentic.error command to the client and then throws AssistantAiException.
 */
package com.quabevel.core.assistantai.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabevel.api.CommandChannel;
import com.quabevel.api.model.CommandMessage;
import com.quabevel.core.assistantai.agentv2.api.AgenticAIAssistant;
import com.quabevel.core.assistantai.api.AssistantAiChatMessageRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiChatRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiException;
import com.quabevel.core.assistantai.core.persona.PersonalityFactory;
import com.quabevel.pro.shared.local.core.LocalLockFactory;

import java.lang.reflect.Proxy;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AgentChatApplicationServiceTest {

    /**
     * Every call on the proxy, including equals, hashCode and toString, goes to answer with the
     * method name and arguments; a method without arguments passes null for args.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answer.apply(method.getName(), args));
    }

    @Test
    void aFailureWithoutMessageStillReachesTheClientAsAnAgenticError() {
        List<CommandMessage> sent = new ArrayList<>();
        // Records the first argument of any call on the channel as the sent message.
        var channel = fake(CommandChannel.class, (name, args) -> sent.add((CommandMessage) args[0]));
        var agent = fake(AgenticAIAssistant.class, (name, args) -> {
            // Every agent call throws an IllegalStateException without a message.
            throw new IllegalStateException();
        });
        var personality = fake(PersonalityFactory.class, (name, args) -> List.of());
        var service = new AgentChatApplicationService(Clock.systemUTC(), agent, null, personality, channel, null,
                new LocalLockFactory());
        var request = new AssistantAiChatRequestRepresentation("s1", new AssistantAiChatMessageRepresentation(null, "hi"),
                null, null, false, "open-ai", null);

        assertThrows(AssistantAiException.class, () -> service.chatInternal(request, "u1"));
        // With no message to send, the class's simple name is used, with code unknown and the
        // request's session id and the caller's user id.
        assertEquals(List.of(new CommandMessage("ai.agentic.error", Map.of(
                "message", "IllegalStateException", "code", "unknown", "sessionId", "s1", "userId", "u1"))), sent);
    }
}
