package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.jni.TSRange;

import lombok.Value;

/**
 * A quick fix: replace the text in range with text.
 */
@Value
public class TsLinterFix {
    String title;
    TSRange range;
    String text;
}
