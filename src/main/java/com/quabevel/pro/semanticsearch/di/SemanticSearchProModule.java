package com.quabevel.pro.semanticsearch.di;

import com.google.inject.AbstractModule;

/** Semantic search of the Pro edition. No code of that part is in this program, so it binds nothing. */
public class SemanticSearchProModule extends AbstractModule {
}
