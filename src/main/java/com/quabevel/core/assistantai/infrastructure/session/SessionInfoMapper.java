package com.quabevel.core.assistantai.infrastructure.session;

import com.quabevel.core.assistantai.agentv2.api.SessionInfo;
import com.quabevel.core.assistantai.agentv2.api.TitleGeneration;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

/**
 * Maps the session columns (session_id, user_id, user_renamed, title, summary) onto {@link
 * SessionInfo}. The record's {@link TitleGeneration} comes from the {@code user_renamed} flag.
 */
public class SessionInfoMapper implements RowMapper<SessionInfo> {
  @Override
  public SessionInfo map(ResultSet rs, StatementContext ctx) throws SQLException {
    // getBoolean returns false for SQL NULL, so only an explicit true marks the title MANUAL.
    return new SessionInfo(
        rs.getString("session_id"),
        rs.getString("user_id"),
        rs.getBoolean("user_renamed") ? TitleGeneration.MANUAL : TitleGeneration.AUTOMATIC,
        rs.getString("title"),
        rs.getString("summary"));
  }
}
