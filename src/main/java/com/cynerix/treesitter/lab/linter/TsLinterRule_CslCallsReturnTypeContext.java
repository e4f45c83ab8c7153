/*
 * Reports calls whose use does not fit the callee's return type: a void block used as a value, or
 * a value-returning block written as a bare statement. getReports resolves the callee to exactly
 * one block and skips from-table calls as well as test, macro and file publication blocks.
 * isStandaloneCall climbs from the call through csl_Expr to its csl_inject_SimpleExpr. That node
 * must sit in a file or code block body, and occupiesLine requires nothing else on its line.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.ontology.OntoCslBlock;

import java.util.List;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslCallsReturnTypeContext extends TsCslContextAwareLinterRule {
	
	public TsLinterRule_CslCallsReturnTypeContext() {
		this.setSeverity(TsLinterSeverity.ERROR);
	}
	
	@Override
	public List<TsLinterReport> getReports(CslNode node, String src, @Nullable AcslContext acslContext) {
		var nameNode = TreeNavigator.navigate(node, TreeNavigator.Words.assertType("csl_CallExpr"),
			TreeNavigator.Words.childAtField("name"));
		if (nameNode == null || TsLinterRule_CslSqlSelectableBody.isFromTableCall(node)) return null;
		var name = CslLinterSymbolResolver.symbolName(nameNode, src);
		if (name == null) return null;
		var blocks = CslLinterSymbolResolver.resolveBlocks(nameNode, node, src, acslContext);
		if (blocks.size() != 1 || hasNoCodeBlockReturnType(blocks.getFirst())) return null;
		boolean isVoidCall = "void".equalsIgnoreCase(blocks.getFirst().returnType);
		boolean isStandaloneCall = isStandaloneCall(node, src);
		// Equal flags are the valid cases: void and standalone, or value-returning and embedded.
		if (isVoidCall == isStandaloneCall) return null;
		var error = isVoidCall
			? "Void block '" + name + "' cannot be used as a value"
			: "Recordset block '" + name + "' cannot be called as a standalone statement";
		return List.of(new TsLinterReport(this, error, CslLinterSymbolResolver.reportNode(nameNode), null));
	}

	private static boolean hasNoCodeBlockReturnType(OntoCslBlock block) {
		return block.isTest || block.isMacro || block.isFilePublication;
	}

	// A call is standalone when its injection sits directly in a file or code block body on its own line
	private static boolean isStandaloneCall(CslNode callNode, String src) {
		var callExpr = TreeNavigator.navigate(callNode, TreeNavigator.Words.assertType("csl_CallExpr"),
			TreeNavigator.Words.UP, TreeNavigator.Words.assertType("csl_Expr"), TreeNavigator.Words.UP,
			TreeNavigator.Words.assertType("csl_inject_SimpleExpr"));
		if (callExpr == null || callExpr.getParent() == null) return false;
		boolean direct = callExpr.getParent().isType("source_file")
			|| callExpr.getParent().isType("csl_CodeBlockBody");
		return direct && occupiesLine(callExpr, src);
	}

	private static boolean occupiesLine(CslNode node, String src) {
		// Byte offsets are halved into String indices, which holds when each char of src took two
		// bytes in the parsed text.
		int start = node.getStartByte() / 2;
		int end = node.getEndByte() / 2;
		// With no earlier newline, lastIndexOf gives -1, so lineStart is 0. Example: in "x\n
		// foo()" a start of 4 gives lineStart 2 and a blank prefix "  ".
		int lineStart = src.lastIndexOf('\n', Math.max(0, start - 1)) + 1;
		int lineEnd = src.indexOf('\n', end);
		if (lineEnd < 0) lineEnd = src.length();
		return src.substring(lineStart, start).isBlank() && src.substring(end, lineEnd).isBlank();
	}
}
