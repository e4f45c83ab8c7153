/*
 * Holds text per thread that LoggableInterceptor clears before a call and reads after it.
 */
package com.quabevel.pro.logging.api;

import javax.annotation.Nullable;

/**
 * Lets a @Loggable method describe the current call with details known only inside it, such as
 * a session id.
 */
public final class LoggableContext {
    private static final ThreadLocal<String> INFO = new ThreadLocal<>();

    private LoggableContext() {
    }

    /**
     * Public, while getInfo and clear are package-private for the interceptor; text set on another
     * thread isn't seen by this call.
     */
    public static void setInfo(String info) {
        INFO.set(info);
    }

    @Nullable
    static String getInfo() {
        return INFO.get();
    }

    static void clear() {
        INFO.remove();
    }
}
