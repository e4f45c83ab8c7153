/*
 * Checks the hook arguments of a call that TsLinterRule_CslStdPublicationRun.isPublicationRun
 * accepts, and reports each hook that does not name a single void block. getReports walks the
 * call's csl_Argument children in order and asks argumentRole which hook each one fills. It then
 * hands the argument's value to validateHook, which adds at most one report per argument to a
 * shared list.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslCallsInvalidHook extends TsCslContextAwareLinterRule {
	
	public TsLinterRule_CslCallsInvalidHook() {
		this.setSeverity(TsLinterSeverity.ERROR);
	}
	
	@Override
	public List<TsLinterReport> getReports(CslNode node, String src, @Nullable AcslContext acslContext) {
		var callee = TreeNavigator.navigate(node, TreeNavigator.Words.assertType("csl_CallExpr"),
			TreeNavigator.Words.childAtField("name"));
		if (callee == null || !TsLinterRule_CslStdPublicationRun.isPublicationRun(callee, src, acslContext)) return null;
		
		var reports = new ArrayList<TsLinterReport>();
		var args = TreeNavigator.collect(node, TreeNavigator.Words.childAtField("arguments"),
			TreeNavigator.Words.childOfType("csl_Argument"));
		// i counts only csl_Argument children, so the positional roles in argumentRole follow that
		// order.
		for (int i = 0; i < args.size(); i++) {
			var arg = args.get(i);
			var role = argumentRole(arg, i, src);
			if (role == null) continue;
			var value = arg.getField("value");
			if (value != null) validateHook(role, value, node, src, acslContext, reports);
		}
		return reports.isEmpty() ? null : reports;
	}

	private void validateHook(String role, CslNode value, CslNode callNode, String src, @Nullable AcslContext ctx, List<TsLinterReport> reports) {
		// A null literal means no hook and passes; any value that is not a plain or qualified name
		// is reported at the value itself.
		if (value.isType("csl_NullLiteral")) return;
		if (!value.isType("csl_Identifier") && !value.isType("csl_Qualident")) {
			reports.add(report(role, value));
			return;
		}
		var blocks = CslLinterSymbolResolver.resolveBlocks(value, callNode, src, ctx);
		// Unresolved or ambiguous names pass. The void check ignores case, and a test or macro
		// block always fails.
		if (blocks.size() != 1) return;
		var block = blocks.getFirst();
		if (block.isTest || block.isMacro || !"void".equalsIgnoreCase(block.returnType)) {
			reports.add(report(role, CslLinterSymbolResolver.reportNode(value)));
		}
	}

	private TsLinterReport report(String role, CslNode node) {
		return new TsLinterReport(this, "Publication hook '" + role + "' must reference a void block", node, null);
	}

	// Named arguments map by name; positional arguments map by their index
	private static @Nullable String argumentRole(CslNode arg, int argIndex, String src) {
		var nameText = CslNode.getText(arg.getField("name"), src);
		if (nameText != null) {
			return switch (nameText) {
				case "beforeAll", "afterAll", "beforeEach", "afterEach", "postOp" -> nameText;
				default -> null;
			};
		}
		// For example, the third positional argument (index 2) is afterEach; postOp can only be
		// given by name.
		return switch (argIndex) {
			case 2 -> "afterEach";
			case 4 -> "beforeEach";
			case 5 -> "afterAll";
			case 6 -> "beforeAll";
			default -> null;
		};
	}

}
