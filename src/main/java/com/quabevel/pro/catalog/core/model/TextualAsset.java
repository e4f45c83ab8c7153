/*
 * Lets callers read and replace an asset's text without knowing its class.
 */
package com.quabevel.pro.catalog.core.model;

/** An asset whose content is text. */
public interface TextualAsset {

    String getContent();

    void setContent(String content);
}
