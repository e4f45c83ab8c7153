/*
 * Builds a StoredToolPart from one row: message_id and seq are read directly, and the data column
 * is decoded by whatever column mapper Jdbi has for a ToolPayload qualified with EncryptedBytes.
 * The qualified type is built once; the mapper lookup runs for every row and throws
 * IllegalStateException if none is found. The result of toPart is cast to Part.ToolPart.
 */
package com.quabevel.core.assistantai.infrastructure.session;

import com.quabevel.core.assistantai.agentv2.api.Part;
import com.quabevel.core.assistantai.core.history.ChatRepository;
import com.quabevel.pro.jdbi.api.encryption.EncryptedBytes;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.ColumnMapper;
import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.qualifier.QualifiedType;
import org.jdbi.v3.core.statement.StatementContext;

/**
 * Maps a stored tool part row onto a {@link ChatRepository.StoredToolPart}, decoding the encrypted
 * {@code data} column into a {@link Part.ToolPart}.
 */
public class StoredToolPartMapper implements RowMapper<ChatRepository.StoredToolPart> {

  /**
   * The EncryptedBytes qualifier picks the decrypting mapper rather than a plain ToolPayload
   * mapper.
   */
  private static final QualifiedType<AgenticPartPayload.ToolPayload> PAYLOAD =
      QualifiedType.of(AgenticPartPayload.ToolPayload.class).with(EncryptedBytes.class);

  @Override
  public ChatRepository.StoredToolPart map(ResultSet rs, StatementContext ctx) throws SQLException {
    ColumnMapper<AgenticPartPayload.ToolPayload> mapper =
        ctx.findColumnMapperFor(PAYLOAD)
            .orElseThrow(() -> new IllegalStateException("No column mapper for an encrypted tool payload"));
    AgenticPartPayload.ToolPayload payload = mapper.map(rs, "data", ctx);
    return new ChatRepository.StoredToolPart(
        rs.getString("message_id"), rs.getInt("seq"), (Part.ToolPart) payload.toPart());
  }
}
