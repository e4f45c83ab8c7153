/*
 * Defaults walk the script AST top-down, passing each child to its own visit method with this
 * visitor and returning the node unchanged. Leaf kinds such as imports and bad declarations end
 * the walk, and implementations override only the kinds they care about.
 */
package com.quabevel.script.api;

import com.quabevel.script.core.lang.ast.Import;
import com.quabevel.script.core.lang.ast.Script;
import com.quabevel.script.core.lang.ast.ScriptMeta;
import com.quabevel.script.core.lang.ast.declaration.BadDecl;
import com.quabevel.script.core.lang.ast.declaration.CodeBlock;
import com.quabevel.script.core.lang.ast.declaration.CodeBlockBody;
import com.quabevel.script.core.lang.ast.declaration.ConstBlock;
import com.quabevel.script.core.lang.ast.declaration.Macro;
import com.quabevel.script.core.lang.ast.declaration.TestCodeBlock;
import com.quabevel.script.core.lang.ast.expression.ArgumentExpr;
import com.quabevel.script.core.lang.ast.expression.BinaryExpr;
import com.quabevel.script.core.lang.ast.expression.CallCodeBlockExpr;
import com.quabevel.script.core.lang.ast.expression.IndexExpr;
import com.quabevel.script.core.lang.ast.expression.UnaryExpr;
import com.quabevel.script.core.lang.ast.Node;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Reads the AST without changing it. Each method visits the node's children and returns the node; an override
 * calls the default to keep walking. The arguments of a call are handed to visitCallCodeBlockExprArguments and
 * not walked by default.
 */
public interface NodeInspectorVisitor {

    default Script visitScript(Script script) {
        // Metadata first, then imports, then declarations, so visitors see them in that order; a
        // null meta is skipped.
        visitAll(script.getMeta());
        script.getImports().forEach(i -> i.visit(this));
        script.getDecls().forEach(d -> d.visit(this));
        return script;
    }

    default ScriptMeta visitScriptMeta(ScriptMeta meta) {
        meta.getMeta().visit(this);
        return meta;
    }

    /**
     * Imports are leaves for this visitor.
     */
    default Import visitImport(Import node) {
        return node;
    }

    default CodeBlock visitCodeBlock(CodeBlock node) {
        // Meta, constants, then body; any of the three may be null and is then skipped.
        visitAll(node.getMeta(), node.getConstBlock(), node.getBody());
        return node;
    }

    default TestCodeBlock visitTestCodeBlock(TestCodeBlock node) {
        // Unlike a code block, only meta and body are walked here.
        visitAll(node.getMeta(), node.getBody());
        return node;
    }

    default Macro visitMacro(Macro node) {
        visitAll(node.getMeta(), node.getBody());
        return node;
    }

    default ConstBlock visitConstBlock(ConstBlock node) {
        node.getAssignStmts().forEach(a -> a.visit(this));
        return node;
    }

    /**
     * Bad declarations are not walked into.
     */
    default BadDecl visitBadDecl(BadDecl node) {
        return node;
    }

    default CodeBlockBody visitCodeBlockBody(CodeBlockBody node) {
        node.getParts().forEach(p -> p.visit(this));
        return node;
    }

    default CallCodeBlockExpr visitCallCodeBlockExpr(CallCodeBlockExpr node) {
        // Only the argument list is handed on; the arguments are walked only if an override does
        // so.
        visitCallCodeBlockExprArguments(node.getArguments());
        return node;
    }

    default List<ArgumentExpr> visitCallCodeBlockExprArguments(List<ArgumentExpr> arguments) {
        // Override to reach the arguments, e.g. by visiting each one with this visitor.
        return arguments;
    }

    default ArgumentExpr visitArgumentExpr(ArgumentExpr node) {
        // Walks just the argument's value.
        node.getValue().visit(this);
        return node;
    }

    default BinaryExpr visitBinaryExpr(BinaryExpr node) {
        // Left operand before right.
        visitAll(node.getLeft(), node.getRight());
        return node;
    }

    default UnaryExpr visitUnaryExpr(UnaryExpr node) {
        node.getExpr().visit(this);
        return node;
    }

    default IndexExpr visitIndexExpr(IndexExpr node) {
        // The indexed expression before the index.
        visitAll(node.getExpr(), node.getIndex());
        return node;
    }

    /**
     * Varargs helper that skips null entries, so optional children need no check at each call
     * site; being private, implementations cannot call it.
     */
    private void visitAll(@Nullable Node... nodes) {
        for (Node node : nodes) {
            if (node != null) {
                node.visit(this);
            }
        }
    }
}
