/*
 * Result of incomplete entity header detection: domain parent and unclosed quote.
 */
package com.cynerix.treesitter.smdl.autocomplete;

record TsSmdlIncompleteEntityHeader(boolean inDomainEntityParent, boolean danglingQuote) {}
