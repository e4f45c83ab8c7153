package com.quabevel.pro.lsp.core.documentservice;

import com.quabevel.lexer.api.enums.ParameterParsing;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.lsp.core.utils.TextUtils;
import com.quabevel.pro.platform.commonapi.identifier.SqlIdentifierNormalizer;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to represent the user Document.
 */
public class Document {
  private static final Logger log = LoggerFactory.getLogger(Document.class);

  /**
   * uri, userId and token never change after construction and together form the unique id.
   */
  private final String uri;
  private final String userId;
  private final String token;

  private StringBuilder content;

  /**
   * Session state: setupSession sets all of these together and clearSession resets all of them to
   * null.
   */
  private @Nullable String platform;
  private @Nullable String sessionId;
  private @Nullable DatabaseConnectionInfoRepresentation connection;
  private @Nullable Supplier<Optional<SqlIdentifierNormalizer>> sqlIdentifierNormalizerSupplier;
  private @Nullable ParameterParsing parameterParsing;

  /**
   * Volatile so that getAssetName sees the latest value without taking the lock held by
   * getAndSetAssetName.
   */
  private volatile @Nullable String assetName;

  /**
   * Creates a document.
   *
   * @param uri          The document URI
   * @param userId       The id of the user
   * @param token        The request token
   * @param content      The document content
   * @param platform     The text file platform identifier (eg 'greenplum')
   * @param sessionId    Session ID shared with other components
   * @param assetName    The name of the asset connected to the document
   * @param connection   Current database connection
   * @param sqlIdentifierNormalizerSupplier Function returning SQL identifier normalizer
   */
  public Document(
      final String uri,
      final String userId,
      final String token,
      final StringBuilder content,
      final @Nullable String platform,
      final @Nullable String sessionId,
      final @Nullable DatabaseConnectionInfoRepresentation connection,
      final @Nullable Supplier<Optional<SqlIdentifierNormalizer>> sqlIdentifierNormalizerSupplier,
      final @Nullable String assetName) {
    this.uri = uri;
    this.userId = userId;
    this.token = token;
    this.content = content;
    this.platform = platform;
    this.sessionId = sessionId;
    this.connection = connection;
    this.sqlIdentifierNormalizerSupplier = sqlIdentifierNormalizerSupplier;
    this.assetName = assetName;
  }

  /**
   * Formats the unique id from the URI, the user id and the token.
   * @return Formated id
   */
  public String getUniqueId() {
    // Example: uri "file:a.sql", user "u1", token "t1" give "file:a.sql_u1_t1".
    return "%s_%s_%s".formatted(uri, userId, token);
  }

  /**
   * @return text file platform identifier or empty if not set.
   */
  public Optional<String> getPlatform() {
    return Optional.ofNullable(platform);
  }

  /**
   * Removes session related content.
   */
  public void clearSession() {
    // uri, user, token, content and asset name are kept; afterwards getPlatform and getSessionId
    // return empty.
    sessionId = null;
    platform = null;
    connection = null;
    sqlIdentifierNormalizerSupplier = null;
    parameterParsing = null;
  }

  /**
   * Sets session related content.
   *
   * @param sessionId           Session ID.
   * @param platform            Text file platform identifier.
   * @param connection          Current database connection.
   * @param sqlIdentifierNormalizerSupplier SQL identifier normalizer supplier.
   * @param parameterParsing    Query parameter parsing.
   */
  public void setupSession(
      final String sessionId,
      final String platform,
      final DatabaseConnectionInfoRepresentation connection,
      final Supplier<Optional<SqlIdentifierNormalizer>> sqlIdentifierNormalizerSupplier,
      final ParameterParsing parameterParsing) {

    // Overwrites every session field; earlier values are discarded, not merged.
    this.sessionId = sessionId;
    this.platform = platform;
    this.connection = connection;
    this.sqlIdentifierNormalizerSupplier = sqlIdentifierNormalizerSupplier;
    this.parameterParsing = parameterParsing;
  }

  /**
   * Returns session ID value or empty if not set.
   *
   * @return session ID value or empty
   */
  public Optional<String> getSessionId() {
    return Optional.ofNullable(sessionId);
  }

  /**
   * Returns asset name instance or null if not set.
   *
   * @return an asset name instance or null
   */
  public @Nullable String getAssetName() {
    return assetName;
  }

  /**
   * Sets asset name instance. Returns previous value.
   * Method synchronized to avoid concurrency issue.
   *
   * @param assetName new asset name instance
   * @return the previous asset name or null
   */
  public synchronized @Nullable String getAndSetAssetName(final @Nullable String assetName) {
    // Read and write happen under the lock, so two concurrent callers never get the same previous
    // value.
    final String prevAssetName = this.assetName;
    this.assetName = assetName;
    return prevAssetName;
  }

  /**
   * Returns SQL identifier normalizer instance if supplier is available
   * otherwise empty instance.
   *
   * @return SQL identifier normalizer or empty
   */
  public Optional<SqlIdentifierNormalizer> getSqlIdentifierNormalizer() {
    // The supplier runs on every call and its result is not cached; empty when no session is set
    // up.
    return sqlIdentifierNormalizerSupplier != null ? sqlIdentifierNormalizerSupplier.get() : Optional.empty();
  }

  /**
   * Returns the character at provided position in the file content.
   *
   * @param position position
   * @return a character at specified position
   */
  public String getCharAt(final Position position) {
    // All positional lookups read the current content buffer and take LSP zero-based line and
    // character positions.
    return TextUtils.getCharAt(content, position);
  }

  /**
   * Returns a substring of the document for provided range.
   *
   * @param range range
   * @return a substring of document
   */
  public CharSequence getContentAt(final Range range) {
    return TextUtils.getContentAt(content, range);
  }

  /**
   * Returns CatalogFqnAtPos element at provided position in the file content.
   *
   * @param position position
   * @return a found CatalogFqnAtPos element or empty
   */
  public Optional<CatalogFqnAtPos> getCatalogFqnAt(final Position position) {
    return TextUtils.getCatalogFqnAt(content, position);
  }

  /**
   * Returns QuabevelScriptDirectiveAtPos element at provided position in the file content.
   *
   * @param position position
   * @return a found QuabevelScriptDirectiveAtPos element or empty
   */
  public Optional<QuabevelScriptDirectiveAtPos> getQuabevelScriptDirectiveAt(final Position position) {
    return TextUtils.getQuabevelScriptDirectiveAt(content, position);
  }

  /**
   * Returns the first word from the file content en the left from the provided position.
   *
   * @param position position
   * @return a first word to the left of the provided position or empty
   */
  public Optional<String> getWordToLeft(final Position position) {
    return TextUtils.getWordToLeft(content, position);
  }

  /**
   * Returns set of words in the file content with exclude filter.
   *
   * @param exclude exclude filter
   * @return a set of words
   */
  public Set<String> getWords(final Set<String> exclude) {
    return TextUtils.getWords(content, exclude);
  }

  /**
   * Returns collection of CatalogFqnAtPos elements in the file content
   *
   * @return a collection of CatalogFqnAtPos elements
   */
  public Collection<CatalogFqnAtPos> getCatalogFqns() {
    return TextUtils.getCatalogFqns(content);
  }

  /**
   * Replaces the content of the Document object with the provided String - making a brand new StringBuilder object.
   *
   * @param content Java String used to initialize the new document content
   * @return a reference to itself
   */
  public Document withContent(final String content) {
    // Swaps in a new builder, so a builder obtained earlier from getContent keeps the old text.
    this.content = new StringBuilder(content);
    return this;
  }

  /**
   * Sets the specified session ID and returns a reference to itself.
   *
   * @param sessionId session ID
   * @return a reference to itself
   */
  public Document withSessionId(final String sessionId) {
    // Only the session id changes; platform, connection and other session fields stay as they
    // were.
    this.sessionId = sessionId;
    return this;
  }

  /**
   * Updates file content in specified range by new content.
   *
   * @param range      a range to update
   * @param newContent a new content string
   */
  public void updateContent(final Range range, final String newContent) {
    // The builder returned by TextUtils becomes the content, which may be a different object than
    // before.
    this.content = TextUtils.replaceRange(this.content, newContent, range);
  }

  @Override
  public String toString() {
    // The normalizer supplier is printed as an object and is never invoked here.
    return "Document(uri=" + this.getUri() + ", userId=" + this.getUserId() + ", token=" + this.getToken()
        + ", content=" + this.getContent() + ", platform=" + this.getPlatform() + ", sessionId=" + this.getSessionId()
        + ", connection=" + this.getConnection()
        + ", sqlIdentifierNormalizerSupplier=" + this.getSqlIdentifierNormalizerSupplier()
        + ", parameterParsing=" + this.getParameterParsing() + ", assetName=" + this.getAssetName() +  ")";
  }

  public String getUri() {
    return this.uri;
  }

  public String getUserId() {
    return this.userId;
  }

  public String getToken() {
    return this.token;
  }

  /**
   * Returns the live buffer, not a copy, so edits through it change the document.
   */
  public StringBuilder getContent() {
    return this.content;
  }

  public @Nullable DatabaseConnectionInfoRepresentation getConnection() {
    return this.connection;
  }

  public @Nullable Supplier<Optional<SqlIdentifierNormalizer>> getSqlIdentifierNormalizerSupplier() {
    return this.sqlIdentifierNormalizerSupplier;
  }

  public @Nullable ParameterParsing getParameterParsing() {
    return this.parameterParsing;
  }

  /**
   * Can be set outside a session; clearSession resets it to null.
   */
  public void setParameterParsing(@Nullable final ParameterParsing parameterParsing) {
    this.parameterParsing = parameterParsing;
  }
}
