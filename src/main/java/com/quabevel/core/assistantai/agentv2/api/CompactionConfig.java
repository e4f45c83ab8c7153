package com.quabevel.core.assistantai.agentv2.api;

/**
 * Per-agent configuration for context compaction.
 *
 * @param compactionBuffer percentage of the context window to reserve as free headroom (5-80, default 5)
 * @param pruneProtect absolute token budget of protected recent tool output (default 40_000)
 * @param reserveTokens absolute token budget to hold back from the compaction trigger (default 32_000)
 */
public record CompactionConfig(long compactionBuffer, long pruneProtect, long reserveTokens) {

  /** Allowed range for compactionBuffer, in percent. */
  private static final int MIN_COMPACTION_BUFFER = 5;
  private static final int MAX_COMPACTION_BUFFER = 80;

  private static final long DEFAULT_PRUNE_PROTECT = 40_000L;
  private static final long DEFAULT_RESERVE_TOKENS = 32_000L;

  private static final int PERCENT = 100;

  /** Default config: 5% buffer, 40_000 pruneProtect, 32_000 reserveTokens. */
  public static final CompactionConfig DEFAULT =
      new CompactionConfig(MIN_COMPACTION_BUFFER, DEFAULT_PRUNE_PROTECT, DEFAULT_RESERVE_TOKENS);

  public CompactionConfig {
    // Only compactionBuffer is range-checked; pruneProtect and reserveTokens are accepted as
    // given.
    if (compactionBuffer < MIN_COMPACTION_BUFFER || compactionBuffer > MAX_COMPACTION_BUFFER) {
      throw new IllegalArgumentException(
          "compactionBuffer must be between " + MIN_COMPACTION_BUFFER + " and " + MAX_COMPACTION_BUFFER + " (percent), got: " + compactionBuffer);
    }
  }

  /** Convenience constructor with default pruneProtect and reserve. */
  public CompactionConfig(long compactionBuffer) {
    this(compactionBuffer, DEFAULT_PRUNE_PROTECT, DEFAULT_RESERVE_TOKENS);
  }

  /**
   * Check if the context window has exceeded its usable limit.
   *
   * <p>Usable capacity = contextWindowTokens * (100 - compactionBuffer) / 100. When the usable capacity is larger than
   * {@link #reserveTokens}, the reserve is held back from it as well. Overflow triggers when input + output tokens
   * exceed the resulting limit. Cache read/write tokens are not counted.
   *
   * @param contextWindowTokens total context window size (0 → always overflow)
   * @param inputTokens input tokens from the most recent turn
   * @param outputTokens output tokens from the most recent turn
   * @param cacheReadTokens cached tokens read on a hit
   * @param cacheWriteTokens cached tokens written this turn
   */
  public boolean isOverflow(long contextWindowTokens, long inputTokens, long outputTokens, long cacheReadTokens, long cacheWriteTokens) {
    // Integer division truncates. Example: a 200_000 window with a 5% buffer gives a usable
    // capacity of 190_000, which with a 32_000 reserve leaves a 158_000 limit.
    long usable = (contextWindowTokens * (PERCENT - compactionBuffer)) / PERCENT;

    // Tiny windows also land here. A window of 1 with a 5% buffer gives 95 / 100 = 0, so the call
    // always reports overflow.
    if (usable <= 0) {
      return true;
    }

    // A window no larger than the reserve uses its whole usable capacity as the limit;
    // otherwise reserveTokens is kept free below the usable capacity.
    if (usable <= reserveTokens) {
      // Example: a 20_000 window with a 5% buffer gives 19_000 usable, which is not above the
      // 32_000 reserve, so the limit is 19_000.
      return inputTokens + outputTokens > usable;
    } else {
      return inputTokens + outputTokens > usable - reserveTokens;
    }
  }
}
