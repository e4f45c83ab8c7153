package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.jni.TSRange;

import java.util.Objects;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * One finding of a rule at a range of the source, with an optional quick fix. Reports with the same rule,
 * message, severity and range are equal.
 */
@Getter
public class TsLinterReport {

    private final String message;
    private final TsLinterSeverity severity;
    private final TSRange range;
    @Nullable
    private final TsLinterFix fix;
    @Nullable
    private final String ruleName;

    public TsLinterReport(String message, TsLinterSeverity severity, CslNode node, @Nullable TsLinterFix fix) {
        this(message, severity, TSRange.startEnd(node), fix, null);
    }

    public TsLinterReport(TsLinterRule rule, String message, CslNode node, @Nullable TsLinterFix fix) {
        this(rule, message, TSRange.startEnd(node), fix);
    }

    public TsLinterReport(TsLinterRule rule, String message, TSRange range, @Nullable TsLinterFix fix) {
        this(message, rule.getSeverity(), range, fix, rule.getRuleName());
    }

    private TsLinterReport(String message, TsLinterSeverity severity, TSRange range, @Nullable TsLinterFix fix,
                           @Nullable String ruleName) {
        this.message = message;
        this.severity = severity;
        this.range = range;
        this.fix = fix;
        this.ruleName = ruleName;
    }

    /**
     * Identifies the report within one lint run of a document, so the editor can ask for its fix later; it is
     * made of the rule, the range and the message, so equal reports share it.
     */
    public String getReportId() {
        return ruleName + "@" + range.start_byte + "-" + range.end_byte + "#" + Integer.toHexString(message.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TsLinterReport other
            && Objects.equals(ruleName, other.ruleName)
            && Objects.equals(message, other.message)
            && severity == other.severity
            && range.start_byte == other.range.start_byte
            && range.end_byte == other.range.end_byte;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ruleName, message, severity, range.start_byte, range.end_byte);
    }
}
