/*
 * Turns parsed CSL source and project TOML into ontology records, and resolves import paths to
 * indexed directories. understandFile parses with CslParser and fills parent links, then
 * understandCodeFile walks the top-level children. It collects imports, src/test/macro blocks and
 * constants into an OntoAssetFile. understandProjectToml builds an OntoCslProject, links it back
 * to its directory and records its dependencies. resolveImports combines findDependencies, the
 * project's own directory and the space roots. Each of these funnels into the recursive
 * findGlobalDir and then drops duplicate directories by id.
 */
package com.cynerix.treesitter.lab.ontology;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslParser;
import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.AcslUtils;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words;
import com.cynerix.treesitter.toml.TomlMap;
import com.cynerix.treesitter.toml.TsTomlParser;
import com.cynerix.treesitter.toml.TsTomlParsingError;
import com.cynerix.treesitter.toml.TsTomlTranslatorCstToModel;
import com.quabevel.pro.catalog.core.service.projecthub.PublishedProjectVersionComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import static com.cynerix.treesitter.csl.CslUtils.unquote;
import static com.cynerix.treesitter.csl.CslUtils.unquoteOrNull;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.collect;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.navigate;

public final class OntoCslUtils {

	private OntoCslUtils() {
	}

	public static final String PROJECT_HUB = "@Project Hub";
	public static final String SHARED = "@Shared";
	public static final String PERSONAL = "@Personal";
	public static final String LEGACY = "@Legacy";
	/**
	 * Order matters to findDir, which checks a dependency path's first segment against each entry
	 * in turn.
	 */
	public static final List<String> ALL_SPACES = List.of(PERSONAL, SHARED, PROJECT_HUB, LEGACY);
	public static final String STD_PREFIX = "std";

	/**
	 * True only for a non-empty path whose first segment is exactly "std", e.g. ["std","time"].
	 */
	public static boolean isStdImport(List<String> path) {
		return !path.isEmpty() && STD_PREFIX.equals(path.getFirst());
	}

	public static List<OntoCslImport> extractImports(CslNode fileNode, String src) {
		List<OntoCslImport> result = new ArrayList<>();
		for (CslNode child : fileNode.getAllChildren()) {
			if (!child.isType("csl_Import")) {
				continue;
			}
			// Imports with no path components come back null and are dropped here.
			OntoCslImport cslImport = extractImport(child, src);
			if (cslImport != null) result.add(cslImport);
		}
		return result;
	}

	@Nullable
	public static OntoCslImport extractImport(CslNode importNode, String src) {
		// Each path component's source text has its escape sequences translated, so quoted
		// components become plain names.
		List<String> path = collect(importNode
				, Words.childOfType("csl_ImportPathString")
				, Words.childOfType("csl_ImportPathComponent")
		).stream().map(p -> CslNode.getText(p, src).translateEscapes()).toList();
		if (path.isEmpty()) return null;
		CslNode aliasNode = navigate(importNode
				, Words.childOfType("csl_ImportAlias")
				, Words.childOfType("csl_Identifier"));
		String alias = CslNode.getText(aliasNode, src);
		// Without alias text the import is named after its last path component, e.g.
		// ["@Shared","sales","orders"] gets alias "orders".
		return new OntoCslImport(alias == null ? path.getLast() : alias, path);
	}

	public static OntoAssetFile understandFile(String id, String name, SqlDialect dialect, String src) {
		// The parser is closed by try-with-resources once the file is understood, so no node may
		// be kept past this block for further parsing.
		try (CslParser parser = new CslParser()) {
			parser.incrementalParse(src, null, dialect);
			AcslUtils.fillParents(parser.getCurrentCslRootNode());
			OntoAssetFile ontoFile = new OntoAssetFile(id, name);
			// A null dialect marks the SQL as unparsed, which makes selectableSqlBody report null
			// instead of false for non-void blocks.
			understandCodeFile(src, parser.getCurrentCslRootNode(), ontoFile, dialect != null);
			return ontoFile;
		}
	}

	public static OntoCslProject understandProjectToml(OntoDirectory directory, String src) {
		ArrayList<TsTomlParsingError> errors = new ArrayList<>();
		// Parse errors gather in the local list; the model is read directly from the translated
		// document.
		TomlMap toml = TsTomlTranslatorCstToModel.translateDocument(src, errors, TsTomlParser.parseToml(src), null);
		OntoCslProject result = new OntoCslProject(
				(String) ((TomlMap) toml.gett("general")).gett("name")
				, (String) ((TomlMap) toml.gett("general")).gett("version")
				, directory
		);
		// Sets the back-reference that findGlobalDir checks to tell project directories from plain
		// folders.
		directory.project = result;
		TomlMap dependencies = (TomlMap) toml.gett("dependencies");
		if (dependencies == null) return result;
		for (String dName : dependencies.keySet()) {
			TomlMap dependency = (TomlMap) dependencies.gett(dName);
			String path = (String) dependency.gett("path");
			String version = (String) dependency.gett("version");
			// A dependency must give exactly one of path or version; entries with both or neither
			// add nothing.
			if (path != null && version != null) {
				// both path and version given: skipped
				continue;
			}
			if (path != null) {
				// The path is stored as segments, e.g. "/@Shared/libs/util/" becomes
				// ["@Shared","libs","util"].
				result.dependencies.put(dName, new OntoCslProject.ProjectDependency(dName, List.of(trimSlashes(path).split("/"))));
				continue;
			}
			if (version != null) {
				result.dependencies.put(dName, new OntoCslProject.ProjectDependency(dName, version));
			}
		}
		return result;
	}

	public static void understandCodeFile(String src, CslNode fileNode, OntoAssetFile result) {
		understandCodeFile(src, fileNode, result, true);
	}

	/**
	 * Each top-level child is checked against all four block kinds, so a child matches at most the
	 * one branch for its type. Blocks without a name are skipped without error.
	 */
	private static void understandCodeFile(String src, CslNode fileNode, OntoAssetFile result, boolean sqlWasParsed) {
		result.getImports().addAll(extractImports(fileNode, src));
        for (CslNode child : fileNode.getAllChildren()) {
            if (child.isType("csl_SrcBlock")) {
				String blockName = CslNode.getText(navigate(child
						, Words.childOfType("csl_SrcBlock_header")
						, Words.childAtField("name")
				), src);
				if (blockName == null || blockName.isEmpty()) continue;
				CslNode srcHeader = navigate(child, Words.childOfType("csl_SrcBlock_header"));
				// The field texts are taken as written, so returnType compares case-insensitively
				// to "void" later and may be null when absent.
				String language = CslNode.getText(srcHeader.getField("srcType"), src);
				List<String> parameters = srcHeader.getAllFields("parameter").stream()
						.map(node -> CslNode.getText(node, src)).toList();
				String returnType = CslNode.getText(srcHeader.getField("returnType"), src);
				CslNode docEntry = navigate(child
						, Words.childOfType("csl_Decl_meta")
						, Words.childOfType("csl_MapLiteral")
						, Words.childOfType("csl_MapLiteralKeyValue")
						, Words.branch(Words.childAtField("key"), Words.isTextIgnoreCase(src, ":doc"))
						, Words.childAtField("value")
				);
				String doc = unquoteOrNull(CslNode.getText(docEntry, src));
				// The :publication entry only counts when its value is a map literal; any other
				// value type leaves pubMapNode null and the block non-published.
				CslNode pubMapNode = navigate(child
						, Words.childOfType("csl_Decl_meta")
						, Words.childOfType("csl_MapLiteral")
						, Words.childOfType("csl_MapLiteralKeyValue")
						, Words.branch(Words.childAtField("key"), Words.isTextIgnoreCase(src, ":publication"))
						, Words.childAtField("value")
						, Words.assertType("csl_MapLiteral")
				);
				boolean isPublication = pubMapNode != null;
				Map<String, String> pubFields = extractPublicationFields(pubMapNode, src);
				// Lookup uses the exact key text ":type", unlike the case-insensitive meta-key
				// match, so the value is unquoted before comparison, e.g. "\"csv\"" becomes csv.
				String pubType = unquoteOrNull(pubFields.get(":type"));
				boolean isFilePublication = "csv".equals(pubType) || "parquet".equals(pubType);
				Boolean selectableSqlBody = selectableSqlBody(child, returnType, sqlWasParsed);
				String body = null;
				List<OntoCslSchemaColumn> schemaColumns = extractSchemaColumns(child, src);
				String cacheResults = extractMetaValue(child, src, ":cache_results");
				// Only llm-language src blocks keep their marker-delimited body; other languages
				// pass a null body.
				if ("llm".equalsIgnoreCase(language)) {
					body = extractBodyBetweenMarkers(child, src);
				}
                OntoCslBlock block = new OntoCslBlock(
                    blockName,
					language,
					parameters,
					returnType,
                    doc,
					false,
                    isPublication,
					isFilePublication,
					false,
					body,
					schemaColumns,
					cacheResults,
					pubFields,
					selectableSqlBody,
					srcPosition(child)
                );
                result.getBlocks().add(block);
            }
            if (child.isType("csl_TestBlock")) {
				String blockName = CslNode.getText(navigate(child
						, Words.childOfType("csl_TestBlock_header")
						, Words.childAtField("name")
				), src);
				if (blockName == null || blockName.isEmpty()) continue;
				CslNode testHeader = navigate(child, Words.childOfType("csl_TestBlock_header"));
				List<String> parameters = testHeader.getAllFields("parameter").stream()
						.map(node -> CslNode.getText(node, src)).toList();
				CslNode docEntry = navigate(child
						, Words.childOfType("csl_Decl_meta")
						, Words.childOfType("csl_MapLiteral")
						, Words.childOfType("csl_MapLiteralKeyValue")
						, Words.branch(Words.childAtField("key"), Words.isTextIgnoreCase(src, ":doc"))
						, Words.childAtField("value")
				);
				// Here the doc is unquoted only when the entry exists, matching what unquoteOrNull
				// does for the other block kinds.
				String doc = docEntry == null
						? null
						: unquote(CslNode.getText(docEntry, src));
                OntoCslBlock block = new OntoCslBlock(
                    blockName,
					parameters,
					null,
                    doc,
					true,
					false,
					false,
					Map.of(),
					srcPosition(child)
                );
                result.getBlocks().add(block);
            }
            if (child.isType("csl_MacroBlock")) {
				String blockName = CslNode.getText(navigate(child
						, Words.childOfType("csl_MacroBlock_header")
						, Words.childAtField("name")
				), src);
				if (blockName == null || blockName.isEmpty()) continue;
				List<String> parameters = collect(child
					, Words.childOfType("csl_MacroBlock_header")
					, Words.childAtField("parameter")
				).stream().map(node -> CslNode.getText(node, src)).toList();
				CslNode docEntry = navigate(child
						, Words.childOfType("csl_Decl_meta")
						, Words.childOfType("csl_MapLiteral")
						, Words.childOfType("csl_MapLiteralKeyValue")
						, Words.branch(Words.childAtField("key"), Words.isTextIgnoreCase(src, ":doc"))
						, Words.childAtField("value")
				);
				String doc = unquoteOrNull(CslNode.getText(docEntry, src));
				String body = extractBodyBetweenMarkers(child, src);
                OntoCslBlock block = new OntoCslBlock(
                    blockName,
					parameters,
					null,
                    doc,
					false,
					false,
					false,
					true,
					body,
					Map.of(),
					srcPosition(child)
                );
                result.getBlocks().add(block);
            }
			if (child.isType("csl_ConstBlock")) {
				// Each assignment statement becomes one constant holding the raw source text of
				// its name and value.
				for (CslNode stmt : child.getChildrenByType("csl_AssignStmt")) {
					String name = CslNode.getText(stmt.getField("name"), src);
					String value = CslNode.getText(stmt.getField("value"), src);
					result.getConstants().add(new OntoCslConstant(name, value, srcPosition(stmt)));
				}
			}
        }
    }

	/**
	 * Whether a src-block's declared return type and single-select SQL body make it a selectable
	 * query rather than a scalar/opaque src-block. A {@code void} return type is never selectable.
	 */
	public static boolean isSelectableSqlBody(CslNode block, String returnType) {
		// Selectable means exactly one query_statement whose children include a select_expr; zero
		// statements or two or more statements both yield false.
		if ("void".equalsIgnoreCase(returnType)) return false;
		CslNode sql = block.getField("sql");
		if (sql == null) return false;
		List<CslNode> statements = sql.getChildrenByType("query_statement");
		return statements.size() == 1 && statements.getFirst().getFirstChildByType("select_expr") != null;
	}

	/** {@link #isSelectableSqlBody} when the body was parsed, {@code null} when it was not (no dialect). */
	@Nullable
	private static Boolean selectableSqlBody(CslNode block, String returnType, boolean sqlWasParsed) {
		// A void return type gives false even without parsed SQL, since no body inspection is
		// needed to decide it.
		if ("void".equalsIgnoreCase(returnType)) return false;
		return sqlWasParsed ? isSelectableSqlBody(block, returnType) : null;
	}

	/** CslNode start position converted from raw byte index to char index. */
	private static int srcPosition(CslNode node) {
		// Treats each char as two bytes, so a start byte of 40 maps to char index 20.
		return node.getStartByte() / 2;
	}

	/**
	 * Extracts the raw {@code :publication} map entries (key text -> value text). Returns an empty map when
	 * {@code pubMapNode} is null. Keys and values keep their source text (quotes included).
	 */
	static Map<String, String> extractPublicationFields(CslNode pubMapNode, String src) {
		if (pubMapNode == null) return Map.of();
		// LinkedHashMap keeps the source order of entries; a repeated key keeps its first position
		// but takes the later value.
		LinkedHashMap<String, String> fields = new LinkedHashMap<>();
		for (CslNode kv : pubMapNode.getChildrenByType("csl_MapLiteralKeyValue")) {
			String key = CslNode.getText(kv.getField("key"), src);
			String value = CslNode.getText(kv.getField("value"), src);
			// Entries missing either a key or a value are dropped.
			if (key != null && value != null) fields.put(key, value);
		}
		return fields;
	}

	/**
	 * Extracts columns from {@code :schema :columns [{ :name "x", :type "T", :description "D" }, ...]}.
	 */
	static List<OntoCslSchemaColumn> extractSchemaColumns(CslNode srcBlock, String src) {
		// Walks :schema, which must be a map, then its :columns, which must be a list. A wrong
		// type at either step ends the walk with no columns.
		CslNode columnsNode = navigate(srcBlock
				, Words.childOfType("csl_Decl_meta")
				, Words.childOfType("csl_MapLiteral")
				, Words.childOfType("csl_MapLiteralKeyValue")
				, Words.branch(Words.childAtField("key"), Words.isTextIgnoreCase(src, ":schema"))
				, Words.childAtField("value")
				, Words.assertType("csl_MapLiteral")
				, Words.childOfType("csl_MapLiteralKeyValue")
				, Words.branch(Words.childAtField("key"), Words.isTextIgnoreCase(src, ":columns"))
				, Words.childAtField("value")
				, Words.assertType("csl_ListLiteral")
		);
		if (columnsNode == null) return List.of();
		List<OntoCslSchemaColumn> result = new ArrayList<>();
		for (CslNode item : columnsNode.getAllFields("item")) {
			// Non-map items are ignored, and a column must have both :name and :type; :description
			// may be null.
			if (!item.isType("csl_MapLiteral")) continue;
			CslNode nameNode = extractMapValue(item, src, ":name");
			String name = unquoteOrNull(CslNode.getText(nameNode, src));
			String type = extractMapString(item, src, ":type");
			if (name == null || type == null) continue;
			result.add(new OntoCslSchemaColumn(name, type, extractMapString(item, src, ":description"),
					nameNode.getStartByte() / 2));
		}
		return result;
	}

	/**
	 * Raw source text of a meta map entry value, e.g. {@code :cache_results :none}. Null when absent.
	 */
	static String extractMetaValue(CslNode srcBlock, String src, String key) {
		CslNode value = navigate(srcBlock
				, Words.childOfType("csl_Decl_meta")
				, Words.childOfType("csl_MapLiteral")
				, Words.childOfType("csl_MapLiteralKeyValue")
				, Words.branch(Words.childAtField("key"), Words.isTextIgnoreCase(src, key))
				, Words.childAtField("value")
		);
		// Returned unprocessed, so a quoted value keeps its quotes and a keyword like :none stays
		// as written.
		return CslNode.getText(value, src);
	}

	/** String entry of a map node, unquoted; null when the value is absent. */
	private static String extractMapString(CslNode mapNode, String src, String key) {
		return unquoteOrNull(CslNode.getText(extractMapValue(mapNode, src, key), src));
	}

	/** Raw value node of a map entry by key (e.g. {@code :name}); null when absent. */
	private static CslNode extractMapValue(CslNode mapNode, String src, String key) {
		return navigate(mapNode
				, Words.childOfType("csl_MapLiteralKeyValue")
				, Words.branch(Words.childAtField("key"), Words.isTextIgnoreCase(src, key))
				, Words.childAtField("value")
		);
	}

	/**
	 * Returns source text strictly between the end of the begin marker and the start of the end
	 * marker. For example, begin ending at byte 20 and end starting at byte 60 give
	 * src.substring(10, 30). Returns null when a marker is missing or the range is empty or
	 * inverted.
	 */
	static String extractBodyBetweenMarkers(CslNode macroBlock, String src) {
		CslNode beginMarker = macroBlock.getFirstChildByType("cslBeginMarker");
		CslNode endMarker = macroBlock.getFirstChildByType("cslEndMarker");
		if (beginMarker == null || endMarker == null) return null;
		int from = beginMarker.getEndByte() / 2;
		int to = endMarker.getStartByte() / 2;
		if (from >= to) return null;
		return src.substring(from, to);
	}

	/**
	 * A block name is public when its first character is uppercase.
	 */
	public static boolean isPublic(String blockName) {
		// "Orders" is public; "orders", an empty name and null are not.
		return blockName != null && !blockName.isEmpty() && Character.isUpperCase(blockName.charAt(0));
	}

	/**
	 * Pick dependencies matching importing path from project.toml
	 * @param context current file context
	 * @param result list of found directories that matches import path
	 * @param path importing path split to cells
	 * @return flag that some dependency was found
	 */
	public static boolean findDependencies(AcslContext context, List<OntoDirectory> result, List<String> path) {
		// The flag turns true when a dependency name prefixes the path, even if no directory is
		// then found.
		boolean foundDependency = false;
		if (context.thisFile.getProject() != null) {
			for (OntoCslProject.ProjectDependency dep : context.thisFile.getProject().dependencies.values()) {
				if (isPathStartsWithName(path, dep.decomposedName)) {
					foundDependency = true;
					if (dep.path != null) {
						for (OntoDirectory found : findDir(context, dep)) {
							// Path dependencies resolve their directory first, then search beneath
							// it with the import path minus the dependency's name segments.
							findGlobalDir(context, result, found, calcRestPath(path, dep.decomposedName), null);
						}
						continue;
					}
					if (dep.version != null) {
						// Version dependencies search the project hub from its root with the full
						// import path, letting findGlobalDir pick the matching published version.
						findGlobalDir(context, result, context.ontoCslIndex.getProjectHubRoot(), path, dep.version);
					}
				}
			}
		}
		return foundDependency;
	}

	public static List<OntoDirectory> findDir(AcslContext context, OntoCslProject.ProjectDependency dep) {
		List<OntoDirectory> result = new ArrayList<>();
		// A path starting with a space name such as "@Shared" is looked up under that space root
		// with the space segment removed.
		for (String s : ALL_SPACES) {
			if (dep.path.getFirst().equals(s)) {
				OntoDirectory root = context.ontoCslIndex.getDirectoryOrNull(s);
				if (root != null) {
					findGlobalDir(context, result, root, dep.path.subList(1, dep.path.size()), null);
				}
			}
		}
		// Independently of the space check, the full path is also tried under the personal root,
		// so results may hold matches from both.
		findGlobalDir(context, result, context.ontoCslIndex.getPersonalRoot(), dep.path, null);
		return result;
	}

	public static String trimSlashes(String s) {
		// Removes at most one slash at each end, so "//a//" becomes "/a/".
		if (s.startsWith("/")) {
			s = s.substring(1);
		}
		if (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	public static boolean hasProjectHubParent(OntoDirectory dir) {
		return PROJECT_HUB.equals(findRootDir(dir).name);
	}

	public static OntoDirectory findRootDir(OntoDirectory dir) {
		// Follows parent links up to the directory with no parent.
		if (dir.parent == null) return dir;
		return findRootDir(dir.parent);
	}

	/**
	 * Returns the same list it was given, allowing the call to be chained.
	 */
	public static <T> List<T> addIfNotNull(List<T> tt, T t) {
		if (t != null) {
			tt.add(t);
		}
		return tt;
	}

	public static List<OntoDirectory> resolveImports(AcslContext context, List<String> path) {
		List<OntoDirectory> options = new ArrayList<>();
		findDependencies(context, options, path);
		// Files outside any project in a team index fall back to the newest published projects on
		// the project hub.
		if (context.thisFile.getProject() == null && context.ontoCslIndex.isTeam()) {
			findGlobalDir(context, options, context.ontoCslIndex.getProjectHubRoot(), path, "latest");
		}
		// Imports starting with the current project's name resolve inside that project's own
		// directory.
		if (context.thisFile.getProject() != null && isPathStartsWithName(path, context.thisFile.getProject().decomposedName)) {
			findGlobalDir(context, options, context.thisFile.getProject().directory,
					calcRestPath(path, context.thisFile.getProject().decomposedName), null);
		}
		if (context.ontoCslIndex.isPro()) {
			findGlobalDir(context, options, context.ontoCslIndex.getPersonalRoot(), path, null);
		} else {
			// This branch reads path.getFirst() and subList(1, size), so it expects a non-empty
			// path; only a leading space name leads to a search.
			List<String> cdr = path.subList(1, path.size());
			if (PERSONAL.equals(path.getFirst())) {
				findGlobalDir(context, options, context.ontoCslIndex.getPersonalRoot(), cdr, null);
			}
			if (SHARED.equals(path.getFirst())) {
				findGlobalDir(context, options, context.ontoCslIndex.getSharedRoot(), cdr, null);
			}
			if (LEGACY.equals(path.getFirst())) {
				findGlobalDir(context, options, context.ontoCslIndex.getLegacyRoot(), cdr, null);
			}
		}
		// Keyed by id so a directory found by several routes appears once, in first-found order.
		LinkedHashMap<String, OntoDirectory> unique = new LinkedHashMap<>();
		for (OntoDirectory d : options) {
			unique.put(d.id, d);
		}
		return new ArrayList<>(unique.values());
	}

	public static void findGlobalDir(AcslContext context, List<OntoDirectory> result, OntoDirectory dir
			, List<String> path, String version) {
		if (dir == null) return;
		// At the end of the path a directory is accepted, except a project directory while a
		// version is being sought. A versioned search reaches projects only through the branch
		// below.
		if (path.isEmpty()) {
			if (version == null || dir.project == null) {
				result.add(dir);
			}
			return;
		}
		// Descends into every child folder whose name equals the next segment; folder names may
		// repeat, so the search can branch.
		dir.folders.stream().map(id -> context.ontoCslIndex.getDirectory(id))
				.filter(d -> d.name.equals(path.getFirst()))
				.forEach(n -> findGlobalDir(context, result, n, path.subList(1, path.size()), version));
		// Also tries child projects whose name prefixes the remaining path and whose version
		// matches, or any version for "latest". Only the highest version by the catalog comparator
		// is used. A null version sorts as the empty string.
		if (version != null) {
			dir.folders.stream()
					.map(id -> context.ontoCslIndex.getDirectory(id))
					.map(d -> d.project).filter(p -> p != null)
					.filter(p -> isPathStartsWithName(path, p.decomposedName))
					.filter(p -> "latest".equals(version) || version.equals(p.version))
					.max(Comparator.comparing(p -> p.version == null ? "" : p.version, PublishedProjectVersionComparator::compareVersions))
					.ifPresent(p -> {
						// Continues inside the chosen project with its name segments removed and
						// no version, e.g. path ["acme","sales","orders"] with project name
						// ["acme","sales"] continues with ["orders"].
						findGlobalDir(context, result, p.directory, calcRestPath(path, p.decomposedName), null);
					});
		}
	}

	public static boolean isPathStartsWithName(List<String> path, String[] decomposedName) {
		// A prefix check: every name segment must equal the path segment at the same index. A path
		// shorter than the name fails, and an empty name always matches.
		for (int i = 0; i < decomposedName.length; i++) {
			if (i >= path.size()) {
				return false;
			}
			String p = path.get(i);
			String n = decomposedName[i];
			if (!p.equals(n)) {
				return false;
			}
		}
		return true;
	}

	public static List<String> calcRestPath(List<String> path, String[] decomposedName) {
		// Returns a view of the path after the name segments; callers check the prefix first,
		// since a name longer than the path makes subList throw.
		return path.subList(decomposedName.length, path.size());
	}

	public static List<String> splitPath(String path) {
		// Null or empty input gives no segments; "/" alone trims to "" and splits into a single
		// empty segment.
		if (path == null || path.isEmpty()) {
			return List.of();
		}
		return List.of(trimSlashes(path).split("/"));
	}

}
