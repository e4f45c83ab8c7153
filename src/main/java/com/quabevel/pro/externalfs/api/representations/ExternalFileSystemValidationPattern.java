/*
 * Holds one name-validation rule as a regular-expression pattern and a message, with Lombok
 * accessors.
 */
package com.quabevel.pro.externalfs.api.representations;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A pattern a name must not match, with the message shown when it does.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ExternalFileSystemValidationPattern {
    private String pattern;
    private String message;
}
