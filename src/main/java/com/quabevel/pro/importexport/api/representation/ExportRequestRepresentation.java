/*
 * Mutable request body for an export, with Lombok getters, setters and both constructors;
 * ExportRestUtil hands it unchanged to the exporter function.
 */
package com.quabevel.pro.importexport.api.representation;

import java.util.Set;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The connections to put in a package; none named means all of the user's.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportRequestRepresentation {
    @Nullable
    private Set<String> connectionIds;
}
