/*
 * A static registry that maps parser ids to live TSParser objects, so callers that hold only a
 * long can reach them. Parsers and trees draw ids from one AtomicLong, so ids are unique across
 * both and start at 1.
 */
package com.cynerix.treesitter.jni;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The static calls of the binding; pointers are ids of live Java objects.
 */
public final class TreeSitter
{
    private static final AtomicLong POINTERS = new AtomicLong();
    private static final Map<Long, TSParser> PARSERS = new ConcurrentHashMap<>();

    private TreeSitter()
    {
    }

    public static void resetIncludedRange(long parserPointer)
    {
        // An unknown or already closed pointer does nothing instead of failing.
        TSParser parser = PARSERS.get(parserPointer);
        if(parser != null) {
            parser.setIncludedRange(null);
        }
    }

    /**
     * Parses are always full, so an old tree needs no adjusting before it is handed back to parseString.
     */
    public static void treeEdit(long treePointer, TSInputEdit edit)
    {
    }

    static long nextPointer()
    {
        return POINTERS.incrementAndGet();
    }

    static long register(TSParser parser)
    {
        long pointer = nextPointer();
        PARSERS.put(pointer, parser);
        return pointer;
    }

    static void unregister(long pointer)
    {
        PARSERS.remove(pointer);
    }
}
