/*
 * Carries a stored file's description. Lombok generates the accessors, equals, hashCode and
 * toString, plus a no-argument constructor and an all-field constructor whose parameters follow
 * the field order below.
 */
package com.quabevel.pro.fs.api;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored file: its id, the kind of use it was stored for (type), its name and where it is.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileDescriptionRepresentation {
    private String id;
    private String type;
    private Source source;
    private String name;
    private String path;
    private Instant createdAt;

    /** Where the file's content is kept. */
    public enum Source {
        LOCAL
    }
}
