package com.quabevel.script.core.lang.symbol;

import java.util.List;

/** Every symbol declared by a set of packages, in declaration order. */
public record SymbolTable(List<Symbol> symbols) {
}
