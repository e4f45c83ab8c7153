package com.quabevel.pro.preference.api.subtitles;

import java.util.List;

/**
 * A line under a preference, such as where to get an API key.
 */
public record UrlSubtitle(List<UrlSubtitleComponent> components) {
}
