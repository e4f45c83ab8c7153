/*
 * Walks the symbol table in order and hands each distinct declaring node to a visitor built from
 * its symbol.
 */
package com.quabevel.script.core.lang.symbol;

import com.quabevel.script.api.NodeInspectorVisitor;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

public final class SymbolTableTraverser {

    private SymbolTableTraverser() {
    }

    /**
     * Visits the declaring node of each symbol with the visitor made for it. A node declaring several symbols
     * (a const block) is visited once, with the visitor of its first symbol.
     */
    public static void traverse(SymbolTable symbolTable, Function<Symbol, NodeInspectorVisitor> visitorFactory) {
        // Identity map: nodes are deduplicated by reference, not by equals, and library symbols
        // with no node are skipped.
        Map<Object, Boolean> visited = new IdentityHashMap<>();
        for (Symbol symbol : symbolTable.symbols()) {
            if (symbol.node() != null && visited.put(symbol.node(), Boolean.TRUE) == null) {
                symbol.node().visit(visitorFactory.apply(symbol));
            }
        }
    }
}
