/*
 * Serves the signed-in user's chat history: listing, reading, renaming, truncating, deleting and
 * sharing chats, and editing single tool blocks inside stored messages. Each owner-facing call
 * first resolves the current user id, then scopes every lookup by it, so a chat id owned by
 * someone else behaves like a missing chat. `chatRepository` handles ownership checks, tool parts,
 * truncation and share rows, while `sessionRepository` and `agentService` hold the conversation
 * messages and session lifecycle. `getSharedChat` is the only path that never reads the current
 * user; it trusts the share token and freezes the view at the moment of sharing.
 */
package com.quabevel.core.assistantai.core.history;

import com.quabevel.core.assistantai.agentv2.api.AgenticAIAssistant;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.Part;
import com.quabevel.core.assistantai.agentv2.api.SessionRepository;
import com.quabevel.core.assistantai.api.history.AssistantAiHistoryApplicationService;
import com.quabevel.core.assistantai.api.history.ChatHistoryException;
import com.quabevel.core.assistantai.api.history.ChatHistoryMessageRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryMetadataRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryRepresentation;
import com.quabevel.core.assistantai.api.history.ShareChatResponse;
import com.quabevel.core.assistantai.api.history.ShareStatusRepresentation;
import com.quabevel.core.assistantai.api.history.SharedChatViewRepresentation;
import com.quabevel.core.assistantai.api.history.events.ChatShareRevokedNotification;
import com.quabevel.core.assistantai.api.history.events.ChatSharedNotification;
import com.quabevel.core.assistantai.api.history.events.SharedChatAccessDeniedNotification;
import com.quabevel.core.assistantai.api.history.events.SharedChatViewedNotification;
import com.quabevel.core.assistantai.core.session.AgenticMessageRepresentationMapper;
import com.quabevel.core.assistantai.core.session.ClientToolView;
import com.quabevel.core.assistantai.core.tracking.AssistantAiTrackingService;
import com.quabevel.core.assistantai.infrastructure.session.JdbiAgentSessionRepository;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

public class AgenticHistoryApplicationService implements AssistantAiHistoryApplicationService {

  /**
   * Owns chat rows, share rows and stored tool parts; every owner-scoped query takes the user id
   * alongside the chat id.
   */
  private final JdbiAgentSessionRepository chatRepository;
  /**
   * Supplies the message lists for owned chats in `getMessagesFrom` and `messagesOf`.
   */
  private final SessionRepository sessionRepository;
  private final UserClientService userClientService;
  private final AssistantAiTrackingService trackingService;
  private final AgenticAIAssistant agentService;
  private final ClientToolView clientToolView;
  private final EventPublisher eventPublisher;

  @Inject
  public AgenticHistoryApplicationService(
      final JdbiAgentSessionRepository chatRepository,
      final SessionRepository sessionRepository,
      final UserClientService userClientService,
      final AssistantAiTrackingService trackingService,
      final EventPublisher eventPublisher,
      final AgenticAIAssistant agentService,
      final ClientToolView clientToolView) {
    this.chatRepository = chatRepository;
    this.sessionRepository = sessionRepository;
    this.userClientService = userClientService;
    this.trackingService = trackingService;
    this.eventPublisher = eventPublisher;
    this.agentService = agentService;
    this.clientToolView = clientToolView;
  }

  /**
   * Pages the current user's chats; the `false` argument is passed through unchanged, and each row
   * becomes metadata through `toMetadata`.
   */
  @Override
  @Transactional
  public List<ChatHistoryMetadataRepresentation> listChats(int limit, int offset) {
    final var userId = userClientService.existingCurrentUserId();
    return chatRepository.listChats(userId, false, limit, offset).stream()
        .map(AgenticHistoryApplicationService::toMetadata)
        .toList();
  }

  /**
   * The ownership check in `getChat` runs first, so messages are only loaded when the chat belongs
   * to the caller; the final element of the result is always an empty list.
   */
  @Override
  public Optional<ChatHistoryRepresentation> getById(final String id) {
    return getChat(id)
        .map(c -> new ChatHistoryRepresentation(
            c.sessionId(),
            Instant.ofEpochMilli(c.updatedAt()),
            c.title(),
            messagesOf(id),
            List.of()));
  }

  /**
   * Returns empty when the chat is not the caller's; otherwise it returns messages from
   * `messageId` onward, or the whole chat when that id is not found (see `messagesFrom`).
   */
  @Override
  public Optional<List<ChatHistoryMessageRepresentation>> getMessagesFrom(final String chatId, final String messageId) {
    return getChat(chatId).map(c -> AgenticMessageRepresentationMapper.toRepresentations(
        messagesFrom(sessionRepository.getMessages(chatId), messageId), clientToolView.forCurrentReader()));
  }

  /**
   * Deleting an unknown or foreign chat is a silent no-op rather than an error; removal is
   * delegated to closing the agent session.
   */
  @Override
  public void deleteChat(final String conversationId) {
    final var userId = userClientService.existingCurrentUserId();
    if (!chatRepository.chatExists(conversationId, userId)) {
      return;
    }
    agentService.closeSession(conversationId);
  }

  /**
   * The title is validated before any user lookup, so a blank title fails with `invalidChatTitle`
   * even for a chat that does not exist; the stored title is trimmed.
   */
  @Override
  @Transactional
  public void renameChat(final String chatId, final String title) {
    if (title == null || title.isBlank()) {
      throw ChatHistoryException.invalidChatTitle();
    }
    final var userId = userClientService.existingCurrentUserId();
    if (!chatRepository.chatExists(chatId, userId)) {
      throw ChatHistoryException.chatNotFound(chatId);
    }
    chatRepository.renameChat(chatId, title.trim());
  }

  /**
   * Same title rule as `renameChat`; the trimmed title replaces the title of one tool part.
   */
  @Override
  @Transactional
  public void renameBlock(final String chatId, final String messageId, final String toolCallId, final String title) {
    if (title == null || title.isBlank()) {
      throw ChatHistoryException.invalidChatTitle();
    }
    replaceBlock(chatId, messageId, toolCallId, t -> t.withTitle(title.trim()));
  }

  @Override
  @Transactional
  public void patchBlockMetadata(
      final String chatId, final String messageId, final String toolCallId, final Map<String, Object> patch) {
    replaceBlock(chatId, messageId, toolCallId, t -> t.withMetadata(MetadataPatch.apply(t.metadata(), patch)));
  }

  /**
   * Load one messages-row part, apply the metadata/title change, and write it back (both
   * per-block endpoints reduce to this).
   */
  private void replaceBlock(
      final String chatId, final String messageId, final String toolCallId, final UnaryOperator<Part.ToolPart> change) {
    final var userId = userClientService.existingCurrentUserId();
    final var stored = chatRepository
        .findToolPart(chatId, userId, messageId, toolCallId)
        .orElseThrow(() -> ChatHistoryException.chatNotFound(chatId));
    chatRepository.replaceToolPart(stored.messageId(), stored.seq(), change.apply(stored.part()));
  }

  /**
   * Like `deleteChat`, this silently ignores chats the caller does not own.
   */
  @Override
  @Transactional
  public void truncateChatFrom(final String chatId, final String messageId) {
    final var userId = userClientService.existingCurrentUserId();
    if (!chatRepository.chatExists(chatId, userId)) {
      return;
    }
    chatRepository.truncateFrom(chatId, messageId);
  }

  /**
   * Checks run in a fixed order: ownership, then non-empty, then titled. An empty untitled chat
   * therefore reports `cannotShareEmptyChat`. The share records the title as it is now, so later
   * renames do not change what the share shows.
   */
  @Override
  @Transactional
  public ShareChatResponse shareChat(final String chatId) {
    final var userId = userClientService.existingCurrentUserId();
    final var chat = chatRepository
        .findChat(chatId, userId)
        .orElseThrow(() -> ChatHistoryException.chatNotFound(chatId));

    if (!chatRepository.hasMessages(chatId)) {
      throw ChatHistoryException.cannotShareEmptyChat();
    }
    if (chat.title() == null || chat.title().isBlank()) {
      throw ChatHistoryException.cannotShareUntitledChat();
    }

    final var share = chatRepository.createShare(chatId, userId, chat.title());
    trackingService.sendChatSharedEvent(Map.of("chat_id", chatId));
    eventPublisher.publish(new ChatSharedNotification(userId, chatId, share.shareToken()));
    return new ShareChatResponse(share.shareToken(), chatId);
  }

  @Override
  @Transactional
  public SharedChatViewRepresentation getSharedChat(final String shareToken) {
    // The tracking event and the access-denied notification are raised inside the supplier, so
    // they fire only when the token lookup misses, just before the exception is thrown.
    final var share = chatRepository.findShareByToken(shareToken).orElseThrow(() -> {
      trackingService.sendSharedChatAccessDeniedEvent(Map.of("share_token", shareToken));
      eventPublisher.publish(new SharedChatAccessDeniedNotification(shareToken));
      return ChatHistoryException.sharedChatNotAvailable();
    });
    // A share whose chat no longer exists for its owner is reported as deleted, not as
    // unavailable.
    if (!chatRepository.chatExists(share.chatId(), share.ownerUserId())) {
      throw ChatHistoryException.sharedChatDeleted();
    }

    // The owner's full name is used when personal data is present, otherwise the username;
    // "Unknown" covers an owner who can no longer be found.
    final var ownerName = userClientService
        .getUser(share.ownerUserId())
        .map(u -> u.getPersonalData() != null ? u.getPersonalData().getFullName() : u.getUsername())
        .orElse("Unknown");

    // Messages are frozen at share time by comparing epoch milliseconds inclusively: with sharedAt
    // at 1000 ms, a message created at 1000 is shown and one created at 1001 is hidden.
    final var sharedAtEpoch = share.sharedAt().toEpochMilli();
    final var frozenMessages = chatRepository.getMessages(share.chatId()).stream()
        .filter(m -> m.createdAt() <= sharedAtEpoch)
        .toList();

    trackingService.sendSharedChatViewedEvent(Map.of("chat_id", share.chatId()));
    eventPublisher.publish(new SharedChatViewedNotification(share.chatId(), shareToken, share.ownerUserId()));
    return new SharedChatViewRepresentation(
        share.shareToken(),
        share.title(),
        ownerName,
        share.sharedAt(),
        AgenticMessageRepresentationMapper.toRepresentations(frozenMessages, clientToolView.forCurrentReader()),
        List.of());
  }

  /**
   * The share must exist for this chat and user before it is deactivated; otherwise
   * `noActiveShare` is thrown and no events are sent.
   */
  @Override
  @Transactional
  public void revokeShare(final String chatId) {
    final var userId = userClientService.existingCurrentUserId();
    chatRepository.findShareByChatId(chatId, userId).orElseThrow(() -> ChatHistoryException.noActiveShare(chatId));
    chatRepository.deactivateShare(chatId, userId);
    trackingService.sendChatShareRevokedEvent(Map.of("chat_id", chatId));
    eventPublisher.publish(new ChatShareRevokedNotification(userId, chatId));
  }

  /**
   * Reports (true, token) for an active share, else (false, null).
   */
  @Override
  @Transactional
  public ShareStatusRepresentation getShareStatus(final String chatId) {
    final var userId = userClientService.existingCurrentUserId();
    return chatRepository
        .findShareByChatId(chatId, userId)
        .map(s -> new ShareStatusRepresentation(true, s.shareToken()))
        .orElse(new ShareStatusRepresentation(false, null));
  }

  /**
   * Every chat read goes through this user-scoped lookup, so a foreign chat id yields empty.
   */
  @Transactional
  protected Optional<ChatRepository.ChatSummary> getChat(final String id) {
    final var userId = userClientService.existingCurrentUserId();
    return chatRepository.findChat(id, userId);
  }

  /**
   * The chat's messages, shaped for the current reader.
   */
  private List<ChatHistoryMessageRepresentation> messagesOf(final String chatId) {
    final var messages = sessionRepository.getMessages(chatId);
    return AgenticMessageRepresentationMapper.toRepresentations(messages, clientToolView.forCurrentReader());
  }

  /**
   * Returns a `subList` view from the first message whose id matches, inclusive, through the end.
   * With ids [a, b, c], "b" gives [b, c], and "z" gives the full list [a, b, c].
   */
  private static List<Message> messagesFrom(final List<Message> messages, final String messageId) {
    for (int i = 0; i < messages.size(); i++) {
      if (messages.get(i).id().equals(messageId)) {
        return messages.subList(i, messages.size());
      }
    }
    return messages;
  }

  /**
   * Converts the stored epoch-millisecond `updatedAt` into an `Instant` and passes the share flag
   * and token through.
   */
  private static ChatHistoryMetadataRepresentation toMetadata(final ChatRepository.ChatSummary row) {
    return new ChatHistoryMetadataRepresentation(
        row.sessionId(), row.title(), Instant.ofEpochMilli(row.updatedAt()), row.shared(), row.shareToken());
  }
}
