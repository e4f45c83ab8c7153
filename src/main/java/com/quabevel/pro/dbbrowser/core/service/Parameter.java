package com.quabevel.pro.dbbrowser.core.service;

import java.util.List;

/** A parameter a script uses, with the default values written beside its occurrences. */
public record Parameter(String name, List<String> defaultValues) {
}
