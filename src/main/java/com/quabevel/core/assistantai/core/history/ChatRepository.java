/*
 * Storage contract for chat sessions: it lists and looks up a user's chats, renames and truncates
 * them, reads and replaces one stored tool part of a message, and creates, finds and deactivates
 * share links. The nested records are the values these lookups return.
 */
package com.quabevel.core.assistantai.core.history;

import com.quabevel.core.assistantai.agentv2.api.Part;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public interface ChatRepository {

    List<ChatSummary> listChats(String userId, boolean sharedOnly, int page, int size);

    Optional<ChatSummary> findChat(String chatId, String userId);

    boolean chatExists(String chatId, String userId);

    boolean hasMessages(String chatId);

    boolean renameChat(String chatId, String title);

    void truncateFrom(String chatId, String messageId);

    Optional<StoredToolPart> findToolPart(String chatId, String userId, String messageId, String toolCallId);

    void replaceToolPart(String messageId, int seq, Part.ToolPart part);

    ChatShare createShare(String chatId, String ownerUserId, String title);

    Optional<ChatShare> findShareByToken(String shareToken);

    Optional<ChatShare> findShareByChatId(String chatId, String ownerUserId);

    void deactivateShare(String chatId, String ownerUserId);

    record ChatSummary(
            String sessionId,
            @Nullable String title,
            long updatedAt,
            @Nullable String shareToken) {

        /**
         * A chat counts as shared exactly when it carries a share token; a null token means not
         * shared.
         */
        public boolean shared() {
            return shareToken != null;
        }
    }

    /**
     * The messageId and seq pair is the one replaceToolPart takes, so a part found by findToolPart
     * can be written back in place.
     */
    record StoredToolPart(String messageId, int seq, Part.ToolPart part) {}

    record ChatShare(
            String shareToken,
            String chatId,
            String ownerUserId,
            Instant sharedAt,
            boolean active,
            String title) {}
}
