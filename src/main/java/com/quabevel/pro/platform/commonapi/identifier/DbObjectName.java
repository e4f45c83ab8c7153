/*
 * Holds a name's SQL spelling and its stored spelling side by side. Lombok's equality and hash
 * code compare both, so one stored name written two ways gives unequal values.
 */
package com.quabevel.pro.platform.commonapi.identifier;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The name of a database object as it is written in SQL ({@code name}, quoted where needed) and as the database
 * stores it ({@code unquotedName}).
 */
@Getter
@EqualsAndHashCode
public class DbObjectName {
    private final String name;
    private final String unquotedName;

    /**
     * For names that need no quoting, where both forms are the same.
     */
    public DbObjectName(String name) {
        this(name, name);
    }

    public DbObjectName(String name, String unquotedName) {
        this.name = name;
        this.unquotedName = unquotedName;
    }

    @Override
    public String toString() {
        // Returns the SQL form, so concatenating the object into query text uses the quoted
        // spelling.
        return name;
    }
}
