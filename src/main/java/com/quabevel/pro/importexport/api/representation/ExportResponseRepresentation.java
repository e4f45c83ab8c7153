/*
 * Read-only holder, with a getter and no setter, for the stream that a package's content is read
 * from.
 */
package com.quabevel.pro.importexport.api.representation;

import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The package's content, to be sent to the user.
 */
@Getter
@AllArgsConstructor
public class ExportResponseRepresentation {
    private InputStream inputStream;
}
