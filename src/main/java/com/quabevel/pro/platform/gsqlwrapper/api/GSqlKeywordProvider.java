/*
 * Loads a platform's reserved words once from a class path resource and answers case-insensitive
 * lookups against them.
 */
package com.quabevel.pro.platform.gsqlwrapper.api;

import com.quabevel.pro.platform.commonapi.sql.parsing.SqlKeywordProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reserved words of a platform, read from {@code reserved_words.txt} in the given resource folder (one word a
 * line, {@code #} starts a comment).
 */
public class GSqlKeywordProvider implements SqlKeywordProvider {
    private static final String RESERVED_WORDS_FILE = "reserved_words.txt";

    private final PlatformDb platformDb;
    private final Set<String> reservedWords;

    public GSqlKeywordProvider(PlatformDb platformDb, String resourceDirectory) {
        this.platformDb = platformDb;
        // The path joins the folder and file name, such as ".../ansi/reserved_words.txt"; it is
        // read in the constructor, so a missing or unreadable file fails construction.
        this.reservedWords = readWords(resourceDirectory + "/" + RESERVED_WORDS_FILE);
    }

    @Override
    public boolean isReservedWord(String word) {
        // Words are stored upper-cased, so "select" matches "SELECT"; Locale.ROOT keeps case
        // mapping the same under every default locale, and null is never reserved.
        return word != null && reservedWords.contains(word.toUpperCase(Locale.ROOT));
    }

    private static Set<String> readWords(String path) {
        try (InputStream stream = GSqlKeywordProvider.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Keyword list is missing: " + path);
            }
            try (var reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                // A line such as "ORDER  # clause" becomes "ORDER"; blank and comment-only lines
                // are dropped, and repeated words collapse into one set entry.
                return reader.lines()
                        .map(line -> line.replaceFirst("#.*", "").trim())
                        .filter(line -> !line.isEmpty())
                        .map(line -> line.toUpperCase(Locale.ROOT))
                        .collect(Collectors.toUnmodifiableSet());
            }
        } catch (IOException e) {
            // I/O failures reach the caller unchecked.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return "GSqlKeywordProvider[" + platformDb + "]";
    }
}
