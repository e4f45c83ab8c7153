/*
 * Reports a CSL declaration name that an earlier top-level declaration in the same file, or a
 * block or constant in another file of the same directory, already uses. Each node normally
 * reaches getReports on its own and is filtered by isDeclarationName. A call with the root node,
 * which has no parent, instead scans the root's macro block children. Both paths share
 * hasEarlierLocalDuplicate and hasDirectoryDuplicate. So a local clash is reported only from the
 * second occurrence on, while a directory clash is reported at every occurrence.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.ontology.OntoAssetFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslDeclarationsDuplicateName extends TsCslContextAwareLinterRule {
	
	public TsLinterRule_CslDeclarationsDuplicateName() {
		this.setSeverity(TsLinterSeverity.ERROR);
	}
	
	@Override
	public List<TsLinterReport> getReports(CslNode node, String src, @Nullable AcslContext acslContext) {
		if (node.getParent() == null) return getSkippedMacroBlockReports(node, src, acslContext);
		if (!isDeclarationName(node)) return null;
		var name = node.getText(src);
		if (!hasEarlierLocalDuplicate(name, node, src) && !hasDirectoryDuplicate(name, acslContext)) return null;
		return List.of(new TsLinterReport(this, "Duplicate CSL declaration '" + name + "'", node, null));
	}

	private List<TsLinterReport> getSkippedMacroBlockReports(CslNode root, String src, @Nullable AcslContext acslContext) {
		var result = new ArrayList<TsLinterReport>();
		for (var child : root.getAllChildren()) {
			var report = duplicateMacroReport(child, src, acslContext);
			if (report != null) result.add(report);
		}
		// An empty result becomes null, which these rules use to mean no findings.
		return result.isEmpty() ? null : result;
	}

	private @Nullable TsLinterReport duplicateMacroReport(CslNode block, String src, @Nullable AcslContext acslContext) {
		if (!block.isType("csl_MacroBlock")) return null;
		var name = blockDeclarationName(block, "csl_MacroBlock_header");
		if (name == null) return null;
		var nameText = name.getText(src);
		if (!hasEarlierLocalDuplicate(nameText, name, src) && !hasDirectoryDuplicate(nameText, acslContext)) return null;
		return new TsLinterReport(this, "Duplicate CSL declaration '" + nameText + "'", name, null);
	}

	private static boolean hasEarlierLocalDuplicate(String name, CslNode node, String src) {
		var root = TreeNavigator.findRoot(node);
		if (root == null) return false;
		// Walks the declarations in source order and stops at node itself, so only names declared
		// before it count. Example: with blocks a, b, a, the first a finds no earlier match and
		// the second a finds one.
		for (var nameNode : collectLocalDeclarationNames(root)) {
			if (nameNode == node) return false;
			if (name.equals(nameNode.getText(src))) return true;
		}
		return false;
	}

	private static boolean hasDirectoryDuplicate(String name, @Nullable AcslContext acslContext) {
		if (acslContext == null || acslContext.thisFile == null || acslContext.thisFile.getParendDirId() == null) return false;
		var thisDir = acslContext.ontoCslIndex.getDirectoryOrNull(acslContext.thisFile.getParendDirId());
		if (thisDir == null) return false;
		// Other files of the directory are looked up in the index, and ids it does not know are
		// dropped. The current file is excluded by its catalog id so it never matches itself.
		return thisDir.files.stream()
			.filter(fileId -> !fileId.equals(acslContext.thisFile.getCatalogEnitiyId()))
			.map(acslContext.ontoCslIndex::getFileOrNull)
			.filter(Objects::nonNull)
			.anyMatch(file -> hasDeclaration(file, name));
	}

	private static boolean hasDeclaration(OntoAssetFile file, String name) {
		// Matching is exact and case-sensitive and ignores the kind, so a constant in another file
		// clashes with a block of the same name.
		return file.getBlocks().stream().anyMatch(block -> name.equals(block.name))
			|| file.getConstants().stream().anyMatch(constant -> name.equals(constant.name));
	}

	private static List<CslNode> collectLocalDeclarationNames(CslNode root) {
		List<CslNode> result = new ArrayList<>();
		// Only direct children of the root are scanned, so nested declarations are never counted
		// as local duplicates.
		for (var child : root.getAllChildren()) {
			if (child.isType("csl_SrcBlock")) addBlockDeclarationName(result, child, "csl_SrcBlock_header");
			else if (child.isType("csl_TestBlock")) addBlockDeclarationName(result, child, "csl_TestBlock_header");
			else if (child.isType("csl_MacroBlock")) addBlockDeclarationName(result, child, "csl_MacroBlock_header");
			else if (child.isType("csl_ConstBlock")) {
				for (var assign : child.getChildrenByType("csl_AssignStmt")) {
					addDeclarationName(result, assign.getField("name"));
				}
			}
		}
		return result;
	}

	private static void addBlockDeclarationName(List<CslNode> result, CslNode block, String headerType) {
		addDeclarationName(result, blockDeclarationName(block, headerType));
	}

	private static CslNode blockDeclarationName(CslNode block, String headerType) {
		return TreeNavigator.navigate(block, TreeNavigator.Words.childOfType(headerType),
			TreeNavigator.Words.childAtField("name"));
	}

	private static void addDeclarationName(List<CslNode> result, @Nullable CslNode nameNode) {
		if (nameNode != null) result.add(nameNode);
	}

	private static boolean isDeclarationName(CslNode node) {
		// Accepts the same shapes that collectLocalDeclarationNames gathers: a name field under
		// one of the three block headers, or in an assignment whose parent is a const block.
		if (TreeNavigator.navigate(node, TreeNavigator.Words.assertType("csl_Identifier"),
			TreeNavigator.Words.isField("name")) == null) return false;
		var parent = node.getParent();
		if (parent == null) return false;
		return switch (parent.getType()) {
			case "csl_SrcBlock_header",
			     "csl_TestBlock_header",
			     "csl_MacroBlock_header" -> true;
			default -> isTopLevelConstAssignment(parent);
		};
	}

	private static boolean isTopLevelConstAssignment(CslNode node) {
		var parent = node.getParent();
		return node.isType("csl_AssignStmt")
			&& parent != null
			&& parent.isType("csl_ConstBlock");
	}
}
