package com.quabevel.pro.dbbrowser.api.representations.result.scripts;

import java.util.List;

import javax.annotation.Nullable;

/** A script parameter: its name, the value the user gave (if any) and the defaults written in the script. */
public record QueryParameterRepresentation(String name, @Nullable Object value, List<String> defaultValues) {
}
