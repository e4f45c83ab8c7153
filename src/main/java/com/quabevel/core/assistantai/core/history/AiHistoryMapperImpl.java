/*
 * Converts between the assistant's API request and history representation objects and the core
 * history model, in both directions, and turns live chat messages into stored TextMessage history
 * entries. Each conversion copies fields one by one into a record constructor and returns null
 * when its inputs are null. Fields the source does not carry are left null, false or zero. Nested
 * values go through sibling overloads of toRepresentation and map, and through the protected list
 * helpers, which keep list order and length. The class holds no fields, so one shared instance
 * serves every call.
 */
package com.quabevel.core.assistantai.core.history;

import com.quabevel.core.assistantai.agentv2.api.ToolPartState;
import com.quabevel.core.assistantai.api.AccuracyLevel;
import com.quabevel.core.assistantai.api.AssistantAiCodeRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiExplainErrorRequestRepresentation;
import com.quabevel.core.assistantai.api.CatalogItemSuggestionRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryCodeMessageRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryExplainErrorMessageRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryTextMessageRepresentation;
import com.quabevel.core.assistantai.api.history.ContextResourceDataRepresentation;
import com.quabevel.core.assistantai.core.model.ChatMessage;
import com.quabevel.core.assistantai.core.model.history.ContextResourceData;
import com.quabevel.core.assistantai.core.model.history.ContextResourceType;
import com.quabevel.core.assistantai.core.model.history.HistoryContentBlock;
import com.quabevel.core.assistantai.core.model.history.block.TextHistoryBlock;
import com.quabevel.core.assistantai.core.model.history.block.ToolCallHistoryBlock;
import com.quabevel.core.assistantai.core.model.history.block.ToolContentHistoryBlock;
import com.quabevel.core.assistantai.core.model.history.message.CodeMessage;
import com.quabevel.core.assistantai.core.model.history.message.ExplainErrorMessage;
import com.quabevel.core.assistantai.core.model.history.message.TextMessage;
import com.quabevel.core.assistantai.core.rag.api.CatalogItemSuggestion;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as a single named instance; with no fields, concurrent callers share no mutable
 * state.
 */
@Singleton
@Named
public class AiHistoryMapperImpl implements AiHistoryMapper {

    @Override
    public ExplainErrorMessage fromExplainErrorRequest(AssistantAiExplainErrorRequestRepresentation request) {
        // A null request maps to a null message rather than to an empty one.
        if ( request == null ) {
            return null;
        }

        String chatId = null;
        String messageId = null;
        String query = null;
        Long createdAt = null;
        String error = null;

        chatId = request.getChatId();
        messageId = request.getMessageId();
        query = request.getQuery();
        createdAt = request.getCreatedAt();
        error = request.getError();

        // Constructor order here is chatId, messageId, query, createdAt, error; the representation
        // constructor in toRepresentation(ExplainErrorMessage) puts error before createdAt, so
        // keep each call's positions when editing.
        ExplainErrorMessage explainErrorMessage = new ExplainErrorMessage( chatId, messageId, query, createdAt, error );

        return explainErrorMessage;
    }

    @Override
    public CodeMessage fromCodeRequest(AssistantAiCodeRequestRepresentation request, String action) {
        // Null is returned only when both arguments are null; a null request with a non-null
        // action still yields a CodeMessage holding just that action, with null ids and code and
        // cursorPosition 0.
        if ( request == null && action == null ) {
            return null;
        }

        String chatId = null;
        String messageId = null;
        String code = null;
        int cursorPosition = 0;
        Long createdAt = null;
        if ( request != null ) {
            chatId = request.getChatId();
            messageId = request.getMessageId();
            code = request.getCode();
            // The request's cursor is a boxed value but the local is a primitive int, so a null
            // cursor is kept as 0 instead of failing on unboxing.
            if ( request.getCursorPosition() != null ) {
                cursorPosition = request.getCursorPosition();
            }
            createdAt = request.getCreatedAt();
        }
        String action1 = null;
        action1 = action;

        CodeMessage codeMessage = new CodeMessage( chatId, messageId, code, cursorPosition, createdAt, action1 );

        return codeMessage;
    }

    @Override
    public ChatHistoryTextMessageRepresentation toRepresentation(TextMessage message) {
        if ( message == null ) {
            return null;
        }

        String id = null;
        List<ChatHistoryTextMessageRepresentation.ContentBlockRepresentation> contentBlocks = null;
        ChatHistoryTextMessageRepresentation.ContentBlockRepresentation thinking = null;
        String role = null;
        Long createdAt = null;
        List<CatalogItemSuggestionRepresentation> catalogItemSuggestions = null;

        id = message.id();
        // A null block list stays null; otherwise each block goes through the HistoryContentBlock
        // overload of toRepresentation, in the same order.
        contentBlocks = historyContentBlockListToContentBlockRepresentationList( message.contentBlocks() );
        // Thinking is converted to the same ContentBlockRepresentation type used for the content
        // blocks.
        thinking = toRepresentation( message.thinking() );
        role = message.role();
        createdAt = message.createdAt();
        // Suggestions are converted one at a time; a null list stays null and null entries become
        // null entries.
        catalogItemSuggestions = catalogItemSuggestionListToCatalogItemSuggestionRepresentationList( message.catalogItemSuggestions() );

        ChatHistoryTextMessageRepresentation chatHistoryTextMessageRepresentation = new ChatHistoryTextMessageRepresentation( id, contentBlocks, thinking, role, createdAt, catalogItemSuggestions );

        return chatHistoryTextMessageRepresentation;
    }

    @Override
    public ChatHistoryExplainErrorMessageRepresentation toRepresentation(ExplainErrorMessage message) {
        if ( message == null ) {
            return null;
        }

        String chatId = null;
        String messageId = null;
        String query = null;
        String error = null;
        Long createdAt = null;

        chatId = message.chatId();
        messageId = message.messageId();
        query = message.query();
        error = message.error();
        createdAt = message.createdAt();

        // Argument order is query, error, createdAt, which differs from the ExplainErrorMessage
        // constructor used in fromExplainErrorRequest.
        ChatHistoryExplainErrorMessageRepresentation chatHistoryExplainErrorMessageRepresentation = new ChatHistoryExplainErrorMessageRepresentation( chatId, messageId, query, error, createdAt );

        return chatHistoryExplainErrorMessageRepresentation;
    }

    @Override
    public ChatHistoryCodeMessageRepresentation toRepresentation(CodeMessage message) {
        if ( message == null ) {
            return null;
        }

        String chatId = null;
        String messageId = null;
        String code = null;
        String action = null;

        // Only these four fields reach the representation; the cursor position and creation time
        // given to CodeMessage in fromCodeRequest are not passed on.
        chatId = message.chatId();
        messageId = message.messageId();
        code = message.code();
        action = message.action();

        ChatHistoryCodeMessageRepresentation chatHistoryCodeMessageRepresentation = new ChatHistoryCodeMessageRepresentation( chatId, messageId, code, action );

        return chatHistoryCodeMessageRepresentation;
    }

    @Override
    public ContextResourceDataRepresentation toRepresentation(ContextResourceData contextResourceData) {
        if ( contextResourceData == null ) {
            return null;
        }

        String uri = null;
        String type = null;
        String content = null;
        String id = null;
        String name = null;
        String providerName = null;

        uri = contextResourceData.uri();
        // The ContextResourceType enum becomes a string through the toRepresentation overload that
        // takes that type.
        type = toRepresentation( contextResourceData.type() );
        content = contextResourceData.content();
        id = contextResourceData.id();
        name = contextResourceData.name();
        providerName = contextResourceData.providerName();

        ContextResourceDataRepresentation contextResourceDataRepresentation = new ContextResourceDataRepresentation( uri, type, content, id, name, providerName );

        return contextResourceDataRepresentation;
    }

    @Override
    public ContextResourceData fromRepresentation(ContextResourceDataRepresentation contextResourceDataRepresentation) {
        if ( contextResourceDataRepresentation == null ) {
            return null;
        }

        String id = null;
        String name = null;
        String uri = null;
        ContextResourceType type = null;
        String content = null;
        String providerName = null;

        id = contextResourceDataRepresentation.id();
        name = contextResourceDataRepresentation.name();
        uri = contextResourceDataRepresentation.uri();
        // The same overload name works the other way here: it takes the representation's string
        // type and returns a ContextResourceType.
        type = toRepresentation( contextResourceDataRepresentation.type() );
        content = contextResourceDataRepresentation.content();
        providerName = contextResourceDataRepresentation.providerName();

        // The representation has no message id, hash or detached flag, so a resource rebuilt from
        // it has a null messageId and hash and detached set to false.
        String messageId = null;
        String hash = null;
        boolean detached = false;

        ContextResourceData contextResourceData = new ContextResourceData( id, name, uri, type, content, providerName, messageId, hash, detached );

        return contextResourceData;
    }

    @Override
    public TextHistoryBlock map(ChatMessage.TextBlock block) {
        if ( block == null ) {
            return null;
        }

        String text = null;

        text = block.text();

        TextHistoryBlock textHistoryBlock = new TextHistoryBlock( text );

        return textHistoryBlock;
    }

    @Override
    public ToolCallHistoryBlock map(ChatMessage.ToolCallBlock block) {
        if ( block == null ) {
            return null;
        }

        String toolCallId = null;
        String toolName = null;
        String text = null;
        Map<String, Object> args = null;

        toolCallId = block.toolCallId();
        toolName = block.toolName();
        text = block.text();
        Map<String, Object> map = block.args();
        // Args are copied into a new LinkedHashMap, so later changes to the chat block's map do
        // not reach the history block; insertion order is kept, the copy is shallow so nested
        // values are shared, and null args stay null.
        if ( map != null ) {
            args = new LinkedHashMap<>( map );
        }

        // The chat block carries no tool state, so the history block starts with a null state.
        ToolPartState state = null;

        ToolCallHistoryBlock toolCallHistoryBlock = new ToolCallHistoryBlock( toolCallId, toolName, text, args, state );

        return toolCallHistoryBlock;
    }

    @Override
    public ToolContentHistoryBlock map(ChatMessage.ToolContentBlock block) {
        if ( block == null ) {
            return null;
        }

        String toolCallId = null;
        String toolName = null;
        String text = null;
        Map<String, Object> args = null;

        toolCallId = block.toolCallId();
        toolName = block.toolName();
        text = block.text();
        // Args are copied the same way as for tool-call blocks: a shallow, order-keeping copy,
        // with null kept as null.
        Map<String, Object> map = block.args();
        if ( map != null ) {
            args = new LinkedHashMap<>( map );
        }

        ToolPartState state = null;

        ToolContentHistoryBlock toolContentHistoryBlock = new ToolContentHistoryBlock( toolCallId, toolName, text, args, state );

        return toolContentHistoryBlock;
    }

    @Override
    public TextMessage toHistoryMessage(ChatMessage message, List<CatalogItemSuggestion> catalogItemSuggestions) {
        // Null is returned only when both arguments are null; a null message with suggestions
        // still yields a TextMessage that holds just those suggestions.
        if ( message == null && catalogItemSuggestions == null ) {
            return null;
        }

        Long createdAt = null;
        String role = null;
        List<HistoryContentBlock> contentBlocks = null;
        TextHistoryBlock thinking = null;
        if ( message != null ) {
            createdAt = message.created();
            // Role and thinking go through the matching map overloads, and content blocks go
            // through contentBlockListToHistoryContentBlockList.
            role = map( message.role() );
            contentBlocks = contentBlockListToHistoryContentBlockList( message.contentBlocks() );
            thinking = map( message.thinking() );
        }
        java.util.List<CatalogItemSuggestion> catalogItemSuggestions1 = null;
        List<CatalogItemSuggestion> list1 = catalogItemSuggestions;
        if ( list1 != null ) {
            // The suggestion list is copied so that later changes to the caller's list do not
            // alter the stored message; the suggestion objects themselves are shared.
            catalogItemSuggestions1 = new ArrayList<>( list1 );
        }
        // The chat message supplies no id, step-finish or interruption data, so these fields are
        // null in the returned message.
        String id = null;
        TextMessage.StepFinish stepFinish = null;
        TextMessage.Interrupted interrupted = null;

        TextMessage textMessage = new TextMessage( id, role, contentBlocks, thinking, createdAt, catalogItemSuggestions1, stepFinish, interrupted );

        return textMessage;
    }

    protected List<ChatHistoryTextMessageRepresentation.ContentBlockRepresentation> historyContentBlockListToContentBlockRepresentationList(List<HistoryContentBlock> list) {
        // An absent list stays null instead of becoming empty, and the same holds in the other
        // list helpers.
        if ( list == null ) {
            return null;
        }

        // The result is sized to the input, and null elements are passed to the overload
        // unchanged.
        List<ChatHistoryTextMessageRepresentation.ContentBlockRepresentation> list1 = new ArrayList<>( list.size() );
        for ( HistoryContentBlock historyContentBlock : list ) {
            list1.add( toRepresentation( historyContentBlock ) );
        }

        return list1;
    }

    protected CatalogItemSuggestionRepresentation catalogItemSuggestionToCatalogItemSuggestionRepresentation(CatalogItemSuggestion catalogItemSuggestion) {
        // A null suggestion becomes a null entry in the converted list, so list positions still
        // line up.
        if ( catalogItemSuggestion == null ) {
            return null;
        }

        String id = null;
        String description = null;
        AccuracyLevel accuracyLevel = null;

        id = catalogItemSuggestion.id();
        description = catalogItemSuggestion.description();
        accuracyLevel = catalogItemSuggestion.accuracyLevel();

        CatalogItemSuggestionRepresentation catalogItemSuggestionRepresentation = new CatalogItemSuggestionRepresentation( id, description, accuracyLevel );

        return catalogItemSuggestionRepresentation;
    }

    protected List<CatalogItemSuggestionRepresentation> catalogItemSuggestionListToCatalogItemSuggestionRepresentationList(List<CatalogItemSuggestion> list) {
        if ( list == null ) {
            return null;
        }

        List<CatalogItemSuggestionRepresentation> list1 = new ArrayList<>( list.size() );
        for ( CatalogItemSuggestion catalogItemSuggestion : list ) {
            list1.add( catalogItemSuggestionToCatalogItemSuggestionRepresentation( catalogItemSuggestion ) );
        }

        return list1;
    }

    protected List<HistoryContentBlock> contentBlockListToHistoryContentBlockList(List<ChatMessage.ContentBlock> list) {
        if ( list == null ) {
            return null;
        }

        List<HistoryContentBlock> list1 = new ArrayList<>( list.size() );
        for ( ChatMessage.ContentBlock contentBlock : list ) {
            // Each block is converted by mapToHistoryBlock, so the history list has the same
            // length and order as the chat list.
            list1.add( mapToHistoryBlock( contentBlock ) );
        }

        return list1;
    }
}
