/*
 * One parsed source: its optional script meta, imports and declarations, plus its scope. The
 * constructor ties that scope back to this script, and getValidImports is the view that import
 * resolution and package lookups use.
 */
package com.quabevel.script.core.lang.ast;

import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.declaration.Decl;

import java.util.List;

import javax.annotation.Nullable;

/** One parsed source: its script meta, imports and declarations. */
public class Script extends Node {
    @Nullable
    private final AbstractScriptMeta<?> meta;
    private final List<AbstractImport> imports;
    private final List<Decl> decls;
    private final Scope scope;

    public Script(SourceCode sourceCode, @Nullable AbstractScriptMeta<?> meta, List<AbstractImport> imports,
                  List<Decl> decls, Scope scope) {
        // Every script gets the same fixed coordinates; Node.setCoordinates can replace them.
        super(sourceCode, new Coordinates(1, 1, 1, 1));
        this.meta = meta;
        this.imports = imports;
        this.decls = decls;
        this.scope = scope;
        // Lets Scope.getScript find this script; a scope handed to a second Script would be
        // reassigned to that one.
        scope.setScript(this);
    }

    /** The script meta when it parsed, else null. */
    @Nullable
    public ScriptMeta getMeta() {
        return meta instanceof ScriptMeta m ? m : null;
    }

    public List<AbstractImport> getImports() {
        return imports;
    }

    public List<Import> getValidImports() {
        // Builds a new unmodifiable list on each call, leaving out BadImport nodes.
        return imports.stream().filter(Import.class::isInstance).map(Import.class::cast).toList();
    }

    public List<Decl> getDecls() {
        return decls;
    }

    public Scope getScope() {
        return scope;
    }

    @Override
    public void visit(NodeInspectorVisitor visitor) {
        // The visitor decides whether to descend; ImportNodeVisitor, for one, visits only the
        // valid imports.
        visitor.visitScript(this);
    }
}
