package com.quabevel.core.assistantai.infrastructure.session;

import com.quabevel.core.assistantai.agentv2.api.LoopSignal;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.Part;
import com.quabevel.core.assistantai.agentv2.api.PermissionResult;
import com.quabevel.core.assistantai.agentv2.api.SessionInfo;
import com.quabevel.core.assistantai.agentv2.api.SessionRepository;
import com.quabevel.core.assistantai.core.history.ChatRepository;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.jdbi.api.ServiceLookupConfig;
import com.quabevel.pro.jdbi.api.encryption.EncryptedBytes;
import com.quabevel.pro.jdbi.core.encryption.EncryptedBytesArgumentFactory;
import com.quabevel.pro.jdbi.core.encryption.EncryptedBytesColumnMapperFactory;

import java.time.Clock;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.jdbi.v3.core.qualifier.QualifiedType;
import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterArgumentFactory;
import org.jdbi.v3.sqlobject.config.RegisterColumnMapperFactory;
import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.config.RegisterConstructorMappers;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.customizer.BindMethods;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.statement.UseRowMapper;
import org.jdbi.v3.sqlobject.statement.UseRowReducer;

/**
 * These factories resolve bindings and columns qualified with EncryptedBytes, which
 * ENCRYPTED_PAYLOAD relies on for part data.
 */
@RegisterArgumentFactory(EncryptedBytesArgumentFactory.class)
@RegisterColumnMapperFactory(EncryptedBytesColumnMapperFactory.class)
@RegisterRowMapper(SessionInfoMapper.class)
@RegisterConstructorMappers({
    @RegisterConstructorMapper(ChatRepository.ChatSummary.class),
    @RegisterConstructorMapper(ChatRepository.ChatShare.class)
})
public interface JdbiAgentSessionRepository extends ChatRepository, SqlObject {

    // Any message that is not Message.Assistant is stored with the user role, because roleOf has
    // only these two outcomes.
    String ROLE_USER = "user";
    String ROLE_ASSISTANT = "assistant";

    /** Plaintext content goes through the encrypting arg/column factories on these bindings. */
    QualifiedType<Object> ENCRYPTED_PAYLOAD = QualifiedType.of(Object.class).with(EncryptedBytes.class);

    // Only top-level sessions are listed, most recently updated first. Sub-agent sessions, which
    // have parent_session_id set, are left out.
    @SqlQuery("""
            SELECT session_id, user_id, title, summary, user_renamed FROM assistant_ai_session
            WHERE user_id = :userId AND parent_session_id IS NULL ORDER BY updated_at DESC
            """)
    List<SessionInfo> listSessions(@Bind("userId") String userId);

    // This lookup has no user or parent filter, so it also returns sub-agent sessions and sessions
    // of any user.
    @SqlQuery("""
            SELECT session_id, user_id, title, summary, user_renamed FROM assistant_ai_session
            WHERE session_id = :sessionId
            """)
    Optional<SessionInfo> getSession(@Bind("sessionId") String sessionId);

    // Deletes by id alone, with no owner check.
    @SqlUpdate("DELETE FROM assistant_ai_session WHERE session_id = :sessionId")
    void deleteSession(@Bind("sessionId") String sessionId);

    // There is no parent filter here, so this removes the user's sub-agent sessions as well as
    // top-level ones.
    @SqlUpdate("DELETE FROM assistant_ai_session WHERE user_id = :userId")
    void deleteSessionsOf(@Bind("userId") String userId);

    @Override
    @SqlQuery("SELECT EXISTS(SELECT 1 FROM assistant_ai_chat_message WHERE session_id = :sessionId)")
    boolean hasMessages(@Bind("sessionId") String sessionId);

    // A null parent makes this a top-level session, which listSessions and listChats will show.
    default void createSession(String sessionId, String userId) {
        createSession(sessionId, null, userId);
    }

    default void createSession(String sessionId, @Nullable String parentSessionId, String userId) {
        createSession(sessionId, parentSessionId, userId, now());
    }

    /** Inserts the session unless one with the same id already exists. */
    @SqlUpdate("""
            INSERT INTO assistant_ai_session
                (session_id, parent_session_id, user_id, title, summary, user_renamed, created_at, updated_at)
            SELECT :sessionId, :parentSessionId, :userId, NULL, NULL, FALSE, :now, :now
            WHERE NOT EXISTS(SELECT 1 FROM assistant_ai_session WHERE session_id = :sessionId)
            """)
    void createSession(
            @Bind("sessionId") String sessionId,
            @Bind("parentSessionId") @Nullable String parentSessionId,
            @Bind("userId") String userId,
            @Bind("now") long now);

    /** Returns the IDs of the direct child (sub-agent) sessions of the given parent. */
    @SqlQuery("SELECT session_id FROM assistant_ai_session WHERE parent_session_id = :parentSessionId")
    List<String> findChildSessionIds(@Bind("parentSessionId") String parentSessionId);

    /**
     * Applies whichever metadata fields are present on the given update and reports what actually changed.
     *
     * <p>Each field is written only if it differs from the current value, so repeating the same title/summary is a
     * no-op at the database. The result carries the session's current title and summary, or
     * {@link SessionRepository.MetadataUpdateResult#NONE} when the session doesn't exist.</p>
     */
    default SessionRepository.MetadataUpdateResult updateMetadata(String sessionId, SessionRepository.MetadataUpdate update) {
        // Each write runs only when its field is present. The title write also requires that the
        // user has not renamed the chat, and it bumps updated_at while the summary write does not.
        var titleUpdated = update.title() != null && updateTitle(sessionId, update.title(), now());
        var summaryUpdated = update.summary() != null && updateSummary(sessionId, update.summary());
        // The session is read after both writes so the result carries the stored values. For a
        // missing session both updates match no rows and NONE is returned.
        return getSession(sessionId)
                .map(c -> new SessionRepository.MetadataUpdateResult(titleUpdated, summaryUpdated, c.title(), c.summary()))
                .orElse(SessionRepository.MetadataUpdateResult.NONE);
    }

    /**
     * Stamps the agent-generated {@code title} on the session <i>only while the user hasn't taken title ownership</i> —
     * {@code user_renamed = FALSE} (see {@code renameChat}, which sets it true). The {@code title IS DISTINCT FROM} guard
     * suppresses a no-op write when the title is unchanged.
     *
     * @return whether a title was written
     */
    @SqlUpdate("""
            UPDATE assistant_ai_session SET title = :title, updated_at = :now
            WHERE session_id = :sessionId AND user_renamed = FALSE AND title IS DISTINCT FROM :title
            """)
    boolean updateTitle(@Bind("sessionId") String sessionId, @Bind("title") String title, @Bind("now") long now);

    /** Stamps the rolling {@code summary}, only when it differs from the stored value. */
    @SqlUpdate("""
            UPDATE assistant_ai_session SET summary = :summary
            WHERE session_id = :sessionId AND summary IS DISTINCT FROM :summary
            """)
    boolean updateSummary(@Bind("sessionId") String sessionId, @Bind("summary") String summary);

    // --------------------------------- ChatRepository ---------------------------------

    @Override
    default boolean renameChat(String sessionId, String title) {
        // The rename is stamped with the current clock time, which moves the chat to the top of
        // newest-first listings.
        return renameChat(sessionId, title, now());
    }

    /**
     * The user's explicit rename — overwrites the title and marks it user-owned ({@code user_renamed}), which shields it
     * from the agent's later auto-titling.
     */
    @SqlUpdate("""
            UPDATE assistant_ai_session SET title = :title, user_renamed = TRUE, updated_at = :now
            WHERE session_id = :sessionId
            """)
    boolean renameChat(@Bind("sessionId") String sessionId, @Bind("title") String title, @Bind("now") long now);

    // Messages joined with their parts, ordered by (message.seq, part.seq); the row reducer groups the parts under
    // their message. The LEFT JOIN keeps messages that have no parts.
    @UseRowReducer(MessageRowReducer.class)
    @SqlQuery("""
            SELECT m.message_id, m.session_id, m.role, m.created_at, m.finish, m.interrupted_type, m.interrupted_message,
                   m.input_tokens, m.output_tokens, m.cache_read_tokens, m.cache_write_tokens, m.cost,
                   p.type AS part_type, p.data AS part_data
            FROM assistant_ai_chat_message m
            LEFT JOIN assistant_ai_chat_message_part p ON p.message_id = m.message_id
            WHERE m.session_id = :sessionId
            ORDER BY m.seq, p.seq
            """)
    List<Message> getMessages(@Bind("sessionId") String sessionId);

    /** Rewrites the conversation tail: one {@link #rewindTo} drops the earliest of the given messages and everything
     *  after it, then {@link #insertMessages} / {@link #insertParts} write the given messages anew, and the session is
     *  {@link #touch touched}. */
    default void updateMessages(List<Message> messages) {
        // An empty list returns here, since there is no first message to take the session id from.
        if (messages.isEmpty()) {
            return;
        }
        // Every message is written under the first message's session id, so callers must pass
        // messages of one session only.
        var sessionId = messages.getFirst().sessionId();
        // Rewinding first removes the old copies of these ids, so re-inserting them does not
        // duplicate message ids. If none of the ids are stored, MIN(seq) is NULL, nothing is
        // deleted, and the messages are appended after the existing ones.
        rewindTo(sessionId, messages.stream().map(Message::id).toList());
        // Messages are written before their parts, which refer to them by message_id.
        insertMessages(sessionId, messages);
        insertParts(messages);
        // Bumping updated_at reorders the session in the newest-first listings.
        touch(sessionId);
    }

    /**
     * The stored tool-part rows of {@code messageId}, in {@code seq} order.
     *
     * <p>The {@code user_id} predicate on the session makes this owner-scoped — a foreign or missing user yields
     * nothing.</p>
     */
    @UseRowMapper(StoredToolPartMapper.class)
    @SqlQuery("""
            SELECT p.message_id, p.seq, p.data
            FROM assistant_ai_chat_message_part p
            JOIN assistant_ai_chat_message m ON m.message_id = p.message_id
            JOIN assistant_ai_session s ON s.session_id = m.session_id
            WHERE s.session_id = :chatId AND s.user_id = :userId
              AND p.message_id = :messageId AND p.type = 'tool'
            ORDER BY p.seq
            """)
    List<StoredToolPart> findToolParts(
            @Bind("chatId") String chatId, @Bind("userId") String userId, @Bind("messageId") String messageId);

    @Override
    default Optional<StoredToolPart> findToolPart(
            String chatId, String userId, String messageId, String toolCallId) {
        // Returns the first tool part in seq order whose call id matches. The user scoping comes
        // from findToolParts, so an unowned chat yields empty.
        return findToolParts(chatId, userId, messageId).stream()
                .filter(st -> st.part().toolCallId().equals(toolCallId))
                .findFirst();
    }

    /** Rewrites the {@code data} of the part row at the {@code (messageId, seq)} position in place. */
    @Override
    default void replaceToolPart(String messageId, int seq, Part.ToolPart part) {
        // The match is by position only, with no owner check and no type predicate, so the seq
        // should come from a row found by findToolParts. If no row matches, nothing is updated and
        // no error is raised.
        getHandle().createUpdate("""
                UPDATE assistant_ai_chat_message_part SET data = :data
                WHERE message_id = :messageId AND seq = :seq
                """)
                .bind("messageId", messageId)
                .bind("seq", seq)
                .bindByType("data", AgenticPartPayload.of(part), ENCRYPTED_PAYLOAD)
                .execute();
    }

    /** Drops a single message and everything after it, and {@link #touch touches} the session. */
    @Override
    default void truncateFrom(String sessionId, String messageId) {
        // An id that is not stored deletes nothing, but the session is still touched.
        rewindTo(sessionId, java.util.List.of(messageId));
        touch(sessionId);
    }

    /** The decision recorded for {@code permission} in {@code sessionId}, or empty if none is stored. */
    @SqlQuery("SELECT decision FROM assistant_ai_session_permission\n"
            + "WHERE session_id = :sessionId AND permission = :permission\n")
    Optional<PermissionResult> findPermissionDecision(@Bind("sessionId") String sessionId, @Bind("permission") String permission);

    /** Persists {@code decision} for {@code permission} in {@code sessionId} (first write wins — see
     *  {@link #savePermissionDecision(String, String, String, long)}). */
    default void savePermissionDecision(String sessionId, String permission, PermissionResult decision) {
        // The decision is stored by its enum name. Because the first write wins, a later different
        // decision for the same permission is silently ignored.
        savePermissionDecision(sessionId, permission, decision.name(), now());
    }

    /**
     * Inserts the decision unless one already exists for {@code (sessionId, permission)} — first write wins, via the
     * {@code MERGE … WHEN NOT MATCHED} form.
     */
    @SqlUpdate("""
            MERGE INTO assistant_ai_session_permission t
            USING (SELECT CAST(:sessionId AS VARCHAR(36)) AS session_id,
                          CAST(:permission AS VARCHAR(255)) AS permission) s
            ON (t.session_id = s.session_id AND t.permission = s.permission)
            WHEN NOT MATCHED THEN
                INSERT (session_id, permission, decision, created_at)
                VALUES (s.session_id, s.permission, :decision, :now)
            """)
    void savePermissionDecision(
            @Bind("sessionId") String sessionId,
            @Bind("permission") String permission,
            @Bind("decision") String decision,
            @Bind("now") long now);

    /** Main chats of {@code userId} (sub-agent chats excluded), newest-first, each joined to its active share token
     *  when shared. Chats without messages are included only when {@code includeEmpty} is set. */
    @Override
    @SqlQuery("""
            SELECT s.session_id, s.title, s.updated_at, sh.share_token
            FROM assistant_ai_session s
            LEFT JOIN assistant_ai_chat_share sh
                ON sh.chat_id = s.session_id AND sh.owner_user_id = s.user_id AND sh.active = TRUE
            WHERE s.user_id = :userId AND s.parent_session_id IS NULL
              AND (:includeEmpty OR EXISTS(
                  SELECT 1 FROM assistant_ai_chat_message m WHERE m.session_id = s.session_id))
            ORDER BY s.updated_at DESC
            LIMIT :limit OFFSET :offset
            """)
    java.util.List<ChatSummary> listChats(
            @Bind("userId") String userId,
            @Bind("includeEmpty") boolean includeEmpty,
            @Bind("limit") int limit,
            @Bind("offset") int offset);

    /** One chat of {@code userId} by id, joined to its active share token when shared. The {@code user_id} predicate
     *  means a foreign or missing id reads as empty. */
    @Override
    @SqlQuery("""
            SELECT s.session_id, s.title, s.updated_at, sh.share_token
            FROM assistant_ai_session s
            LEFT JOIN assistant_ai_chat_share sh
                ON sh.chat_id = s.session_id AND sh.owner_user_id = s.user_id AND sh.active = TRUE
            WHERE s.session_id = :sessionId AND s.user_id = :userId
            """)
    Optional<ChatSummary> findChat(@Bind("sessionId") String sessionId, @Bind("userId") String userId);

    /** Ownership probe — whether {@code userId} owns {@code sessionId}. */
    @Override
    @SqlQuery("""
            SELECT EXISTS(SELECT 1 FROM assistant_ai_session
                          WHERE session_id = :sessionId AND user_id = :userId)
            """)
    boolean chatExists(@Bind("sessionId") String sessionId, @Bind("userId") String userId);

    /** Resolves a public share token to its active share; empty when unknown or revoked. */
    @Override
    @SqlQuery("SELECT * FROM assistant_ai_chat_share WHERE share_token = :shareToken AND active = TRUE")
    Optional<ChatShare> findShareByToken(@Bind("shareToken") String shareToken);

    /** The owner's active share of {@code chatId}, if any. */
    @Override
    @SqlQuery("""
            SELECT * FROM assistant_ai_chat_share
            WHERE chat_id = :chatId AND owner_user_id = :ownerUserId AND active = TRUE
            """)
    Optional<ChatShare> findShareByChatId(@Bind("chatId") String chatId, @Bind("ownerUserId") String ownerUserId);

    /** Revokes the chat's active shares. Owner-scoped: an unowned call updates nothing. */
    @Override
    @SqlUpdate("""
            UPDATE assistant_ai_chat_share SET active = FALSE
            WHERE chat_id = :chatId AND owner_user_id = :ownerUserId AND active = TRUE
            """)
    void deactivateShare(@Bind("chatId") String chatId, @Bind("ownerUserId") String ownerUserId);

    /**
     * Shares {@code chatId}: revokes any active share of the owner first, then inserts a new active share with a
     * freshly generated token.
     */
    @Override
    default ChatShare createShare(String chatId, String ownerUserId, String title) {
        // Deactivating first leaves the new share as the owner's only active one for this chat.
        // That in turn lets findShareByChatId return a single row.
        deactivateShare(chatId, ownerUserId);
        // The timestamp is truncated to microseconds so the instant returned to the caller carries
        // no sub-microsecond part that storage could drop.
        var share = new ChatShare(
                idGenerator().generate(),
                chatId,
                ownerUserId,
                clock().instant().truncatedTo(ChronoUnit.MICROS),
                true,
                title);
        insertShare(share);
        return share;
    }

    // @BindMethods binds each named parameter to the ChatShare accessor of the same name, so the
    // parameter names must match the record's components.
    @SqlUpdate("""
            INSERT INTO assistant_ai_chat_share (share_token, chat_id, owner_user_id, shared_at, active, title)
            VALUES (:shareToken, :chatId, :ownerUserId, :sharedAt, :active, :title)
            """)
    void insertShare(@BindMethods final ChatShare share);

    /** Deletes the earliest (lowest {@code seq}) of {@code messageIds} and every later message of the session. */
    @SqlUpdate("""
            DELETE FROM assistant_ai_chat_message
            WHERE session_id = :sessionId AND seq >= (
                SELECT MIN(seq) FROM assistant_ai_chat_message
                WHERE session_id = :sessionId AND message_id IN (<messageIds>))
            """)
    void rewindTo(@Bind("sessionId") String sessionId, @BindList("messageIds") List<String> messageIds);

    private void insertMessages(String sessionId, List<Message> messages) {
        // seq is computed per row as MAX(seq)+1 in the session, or 0 when it has no messages.
        // Batch rows run in list order and each sees the rows inserted before it. For example, if
        // seq 0..3 remain after the rewind, two new messages get 4 and 5.
        var batch = getHandle().prepareBatch("""
                INSERT INTO assistant_ai_chat_message
                    (message_id, session_id, seq, role, created_at, finish, interrupted_type, interrupted_message,
                     input_tokens, output_tokens, cache_read_tokens, cache_write_tokens, cost)
                SELECT :messageId, :sessionId,
                       COALESCE((SELECT MAX(seq) + 1 FROM assistant_ai_chat_message WHERE session_id = :sessionId), 0),
                       :role, :createdAt, :finish, :interruptedType, :interruptedMessage,
                       :inputTokens, :outputTokens, :cacheReadTokens, :cacheWriteTokens, :cost
                """);

        for (var message : messages) {
            // Non-assistant messages carry empty metadata, so their token and cost columns get
            // whatever Message.Metadata.empty() holds.
            var meta = metadataOf(message);
            batch.bind("messageId", message.id())
                    .bind("sessionId", sessionId)
                    .bind("role", roleOf(message))
                    .bind("createdAt", message.createdAt())
                    .bind("finish", finishOf(message))
                    .bind("interruptedType", interruptedTypeOf(message))
                    .bind("interruptedMessage", interruptedMessageOf(message))
                    .bind("inputTokens", meta.inputTokens())
                    .bind("outputTokens", meta.outputTokens())
                    .bind("cacheReadTokens", meta.cacheReadTokens())
                    .bind("cacheWriteTokens", meta.cacheWriteTokens())
                    .bind("cost", meta.cost())
                    .add();
        }
        batch.execute();
    }

    private void insertParts(List<Message> messages) {
        try (var batch = getHandle().prepareBatch("""
                INSERT INTO assistant_ai_chat_message_part (message_id, seq, type, data)
                VALUES (:messageId, :seq, :type, :data)
                """)) {
            // This flag skips executing the batch when none of the messages has parts.
            var added = false;
            for (var message : messages) {
                var parts = message.parts();
                // A part's seq is its index within its own message and restarts at 0 for each
                // message. getMessages orders parts by this value.
                for (var seq = 0; seq < parts.size(); seq++) {
                    var part = parts.get(seq);
                    // The payload is bound with the EncryptedBytes qualifier so it goes through
                    // the encrypting argument factory.
                    batch.bind("messageId", message.id())
                            .bind("seq", seq)
                            .bind("type", AgenticPartPayload.typeOf(part))
                            .bindByType("data", AgenticPartPayload.of(part), ENCRYPTED_PAYLOAD)
                            .add();
                    // Set per added row so the batch executes whenever at least one part was
                    // queued.
                    added = true;
                }
            }
            if (added) {
                batch.execute();
            }
        }
    }

    private void touch(String sessionId) {
        touch(sessionId, now());
    }

    @SqlUpdate("UPDATE assistant_ai_session SET updated_at = :now WHERE session_id = :sessionId")
    void touch(@Bind("sessionId") String sessionId, @Bind("now") long now);

    // Looked up from the handle's config on each call, so the registered Clock also governs every
    // updated_at and shared_at written here.
    private Clock clock() {
        return getHandle().getConfig(ServiceLookupConfig.class).lookup(Clock.class);
    }

    private IdGenerator idGenerator() {
        return getHandle().getConfig(ServiceLookupConfig.class).lookup(IdGenerator.class);
    }

    // Session, message and permission timestamps are epoch milliseconds. shared_at uses an Instant
    // instead.
    private long now() {
        return clock().millis();
    }

    private static String roleOf(Message message) {
        return message instanceof Message.Assistant ? ROLE_ASSISTANT : ROLE_USER;
    }

    private static Message.Metadata metadataOf(Message message) {
        return message instanceof Message.Assistant a ? a.metadata() : Message.Metadata.empty();
    }

    private static @Nullable String finishOf(Message message) {
        // An assistant message must have a finish, because this switch has no null case. Compact
        // is split into two stored values according to its overflow flag.
        return message instanceof Message.Assistant a ? switch (a.finish()) {
            case LoopSignal.Stop ignored -> "STOP";
            case LoopSignal.ToolCalls ignored -> "TOOL_CALLS";
            case LoopSignal.Compact compact -> compact.overflow() ? "COMPACT_OVERFLOW" : "COMPACT";
        } : null;
    }

    private static @Nullable String interruptedTypeOf(Message message) {
        // The null case is required because an assistant message may have no interruption. A
        // pattern switch without it would throw NullPointerException.
        return message instanceof Message.Assistant a ? switch (a.interrupted()) {
            case null -> null;
            case Message.Interrupted.Aborted ignored -> "ABORTED";
            case Message.Interrupted.PermissionDenied ignored -> "PERMISSION_DENIED";
            case Message.Interrupted.Failed ignored -> "FAILED";
        } : null;
    }

    private static @Nullable String interruptedMessageOf(Message message) {
        // Same null handling as interruptedTypeOf. Each interruption kind contributes its own
        // message text.
        return message instanceof Message.Assistant a ? switch (a.interrupted()) {
            case null -> null;
            case Message.Interrupted.Aborted aborted -> aborted.message();
            case Message.Interrupted.PermissionDenied denied -> denied.message();
            case Message.Interrupted.Failed failed -> failed.message();
        } : null;
    }
}
