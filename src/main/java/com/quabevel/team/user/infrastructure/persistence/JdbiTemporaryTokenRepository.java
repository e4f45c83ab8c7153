/*
 * Maps the temporary-token repository onto the temporary_token table through JDBI SQL object
 * annotations. save is bound from the token's bean properties and uses a statement named
 * upsertToken under @DbmsSpecific instead of inline SQL. The other methods read, cancel and delete
 * rows by token id or by user and token type.
 */
package com.quabevel.team.user.infrastructure.persistence;

import com.quabevel.pro.jdbi.api.dbms.DbmsSpecific;
import com.quabevel.team.user.core.domain.model.identity.TemporaryToken;
import com.quabevel.team.user.core.domain.model.identity.TemporaryTokenRepository;
import com.quabevel.team.user.core.domain.model.identity.TemporaryTokenType;

import java.util.Optional;

import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

@SuppressWarnings("squid:S1214")
public interface JdbiTemporaryTokenRepository extends TemporaryTokenRepository {

  @Override
  @DbmsSpecific
  @SqlUpdate("upsertToken")
  void save(@BindBean TemporaryToken token);

  /**
   * Returns an empty Optional when no row has the id; otherwise the row's columns are passed to a
   * TemporaryToken constructor, so column names must line up with its parameters.
   */
  @Override
  @SqlQuery(value = ("SELECT * FROM temporary_token WHERE id = :tokenId"))
  @RegisterConstructorMapper(TemporaryToken.class)
  Optional<TemporaryToken> get(String tokenId);

  /**
   * Every token of this user and type that is not USED becomes CANCELLED, including ones already
   * cancelled; rows whose token_status is NULL fail the != test in SQL and stay unchanged.
   */
  @Override
  @SqlUpdate(value ="UPDATE temporary_token SET token_status = 'CANCELLED' WHERE token_status != 'USED' "
      + "  AND token_type = :tokenType "
      + "  AND user_id = :userId")
  void cancelUnusedTokens(String userId, TemporaryTokenType tokenType);

  @Override
  @SqlUpdate(value = ("DELETE FROM temporary_token WHERE id = :tokenId"))
  void remove(String tokenId);

}
