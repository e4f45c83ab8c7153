/*
 * The link case of the sealed UrlSubtitleComponent, holding only the url text.
 */
package com.quabevel.pro.preference.api.subtitles;

public record UrlSubtitleUrlComponent(String url) implements UrlSubtitleComponent {
}
