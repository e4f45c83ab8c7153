/*
 * Flags a call whose callee resolves to a single test block or file publication block, and reports
 * an error at the callee's name. getReports takes the name field of a csl_CallExpr and resolves it
 * through CslLinterSymbolResolver, and invalidContextError picks the message.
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
public class TsLinterRule_CslCallsInvalidContext extends TsCslContextAwareLinterRule {
	
	public TsLinterRule_CslCallsInvalidContext() {
		this.setSeverity(TsLinterSeverity.ERROR);
	}
	
	@Override
	public List<TsLinterReport> getReports(CslNode node, String src, @Nullable AcslContext acslContext) {
		var nameNode = TreeNavigator.navigate(node, TreeNavigator.Words.assertType("csl_CallExpr"),
			TreeNavigator.Words.childAtField("name"));
		if (nameNode == null) return null;
		var name = CslLinterSymbolResolver.symbolName(nameNode, src);
		if (name == null) return null;
		var blocks = CslLinterSymbolResolver.resolveBlocks(nameNode, node, src, acslContext);
		// Zero or several candidate blocks are ambiguous, so nothing is reported.
		if (blocks.size() != 1) return null;
		var error = invalidContextError(name, blocks.getFirst());
		return error == null ? null : List.of(new TsLinterReport(this, error, CslLinterSymbolResolver.reportNode(nameNode), null));
	}

	private static @Nullable String invalidContextError(String name, OntoCslBlock block) {
		// A block flagged as both a test and a file publication gets only the test message.
		if (block.isTest) return "Test block '" + name + "' cannot be called from regular CSL code";
		if (block.isFilePublication) return "File publication block '" + name + "' cannot be called from regular CSL code";
		return null;
	}
}
