package com.cynerix.treesitter.lab.autocomplete;

/**
 * An {@code #+import} line to insert with a completion; line and column (in chars) are where it goes.
 */
public record AcslImportAction(String directive, int line, int column)
{
}
