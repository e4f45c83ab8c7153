package com.quabevel.pro.dbbrowser.core.service.preprocess;

/** A script ready for the CSL runtime. */
public record ScriptPreprocessResult(String script) {
}
