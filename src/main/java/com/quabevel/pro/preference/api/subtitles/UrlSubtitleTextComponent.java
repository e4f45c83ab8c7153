/*
 * The plain-text case of the sealed UrlSubtitleComponent; the other case is
 * UrlSubtitleUrlComponent.
 */
package com.quabevel.pro.preference.api.subtitles;

public record UrlSubtitleTextComponent(String text) implements UrlSubtitleComponent {
}
