/*
 * Turns a URL into a page title and Markdown text. http() builds one HttpClient and returns a
 * lambda that sends GET requests with it, rejects error statuses and picks a converter by content
 * type. HtmlToMarkdown is a parser callback fed by the JDK's HTML parser. It appends Markdown to
 * one buffer while counters and flags track whether the parser is inside the title, a skipped
 * element or preformatted text. A converter holds state for one page only, so convert creates a
 * new one per call.
 */
package com.quabevel.core.assistantai.core.model;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/** Fetches a web page and gives its readable content as Markdown. */
public interface WebFetch {

    /**
     * Throws QuabevelRuntimeException when the URL is malformed, the request fails or is
     * interrupted, or the status is 400 or above.
     */
    FetchResult fetch(String url);

    record FetchResult(String title, String markdown) {}

    /** Plain HTTP(S) fetching; HTML is turned into Markdown, any other text is returned as it is. */
    static WebFetch http() {
        // Shared by every fetch of the returned instance; NORMAL follows redirects except from
        // HTTPS to HTTP, and connecting may take at most 10 seconds.
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        return url -> {
            HttpResponse<String> response;
            try {
                // The whole request may take at most 30 seconds; the Accept header prefers HTML,
                // then plain text, then anything.
                response = client.send(HttpRequest.newBuilder(URI.create(url))
                                .timeout(Duration.ofSeconds(30))
                                .header("Accept", "text/html,text/plain;q=0.9,*/*;q=0.5")
                                .GET().build(),
                        HttpResponse.BodyHandlers.ofString());
            } catch (IllegalArgumentException | IOException e) {
                // URI.create throws IllegalArgumentException for a malformed URL, so that case
                // gets the same exception as a network failure.
                throw new QuabevelRuntimeException("Could not fetch %s: %s".formatted(url, e.getMessage()), e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that send cleared, so callers further up can still
                // see the interruption.
                Thread.currentThread().interrupt();
                throw new QuabevelRuntimeException("Fetching %s was interrupted".formatted(url), e);
            }
            // Statuses of 400 and above are errors; the redirects have already been followed.
            if (response.statusCode() >= 400) {
                throw new QuabevelRuntimeException("Fetching %s failed with HTTP status %d".formatted(url, response.statusCode()));
            }
            // A response with no Content-Type header is treated as HTML.
            boolean html = response.headers().firstValue("Content-Type").orElse("text/html").contains("html");
            // Non-HTML bodies have no title to extract, so the title is empty.
            return html ? HtmlToMarkdown.convert(response.body()) : new FetchResult("", response.body());
        };
    }

    /** Walks the page with the JDK's HTML parser and writes the readable parts as Markdown. */
    final class HtmlToMarkdown extends HTMLEditorKit.ParserCallback {

        /**
         * Text and images inside these elements are not written; they can nest, so a depth counter
         * tracks them.
         */
        private static final Set<HTML.Tag> SKIPPED = Set.of(HTML.Tag.SCRIPT, HTML.Tag.STYLE, HTML.Tag.HEAD);
        /**
         * Block elements are set off by blank lines on both sides.
         */
        private static final Set<HTML.Tag> BLOCKS = Set.of(HTML.Tag.P, HTML.Tag.DIV, HTML.Tag.UL, HTML.Tag.OL,
                HTML.Tag.TABLE, HTML.Tag.TR, HTML.Tag.BLOCKQUOTE, HTML.Tag.DL, HTML.Tag.DT, HTML.Tag.DD);

        private final StringBuilder out = new StringBuilder();
        private final StringBuilder title = new StringBuilder();
        /**
         * Stack of open anchors' hrefs, so nested anchors each close with their own target.
         */
        private final Deque<String> links = new ArrayDeque<>();
        /**
         * Depth of open skipped elements; text is written only while it is 0.
         */
        private int skipped;
        private boolean inTitle;
        private boolean inPre;

        static FetchResult convert(String html) {
            HtmlToMarkdown converter = new HtmlToMarkdown();
            try {
                // The true flag tells the parser to ignore a charset declared in the page, since
                // the body is already a decoded string.
                new ParserDelegator().parse(new StringReader(html), converter, true);
            } catch (IOException e) {
                throw new QuabevelRuntimeException("Could not read the page", e);
            }
            // Removes spaces and tabs before line ends and reduces three or more newlines to two,
            // so "a  \n\n\n\nb" becomes "a\n\nb".
            String markdown = converter.out.toString().replaceAll("[ \\t]+\\n", "\n").replaceAll("\\n{3,}", "\n\n").strip();
            return new FetchResult(converter.title.toString().strip(), markdown);
        }

        @Override
        public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
            if (tag == HTML.Tag.TITLE) {
                inTitle = true;
            } else if (SKIPPED.contains(tag)) {
                skipped++;
            } else if (heading(tag) > 0) {
                // H2 writes a blank line, then "## ".
                out.append("\n\n").append("#".repeat(heading(tag))).append(' ');
            } else if (tag == HTML.Tag.LI) {
                out.append("\n- ");
            } else if (tag == HTML.Tag.PRE) {
                inPre = true;
                // Opens a fenced block made of three backticks; inline code marks are skipped
                // inside it.
                out.append("\n\n```\n");
            } else if (tag == HTML.Tag.CODE && !inPre) {
                out.append('`');
            } else if (tag == HTML.Tag.STRONG || tag == HTML.Tag.B) {
                out.append("**");
            } else if (tag == HTML.Tag.EM || tag == HTML.Tag.I) {
                out.append('*');
            } else if (tag == HTML.Tag.A) {
                Object href = attributes.getAttribute(HTML.Attribute.HREF);
                // A missing href pushes an empty string, so the link closes without a target.
                links.push(href == null ? "" : href.toString());
                out.append('[');
            } else if (tag == HTML.Tag.TD || tag == HTML.Tag.TH) {
                // Each table cell starts with a pipe separator, so a row reads " | a | b".
                out.append(" | ");
            } else if (BLOCKS.contains(tag)) {
                out.append("\n\n");
            }
        }

        @Override
        public void handleEndTag(HTML.Tag tag, int pos) {
            if (tag == HTML.Tag.TITLE) {
                inTitle = false;
            } else if (SKIPPED.contains(tag)) {
                // Never goes below 0, so a stray end tag cannot unbalance later skipping.
                skipped = Math.max(0, skipped - 1);
            } else if (heading(tag) > 0 || BLOCKS.contains(tag)) {
                out.append("\n\n");
            } else if (tag == HTML.Tag.PRE) {
                inPre = false;
                out.append("\n```\n\n");
            } else if (tag == HTML.Tag.CODE && !inPre) {
                out.append('`');
            } else if (tag == HTML.Tag.STRONG || tag == HTML.Tag.B) {
                out.append("**");
            } else if (tag == HTML.Tag.EM || tag == HTML.Tag.I) {
                out.append('*');
            } else if (tag == HTML.Tag.A && !links.isEmpty()) {
                // Pairs with the nearest open anchor: an anchor with href x around text y gives
                // [y](x), and with an empty href gives [y].
                String href = links.pop();
                out.append(href.isEmpty() ? "]" : "](" + href + ")");
            }
        }

        @Override
        public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
            if (tag == HTML.Tag.BR) {
                // Outside preformatted text a line break becomes two spaces and a newline.
                out.append(inPre ? "\n" : "  \n");
            } else if (tag == HTML.Tag.HR) {
                out.append("\n\n---\n\n");
            } else if (tag == HTML.Tag.IMG && skipped == 0) {
                Object alt = attributes.getAttribute(HTML.Attribute.ALT);
                if (alt != null && !alt.toString().isBlank()) {
                    out.append("[image: ").append(alt).append(']');
                }
            }
        }

        @Override
        public void handleText(char[] data, int pos) {
            if (inTitle) {
                title.append(data);
            } else if (skipped == 0) {
                // Runs of whitespace become one space outside preformatted text; inside it, text
                // is kept as it is.
                out.append(inPre ? new String(data) : new String(data).replaceAll("\\s+", " "));
            }
        }

        /**
         * Heading level 1 to 6, or 0 for any other tag.
         */
        private static int heading(HTML.Tag tag) {
            return tag == HTML.Tag.H1 ? 1 : tag == HTML.Tag.H2 ? 2 : tag == HTML.Tag.H3 ? 3
                    : tag == HTML.Tag.H4 ? 4 : tag == HTML.Tag.H5 ? 5 : tag == HTML.Tag.H6 ? 6 : 0;
        }
    }
}
