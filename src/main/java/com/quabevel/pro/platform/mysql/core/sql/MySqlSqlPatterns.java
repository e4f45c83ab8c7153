package com.quabevel.pro.platform.mysql.core.sql;

import com.quabevel.pro.platform.commonapi.query.execution.logging.CommonSqlPatterns;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessorPattern;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Defines SQL patterns for the MySQL platform. */
public final class MySqlSqlPatterns {
  /**
   * Passed to the common keyword patterns so that values attached to "password" are masked as
   * well.
   */
  private static final String SECRET_KEYWORD = "password";

  private MySqlSqlPatterns() {}

  /**
   * The capturing variant puts the secret in a group so that only the secret is replaced.
   */
  private static final String CAPTURE_QUOTED_SECRET =
      CommonSqlPatterns.notCapturedOr(
          CommonSqlPatterns.CAPTURE_SINGLE_QUOTED_SECRET_VALUE,
          CommonSqlPatterns.CAPTURE_DOUBLE_QUOTED_SECRET_VALUE);

  /**
   * The non-capturing variant is used where an outer group already captures the whole match.
   */
  private static final String NO_CAPTURE_QUOTED_SECRET =
      CommonSqlPatterns.notCapturedOr(
          CommonSqlPatterns.NO_CAPTURE_SINGLE_QUOTED_SECRET_VALUE,
          CommonSqlPatterns.NO_CAPTURE_DOUBLE_QUOTED_SECRET_VALUE);

  public static final List<SqlProcessorPattern> MYSQL_SENSITIVE_PATTERNS;

  static {
    final var patterns = new ArrayList<SqlProcessorPattern>();

    patterns.add(getPasswordFunctionPattern());

    patterns.add(getIdentifiedByPattern());
    patterns.add(getIdentifiedByRandomPasswordReplacePattern());

    patterns.add(getSetPasswordPattern());
    patterns.add(getSetPasswordToRandomReplacePattern());

    patterns.addAll(CommonSqlPatterns.secretKeywordPatterns(SECRET_KEYWORD));

    // The public list is unmodifiable, so callers cannot add or remove patterns.
    MYSQL_SENSITIVE_PATTERNS = List.copyOf(patterns);
  }

  /**
   * the arbitrary "identified" phrase. Can be part of statements like:
   *
   * <pre>
   * CREATE USER user_name
   * IDENTIFIED BY 'secret' REPLACE 'old-secret';
   *
   * ALTER USER user_name
   * IDENTIFIED BY 'secret' REPLACE 'old-secret'
   *
   * ALTER USER user_name
   * IDENTIFIED WITH mysql_native_password
   *   AS 'hashed-secret'
   *
   * {@code CREATE USER 'user_name'}
   * {@code     @'localhost'}
   * {@code     IDENTIFIED WITH sha256_password}
   * {@code     BY 'new password';}
   * </pre>
   *
   * and so on (though not all of them are supported)
   */
  private static SqlProcessorPattern getIdentifiedByPattern() {
    // Matches an optional WITH plugin, then BY or AS, an optional PASSWORD keyword, the secret,
    // and an optional REPLACE secret. Both secrets are captured. Possessive \s++ requires at least
    // one whitespace character between words. Example: "IDENTIFIED WITH sha256_password BY 'x'
    // REPLACE 'y'".
    return new SqlProcessorPattern(
        Pattern.compile(
            "\\bidentified(?:%1$swith%1$s\\S+)?%1$s(?:by|as)(?:%1$spassword)?%1$s%2$s(?:%1$sreplace%1$s%2$s)?"
                .formatted(
                    "\\s++",
                    CAPTURE_QUOTED_SECRET),
            Pattern.CASE_INSENSITIVE));
  }

  /*
  ALTER USER user_name IDENTIFIED BY RANDOM PASSWORD REPLACE 'old_password';
   */
  private static SqlProcessorPattern getIdentifiedByRandomPasswordReplacePattern() {
    // Handles RANDOM PASSWORD, where no quoted value follows BY, so only the REPLACE value is
    // captured.
    return new SqlProcessorPattern(
        Pattern.compile(
            "\\bidentified(?:%1$swith%1$s\\S+)?%1$sby%1$srandom%1$spassword%1$sreplace%1$s%2$s"
                .formatted(
                    "\\s++",
                    CAPTURE_QUOTED_SECRET),
            Pattern.CASE_INSENSITIVE));
  }

  /** SET PASSWORD [FOR user] = auth_option [REPLACE 'current_auth_string']? */
  private static SqlProcessorPattern getSetPasswordPattern() {
    // FOR accepts a single non-space token as the user. Both the assigned secret and the REPLACE
    // secret are captured.
    return new SqlProcessorPattern(
        Pattern.compile(
            "\\bset%1$spassword(?:%1$sfor%1$s\\S+)?%2$s%3$s(?:%1$sreplace%1$s%3$s)?"
                .formatted(
                    "\\s++",
                    CommonSqlPatterns.ASSIGNMENT,
                    CAPTURE_QUOTED_SECRET),
            Pattern.CASE_INSENSITIVE));
  }

  /*
  SET PASSWORD [FOR user] TO RANDOM REPLACE 'current_auth_string'
   */
  private static SqlProcessorPattern getSetPasswordToRandomReplacePattern() {
    // In the TO RANDOM form the only literal is the REPLACE value.
    return new SqlProcessorPattern(
        Pattern.compile(
            "\\bset%1$spassword(?:%1$sfor%1$s\\S+)?%1$sto%1$srandom%1$sreplace%1$s%2$s"
                .formatted(
                    "\\s++",
                    CAPTURE_QUOTED_SECRET),
            Pattern.CASE_INSENSITIVE));
  }

  /*
   ( : Capture the whole function call
     \bpassword  : Matches the whole word password
     \s*+ : Matches any whitespace characters possessively
     \(   : Matches the character ( literally
     \s*+ : Matches any whitespace characters possessively
     a single or double quoted secret
     \s*+ : Matches any whitespace characters possessively
     \)   : Matches the character ) literally
   )
   */
  private static SqlProcessorPattern getPasswordFunctionPattern() {
    // Group 1 spans the whole call, so all of password('x') is masked, not just the literal. The
    // inner secret stays non-capturing to keep the group count at one.
    return new SqlProcessorPattern(
        Pattern.compile(
            "(\\bpassword%1$s\\(%1$s%2$s%1$s\\))".formatted("\\s*+", NO_CAPTURE_QUOTED_SECRET),
            Pattern.CASE_INSENSITIVE));
  }
}
