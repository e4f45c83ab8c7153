/*
 * Export test used by Scope.lookup for qualified names: "Foo" passes, while "foo" and the empty
 * string do not.
 */
package com.quabevel.script.core.lang.ast;

public final class NameUtil {

    private NameUtil() {
    }

    /** A name is public (usable from other packages) when it starts with an uppercase letter. */
    public static boolean isExported(String name) {
        return !name.isEmpty() && Character.isUpperCase(name.charAt(0));
    }
}
