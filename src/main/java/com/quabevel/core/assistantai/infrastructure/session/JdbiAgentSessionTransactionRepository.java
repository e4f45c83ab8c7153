/*
 * Implements SessionRepository by passing every call, with the same arguments and return value, to
 * an injected JdbiAgentSessionRepository. The only thing added is a @Transactional annotation on
 * each method. The class keeps no state besides that delegate, so null handling, missing sessions
 * and the shape of each result all come from the delegate. Each method is annotated on its own, so
 * two calls made one after the other are not grouped by anything in this class.
 */
package com.quabevel.core.assistantai.infrastructure.session;

import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.PermissionResult;
import com.quabevel.core.assistantai.agentv2.api.SessionInfo;
import com.quabevel.core.assistantai.agentv2.api.SessionRepository;
import com.quabevel.pro.tx.Transactional;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public class JdbiAgentSessionTransactionRepository implements SessionRepository {

  /**
   * The delegate that does all the work; every method here is a one-line forward to the method of
   * the same name on it.
   */
  private final JdbiAgentSessionRepository jdbiAgentSessionRepository;

  @Inject
  public JdbiAgentSessionTransactionRepository(JdbiAgentSessionRepository jdbiAgentSessionRepository) {
    this.jdbiAgentSessionRepository = jdbiAgentSessionRepository;
  }

  @Override
  @Transactional
  public void createSession(String sessionID, @Nullable String parentID, String userID) {
    jdbiAgentSessionRepository.createSession(sessionID, parentID, userID);
  }

  @Override
  @Transactional
  public List<String> findChildSessionIds(String parentID) {
    return jdbiAgentSessionRepository.findChildSessionIds(parentID);
  }

  @Override
  @Transactional
  public List<SessionInfo> listSessions(String userID) {
    return jdbiAgentSessionRepository.listSessions(userID);
  }

  @Override
  @Transactional
  public Optional<SessionInfo> getSession(String sessionID) {
    return jdbiAgentSessionRepository.getSession(sessionID);
  }

  @Override
  @Transactional
  public void deleteSession(String sessionID) {
    jdbiAgentSessionRepository.deleteSession(sessionID);
  }

  @Override
  @Transactional
  public List<Message> getMessages(String sessionID) {
    return jdbiAgentSessionRepository.getMessages(sessionID);
  }

  @Override
  @Transactional
  public void updateMessages(List<Message> messages) {
    jdbiAgentSessionRepository.updateMessages(messages);
  }

  @Override
  @Transactional
  public void savePermissionDecision(String sessionID, String permission, PermissionResult result) {
    jdbiAgentSessionRepository.savePermissionDecision(sessionID, permission, result);
  }

  @Override
  @Transactional
  public Optional<PermissionResult> findPermissionDecision(String sessionID, String permission) {
    return jdbiAgentSessionRepository.findPermissionDecision(sessionID, permission);
  }

  @Override
  @Transactional
  public MetadataUpdateResult updateMetadata(String sessionID, MetadataUpdate update) {
    return jdbiAgentSessionRepository.updateMetadata(sessionID, update);
  }
}
