package com.quabevel.pro.preference.api.subtitles;

/**
 * One piece of a {@link UrlSubtitle}: plain text or a link.
 */
public sealed interface UrlSubtitleComponent permits UrlSubtitleTextComponent, UrlSubtitleUrlComponent {
}
