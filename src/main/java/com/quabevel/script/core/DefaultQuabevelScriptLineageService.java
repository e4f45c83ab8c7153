/*
 * Builds a lineage graph of the named code blocks in the current project and reports whether any
 * package relies on a run condition. getProjectLineage parses the project, resolves symbols,
 * records call edges between declarations, validates them and rejects cycles. It then narrows the
 * graph to the requested target and upstream packages and converts it into sorted node, package,
 * project and edge records. The sorted node set sets the edge order, so nodes must be collected
 * before the neighbour map is built. The run-condition check inspects script metadata in the
 * parsed packages and in the user packages they import, caching one result per package id.
 */
package com.quabevel.script.core;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.common.utils.Digraph;
import com.quabevel.pro.common.utils.DigraphCycleDetector;
import com.quabevel.script.api.QuabevelScriptException;
import com.quabevel.script.api.QuabevelScriptLineageService;
import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.LanguageEnvironment;
import com.quabevel.script.api.Lineage;
import com.quabevel.script.api.NodeInspectorVisitor;
import com.quabevel.script.core.lang.QuabevelScriptLanguage;
import com.quabevel.script.core.lang.ast.Import;
import com.quabevel.script.core.lang.ast.ImportNodeVisitor;
import com.quabevel.script.core.lang.ast.Node;
import com.quabevel.script.core.lang.ast.Script;
import com.quabevel.script.core.lang.ast.ScriptMeta;
import com.quabevel.script.core.lang.ast.Visitable;
import com.quabevel.script.core.lang.ast.WithNameAndId;
import com.quabevel.script.core.lang.ast.declaration.BadDecl;
import com.quabevel.script.core.lang.ast.declaration.CodeBlock;
import com.quabevel.script.core.lang.ast.declaration.ConstBlock;
import com.quabevel.script.core.lang.ast.declaration.Macro;
import com.quabevel.script.core.lang.ast.declaration.NamedDecl;
import com.quabevel.script.core.lang.ast.declaration.TestCodeBlock;
import com.quabevel.script.core.lang.ast.expression.ArgumentExpr;
import com.quabevel.script.core.lang.ast.expression.CallCodeBlockExpr;
import com.quabevel.script.core.lang.ast.expression.QualidentExpr;
import com.quabevel.script.core.lang.runtime.ErrorPositionFactory;
import com.quabevel.script.core.lang.runtime.Evaluator;
import com.quabevel.script.core.lang.runtime.EvaluatorFactory;
import com.quabevel.script.core.lang.runtime.meta.block.BlockMetadataInspector;
import com.quabevel.script.core.lang.runtime.meta.block.publication.PublicationType;
import com.quabevel.script.core.lang.runtime.meta.script.ScriptMetadataInspector;
import com.quabevel.script.core.lang.symbol.Symbol;
import com.quabevel.script.core.lang.symbol.SymbolTable;
import com.quabevel.script.core.lang.symbol.SymbolTableResolver;
import com.quabevel.script.core.lang.symbol.SymbolTableTraverser;
import com.quabevel.script.core.lang.transform.Transformer;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of QuabevelScriptLineageService.
 */
public class DefaultQuabevelScriptLineageService implements QuabevelScriptLineageService {

    /**
     * Null strings sort before any non-null string, and non-null strings sort in natural order;
     * all three orderings below share this rule for their leading key.
     */
    private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(Comparator.naturalOrder());

    /**
     * Orders nodes by simple name, then full qualified name, then id as the final tie-breaker. Two
     * blocks both named "load" in different packages are therefore ordered by their full names,
     * which keeps repeated runs identical.
     */
    private static final Comparator<Lineage.LineageNode> NODE_ORDER =
            Comparator.comparing(
                            (Lineage.LineageNode n) -> n.fqn().name(), NULLS_FIRST)
                    .thenComparing(n -> n.fqn().full(), NULLS_FIRST)
                    .thenComparing(Lineage.LineageNode::id);
    /**
     * Packages sort by full qualified name, and the id breaks ties between packages with equal or
     * null names.
     */
    private static final Comparator<Lineage.LineagePackage> PACKAGE_ORDER =
            Comparator.comparing(Lineage.LineagePackage::fullFqn, NULLS_FIRST)
                    .thenComparing(Lineage.LineagePackage::id);
    /**
     * Projects sort by name, with the id breaking ties.
     */
    private static final Comparator<Lineage.LineageProject> PROJECT_ORDER =
            Comparator.comparing(Lineage.LineageProject::name, NULLS_FIRST)
                    .thenComparing(Lineage.LineageProject::id);

    /**
     * Used to create a fresh evaluator on each getProjectLineage call; that evaluator is used only
     * in the runnability predicate given to the symbol resolver.
     */
    private final EvaluatorFactory evaluatorFactory;

    @Inject
    public DefaultQuabevelScriptLineageService(EvaluatorFactory evaluatorFactory) {
        this.evaluatorFactory = evaluatorFactory;
    }

    /**
     * A null targetPackages applies no target filter, marks no node as a target and skips the
     * final emptiness check. A null upstreamPackages applies no upstream filter.
     */
    @Override
    public Lineage getProjectLineage(
            LanguageEnvironment environment,
            @Nullable List<TargetLineagePackage> targetPackages,
            @Nullable List<TargetLineagePackage> upstreamPackages,
            boolean failOnRunCondition) {
        Evaluator evaluator = evaluatorFactory.newEvaluator(environment);

        Digraph<CodeBlock> digraph =
                createDigraph(
                        evaluator, environment, targetPackages, upstreamPackages, failOnRunCondition);

        // The order of this set matters: orderedNeighbors takes each node's position from its
        // iteration order.
        Set<Lineage.LineageNode> lineageNodes = collectNodes(targetPackages, digraph);
        // Packages come only from surviving nodes, so a package whose blocks were all filtered out
        // does not appear.
        Set<Lineage.LineagePackage> lineagePackages =
                collectPackages(environment, targetPackages, lineageNodes);
        Set<Lineage.LineageProject> lineageProjects = collectProjects(environment, lineagePackages);
        // Edges are re-keyed from code blocks to their ids before being sorted, so the graph holds
        // only id strings.
        Lineage.LineageGraph lineageGraph =
                new Lineage.LineageGraph(
                        orderedNeighbors(digraph.map(WithNameAndId::id).neighbors(), lineageNodes));

        Lineage result = new Lineage(lineageProjects, lineagePackages, lineageNodes, lineageGraph);
        // Runs after the whole result is built and throws when targets were requested but none of
        // the resulting nodes is a target.
        validateResult(targetPackages, result);
        return result;
    }

    /**
     * Parses the project the same way createDigraph does, but needs no evaluator or symbol table.
     * It only reports whether a run condition appears in the project packages or in the user
     * packages they import.
     */
    @Override
    public boolean isLineageRuntimeConfigMandatory(LanguageEnvironment env) {
        // The same map goes to both the import visitor and parseCurrentProject, so imported user
        // packages parsed during transformation are shared. The digraph given to the visitor is
        // new and is not kept.
        Map<String, com.quabevel.script.core.lang.ast.Package> parsedUserPackages = new HashMap<>();
        QuabevelScriptLanguage lang =
                new QuabevelScriptLanguage(
                        env,
                        Transformer.create(
                                env,
                                new ImportNodeVisitor(new Digraph<>(), env, parsedUserPackages)));

        List<com.quabevel.script.core.lang.ast.Package> packages = lang.parseCurrentProject(parsedUserPackages);
        return isRunConditionPresent(packages);
    }

    /**
     * With targets given, a lineage whose nodes include no target is treated as empty and
     * rejected, even if other nodes exist.
     */
    private static void validateResult(
            List<TargetLineagePackage> targetPackages, Lineage lineage) {
        if (targetPackages != null) {
            boolean hasTarget = lineage.nodes().stream().anyMatch(Lineage.LineageNode::isTarget);
            if (!hasTarget) {
                throw new QuabevelScriptException("The Lineage graph is empty for the given platform");
            }
        }
    }

    /**
     * The pipeline runs in this order: parse, run-condition check, symbol resolution, call graph
     * with validation and cycle check, macro flattening, package filtering, and finally only named
     * code blocks are kept. Any stage may throw QuabevelScriptException.
     */
    private static Digraph<CodeBlock> createDigraph(
            Evaluator evaluator,
            LanguageEnvironment env,
            @Nullable List<TargetLineagePackage> targetPackages,
            @Nullable List<TargetLineagePackage> upstreamPackages,
            boolean failOnRunCondition) {
        Map<String, com.quabevel.script.core.lang.ast.Package> parsedUserPackages = new HashMap<>();
        QuabevelScriptLanguage lang =
                new QuabevelScriptLanguage(
                        env,
                        Transformer.create(
                                env,
                                new ImportNodeVisitor(new Digraph<>(), env, parsedUserPackages)));

        List<com.quabevel.script.core.lang.ast.Package> packages =
                lang.parseCurrentProject(parsedUserPackages);

        // Runs before symbol resolution, so a forbidden run condition fails the call before any
        // graph work is done.
        validateRunCondition(packages, failOnRunCondition);

        // The resolver receives a predicate that asks each symbol whether it is runnable under
        // this call's evaluator.
        SymbolTable symbolTable =
                SymbolTableResolver.forPackages(
                        packages,
                        s -> s.isRunnable(evaluator),
                        env.stdLibrary,
                        env.errorPositionFactory);

        // The builder throws on invalid targeted declarations, unresolved or bad call references,
        // and recursion cycles.
        Digraph<WithNameAndId> digraph =
                LineageGraphBuilder.forSymbolTable(
                        symbolTable, targetPackages, env.errorPositionFactory);

        // The predicate passed to flatten selects Macro nodes.
        Digraph<WithNameAndId> withoutMacros = digraph.flatten(Macro.class::isInstance);

        // A declaration satisfies the predicate only if it matches the target list and also the
        // upstream list, where a null list matches everything. For example, with no targets and
        // upstream [P], only declarations in package P pass.
        Digraph<WithNameAndId> withoutDisconnected =
                withoutMacros.filterDisconnected(
                        d ->
                                isInAnyPackage(targetPackages, d)
                                        && isInAnyPackage(upstreamPackages, d));

        // Keeps only non-anonymous CodeBlock instances, which is what makes the cast in the
        // following map step unable to fail.
        Digraph<WithNameAndId> onlyNamedCodeBlocks =
                withoutDisconnected.filter(
                        d -> d instanceof CodeBlock cb && !cb.isAnonymous());

        return onlyNamedCodeBlocks.map(CodeBlock.class::cast);
    }

    /**
     * Throws only when the caller asked to fail and a run condition was found; otherwise nothing
     * happens.
     */
    private static void validateRunCondition(
            List<com.quabevel.script.core.lang.ast.Package> packages, boolean failOnRunCondition) {
        if (failOnRunCondition && isRunConditionPresent(packages)) {
            throw new QuabevelScriptException(
                    "Connection should be specified when :run_condition is used");
        }
    }

    /**
     * Builds one record per code block in the graph. When the block has no publication type, the
     * publication name defaults to "src", and a missing publication target becomes null. Sorting
     * before collecting into a LinkedHashSet fixes the iteration order to NODE_ORDER.
     */
    private static Set<Lineage.LineageNode> collectNodes(
            @Nullable List<TargetLineagePackage> targetPackages, Digraph<CodeBlock> graph) {

        return graph.nodes().stream()
                .map(
                        cb ->
                                new Lineage.LineageNode(
                                        cb.id(),
                                        cb.getSourceCode().packageId(),
                                        BlockMetadataInspector.inspectPublicationType(cb).map(PublicationType::getName).orElse("src"),
                                        cb.getType().getValue(),
                                        cb.fqn(),
                                        cb.position(),
                                        isTargetBlock(targetPackages, cb),
                                        BlockMetadataInspector.inspectPublicationTarget(cb).orElse(null)))
                .sorted(NODE_ORDER)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Always false when no targets were given; otherwise the block must match a target's package
     * and filters.
     */
    private static boolean isTargetBlock(
            @Nullable List<TargetLineagePackage> targetPackages, CodeBlock cb) {
        return targetPackages != null && matchDecl(targetPackages, cb);
    }

    /**
     * Each distinct package id is looked up once. Ids the package system cannot resolve are
     * dropped, because the empty Optional's stream contributes nothing. A package is a target if
     * its id equals the id of any target package, whatever that target's filters are.
     */
    private static Set<Lineage.LineagePackage> collectPackages(
            LanguageEnvironment environment,
            List<TargetLineagePackage> targetPackages,
            Set<Lineage.LineageNode> lineageNodes) {

        return lineageNodes.stream()
                .map(Lineage.LineageNode::packageId)
                .distinct()
                .flatMap(
                        packageId ->
                                environment
                                        .packageSystem
                                        .packageById(packageId)
                                        .map(
                                                p ->
                                                        new Lineage.LineagePackage(
                                                                p.id(),
                                                                p.projectId(),
                                                                p.name(),
                                                                p.path(),
                                                                targetPackages != null
                                                                        && targetPackages.stream()
                                                                                .anyMatch(tp -> p.id().equals(tp.id()))))
                                        .stream())
                .sorted(PACKAGE_ORDER)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Packages with a null project id, and project ids the package system cannot resolve, produce
     * no project. A project counts as a target when any of its listed packages is a target.
     */
    private static Set<Lineage.LineageProject> collectProjects(
            LanguageEnvironment environment, Set<Lineage.LineagePackage> lineagePackages) {

        return lineagePackages.stream()
                .map(Lineage.LineagePackage::projectId)
                .distinct()
                .flatMap(
                        projectId -> {
                            if (projectId != null) {
                                return environment
                                        .packageSystem
                                        .projectById(projectId)
                                        .map(
                                                p ->
                                                        new Lineage.LineageProject(
                                                                p.id(),
                                                                p.name(),
                                                                p.description(),
                                                                p.version(),
                                                                lineagePackages.stream()
                                                                        .filter(lp -> Objects.equals(lp.projectId(), p.id()))
                                                                        .anyMatch(Lineage.LineagePackage::isTarget)))
                                        .stream();
                            }
                            return Stream.empty();
                        })
                .sorted(PROJECT_ORDER)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Orders edge sources and their neighbour sets by each id's position in the sorted node set.
     * Ids missing from that set get Integer.MAX_VALUE, so they go last and are ordered among
     * themselves by natural string order. For example, with nodes [x, y] the keys {z, y, x} come
     * out as x, y, z.
     */
    private static Map<String, Set<String>> orderedNeighbors(
            Map<String, Set<String>> neighbors, Set<Lineage.LineageNode> lineageNodes) {
        HashMap<String, Integer> positions = new HashMap<>();
        // The map's size before each put gives consecutive positions 0, 1, 2 in iteration order.
        lineageNodes.forEach(node -> positions.put(node.id(), positions.size()));
        Comparator<String> byPosition =
                Comparator.comparing(
                                (String id) -> positions.getOrDefault(id, Integer.MAX_VALUE))
                        .thenComparing(Comparator.naturalOrder());

        LinkedHashMap<String, Set<String>> ordered = new LinkedHashMap<>();
        neighbors.keySet().stream()
                .sorted(byPosition)
                .forEach(
                        target ->
                                ordered.put(
                                        target,
                                        neighbors.get(target).stream()
                                                .sorted(byPosition)
                                                .collect(Collectors.toCollection(LinkedHashSet::new))));
        return ordered;
    }

    /**
     * A null list means no restriction, so every declaration is in it.
     */
    private static boolean isInAnyPackage(
            @Nullable List<TargetLineagePackage> packs, WithNameAndId d) {
        return packs == null || matchDecl(packs, d);
    }

    /**
     * A declaration matches a target when its package id equals the target id and both filters
     * accept it. A null filter accepts everything, so a target with no filters matches every
     * declaration in its package.
     */
    private static boolean matchDecl(@Nonnull List<TargetLineagePackage> packs, WithNameAndId d) {
        return packs.stream()
                .anyMatch(
                        tp -> {
                            if (!d.getSourceCode().packageId().equals(tp.id())) {
                                return false;
                            }

                            Predicate<String> sourceFilter = tp.sourceFilter();
                            BiPredicate<String, Coordinates> blockFilter = tp.blockFilter();
                            return (sourceFilter == null || sourceFilter.test(d.getSourceCode().id()))
                                    && (blockFilter == null
                                    || blockFilter.test(d.getSourceCode().id(), d.getCoordinates()));
                        });
    }

    /**
     * Builds the call graph: each named declaration's symbol becomes a node, and each call it
     * makes becomes an edge to the callee's symbol. The graph is validated, reduced to declaration
     * nodes and checked for cycles.
     */
    private static final class LineageGraphBuilder {
        public static Digraph<WithNameAndId> forSymbolTable(
                SymbolTable symbolTable,
                List<TargetLineagePackage> targetPackages,
                ErrorPositionFactory errorPositionFactory) {
            Digraph<Symbol> symbolGraph = new Digraph<>();

            // A new SymbolVisitor is made for each symbol, and all of them add to the same
            // symbolGraph.
            SymbolTableTraverser.traverse(
                    symbolTable, s -> new SymbolVisitor(s, symbolGraph, errorPositionFactory));
            // Validation covers only symbols added as graph nodes, and it runs before the cycle
            // check, so reference errors are reported before recursion errors.
            validateSymbolGraph(symbolGraph, targetPackages, errorPositionFactory);

            // Symbols whose node is not a WithNameAndId are dropped here, so the cast in the map
            // step holds.
            Digraph<WithNameAndId> declGraph =
                    symbolGraph
                            .filter(s -> s.node() instanceof WithNameAndId)
                            .map(s -> (WithNameAndId) s.node());

            checkCycle(declGraph, errorPositionFactory);

            return declGraph;
        }

        private static void validateSymbolGraph(
                Digraph<Symbol> digraph,
                List<TargetLineagePackage> targetPackages,
                ErrorPositionFactory errorPositionFactory) {
            for (Symbol s : digraph.nodes()) {
                if (s.node() instanceof Visitable v) {
                    v.visit(new ValidatingGraphVisitor(s, targetPackages, errorPositionFactory));
                }
            }
        }

        /**
         * On a cycle through a, b and c, the message names it as "(a -> b -> c)" and reports the
         * position of the first declaration the detector returns.
         */
        private static void checkCycle(
                Digraph<WithNameAndId> digraph, ErrorPositionFactory errorPositionFactory) {
            DigraphCycleDetector<WithNameAndId> digraphCycleDetector = new DigraphCycleDetector<>(digraph);
            if (digraphCycleDetector.hasCycle()) {
                Collection<WithNameAndId> cycle = digraphCycleDetector.cycle();
                throw QuabevelScriptException.recursionIsNotAllowed(
                        cycle.stream().map(WithNameAndId::name).collect(Collectors.joining(" -> ", "(", ")")),
                        errorPositionFactory.forNode(cycle.iterator().next()));
            }
        }

        /**
         * For code blocks, test blocks and macros, the default traversal runs first. The symbol is
         * then added as a node even if it calls nothing, and its body is scanned for calls.
         */
        private record SymbolVisitor(
                Symbol symbol, Digraph<Symbol> digraph, ErrorPositionFactory errorPositionFactory)
                implements NodeInspectorVisitor {

            @Override
            public CodeBlock visitCodeBlock(CodeBlock node) {
                return visitNamedDecl(NodeInspectorVisitor.super.visitCodeBlock(node));
            }

            @Override
            public TestCodeBlock visitTestCodeBlock(TestCodeBlock node) {
                return visitNamedDecl(NodeInspectorVisitor.super.visitTestCodeBlock(node));
            }

            @Override
            public Macro visitMacro(Macro node) {
                return visitNamedDecl(NodeInspectorVisitor.super.visitMacro(node));
            }

            private <D extends NamedDecl> D visitNamedDecl(D namedDecl) {
                digraph.add(symbol);
                namedDecl.visit(new CallCodeBlockExprVisitor(symbol, digraph, errorPositionFactory));
                return namedDecl;
            }
        }

        /**
         * Each call found under the parent declaration is resolved in the parent's scope; the
         * qualifier is null when the call has none. A resolved call adds the edge parent to
         * callee, and an unresolved one adds nothing here.
         */
        private record CallCodeBlockExprVisitor(
                Symbol parent, Digraph<Symbol> digraph, ErrorPositionFactory errorPositionFactory)
                implements NodeInspectorVisitor {

            @Override
            public CallCodeBlockExpr visitCallCodeBlockExpr(final CallCodeBlockExpr node) {
                CallCodeBlockExpr expr = NodeInspectorVisitor.super.visitCallCodeBlockExpr(node);
                QualidentExpr qualidentExpr = expr.getQualident();
                String refQualifier =
                        qualidentExpr.getQualifier() != null ? qualidentExpr.getQualifier().getValue() : null;
                String refName = qualidentExpr.getName().getValue();
                parent
                        .scope()
                        .lookup(refQualifier, refName)
                        .ifPresent(s -> digraph.add(parent, s));
                return expr;
            }

            /**
             * Each argument is visited with this same visitor, so calls written inside arguments
             * also produce edges.
             */
            @Override
            public List<ArgumentExpr> visitCallCodeBlockExprArguments(final List<ArgumentExpr> arguments) {
                List<ArgumentExpr> args = NodeInspectorVisitor.super.visitCallCodeBlockExprArguments(arguments);
                for (ArgumentExpr argument : args) {
                    argument.visit(this);
                }
                return args;
            }
        }
    }

    /**
     * Rejects targeted declarations that cannot become lineage nodes, and rejects any call to a
     * missing or bad declaration, whether or not it is targeted.
     */
    private record ValidatingGraphVisitor(
            Symbol symbol,
            List<TargetLineagePackage> targetPackages,
            ErrorPositionFactory errorPositionFactory)
            implements NodeInspectorVisitor {

        @Override
        public ConstBlock visitConstBlock(final ConstBlock node) {
            if (isSpecificallyTargeted(node)) {
                throw new QuabevelScriptException(
                        "Lineage cannot be built for const blocks", errorPositionFactory.forNode(node));
            }

            return NodeInspectorVisitor.super.visitConstBlock(node);
        }

        @Override
        public CodeBlock visitCodeBlock(CodeBlock node) {
            // Named, explicit code blocks are allowed even when targeted; only implicit or
            // anonymous ones are rejected.
            if (isSpecificallyTargeted(node) && (node.isImplicit() || node.isAnonymous())) {
                throw new QuabevelScriptException(
                        "Lineage cannot be built for implicit or anonymous code blocks",
                        errorPositionFactory.forNode(node));
            }

            return NodeInspectorVisitor.super.visitCodeBlock(node);
        }

        @Override
        public TestCodeBlock visitTestCodeBlock(TestCodeBlock node) {
            if (isSpecificallyTargeted(node)) {
                throw new QuabevelScriptException(
                        "Lineage cannot be built for test blocks", errorPositionFactory.forNode(node));
            }

            return NodeInspectorVisitor.super.visitTestCodeBlock(node);
        }

        @Override
        public Macro visitMacro(Macro node) {
            if (isSpecificallyTargeted(node)) {
                throw new QuabevelScriptException(
                        "Lineage cannot be built for macro blocks", errorPositionFactory.forNode(node));
            }

            return NodeInspectorVisitor.super.visitMacro(node);
        }

        /**
         * A targeted bad declaration rethrows its stored parse error, now carrying the
         * declaration's position.
         */
        @Override
        public BadDecl visitBadDecl(final BadDecl bad) {
            if (isSpecificallyTargeted(bad)) {
                throw badException(bad);
            }
            return NodeInspectorVisitor.super.visitBadDecl(bad);
        }

        /**
         * Calls resolve in the visited symbol's scope. An unresolved call throws an
         * undefined-reference error naming qualifier.name, or just the name when the qualifier is
         * blank. A call that resolves to a bad declaration throws that declaration's error.
         */
        @Override
        public CallCodeBlockExpr visitCallCodeBlockExpr(final CallCodeBlockExpr node) {
            CallCodeBlockExpr expr = NodeInspectorVisitor.super.visitCallCodeBlockExpr(node);
            QualidentExpr qualidentExpr = expr.getQualident();
            String refQualifier =
                    qualidentExpr.getQualifier() != null ? qualidentExpr.getQualifier().getValue() : null;
            String refName = qualidentExpr.getName().getValue();
            symbol
                    .scope()
                    .lookup(refQualifier, refName)
                    .ifPresentOrElse(
                            s -> {
                                if (s.node() instanceof BadDecl bad) {
                                    throw badException(bad);
                                }
                            },
                            () -> {
                                throw QuabevelScriptException.undefinedReference(
                                        CommonStringUtils.joinIfNotBlank(".", refQualifier, refName),
                                        errorPositionFactory.forNode(qualidentExpr));
                            });
            return expr;
        }

        /**
         * Keeps the original exception as the cause and reuses its message, but reports the bad
         * declaration's position.
         */
        private QuabevelScriptException badException(BadDecl bad) {
            return new QuabevelScriptException(
                    bad.getException().getMessage(),
                    bad.getException(),
                    errorPositionFactory.forNode(bad));
        }

        /**
         * Arguments are visited with this visitor, so calls nested in arguments are checked as
         * well.
         */
        @Override
        public List<ArgumentExpr> visitCallCodeBlockExprArguments(final List<ArgumentExpr> arguments) {
            List<ArgumentExpr> args = NodeInspectorVisitor.super.visitCallCodeBlockExprArguments(arguments);
            for (ArgumentExpr argument : args) {
                argument.visit(this);
            }
            return args;
        }

        /**
         * Stricter than matchDecl: besides the package id match, both filters must be present and
         * must accept the node. A target with no filters, or with only one, targets nothing
         * specifically. For example, package P with a block filter but no source filter yields
         * false.
         */
        private boolean isSpecificallyTargeted(Node node) {
            if (targetPackages == null) return false;

            return targetPackages.stream()
                    .anyMatch(
                            tp -> {
                                if (!node.getSourceCode().packageId().equals(tp.id())) {
                                    return false;
                                }
                                Predicate<String> sourceFilter = tp.sourceFilter();
                                BiPredicate<String, Coordinates> blockFilter = tp.blockFilter();

                                if (sourceFilter != null && blockFilter != null) {
                                    return sourceFilter.test(node.getSourceCode().id())
                                            && blockFilter.test(
                                            node.getSourceCode().id(), node.getCoordinates());
                                }

                                return false;
                            });
        }
    }

    /**
     * Starts the search with an empty cache, so results are not shared between calls.
     */
    private static boolean isRunConditionPresent(List<com.quabevel.script.core.lang.ast.Package> packages) {
        return isRunConditionPresent(packages, new ConcurrentHashMap<>());
    }

    /**
     * The cache is keyed by package id, so a package reached again through another import is not
     * inspected a second time. An empty list ends the recursion, and anyMatch stops as soon as one
     * package reports a run condition.
     */
    private static boolean isRunConditionPresent(List<com.quabevel.script.core.lang.ast.Package> packages,
                                                 Map<String, Boolean> cache) {
        if (packages.isEmpty()) {
            return false;
        }
        // Check these packages first, then recurse into the user packages they import.
        return packages.stream()
                .anyMatch(p -> cache.computeIfAbsent(p.getPackageId(), k -> PackageRunConditionInspector.inspect(p)))
                || isRunConditionPresent(packages.stream()
                .flatMap(p -> p.getScripts().stream().flatMap(s -> s.getValidImports().stream())
                        .map(Import::getUserPackage)
                        .filter(Objects::nonNull)).toList(), cache);
    }

    /**
     * A new inspector is used for each package, and its flag only ever turns from false to true.
     */
    private static class PackageRunConditionInspector implements NodeInspectorVisitor {
        private boolean runConditionPresent;

        private static boolean inspect(com.quabevel.script.core.lang.ast.Package p) {
            PackageRunConditionInspector inspector = new PackageRunConditionInspector();
            p.visit(inspector);
            return inspector.runConditionPresent;
        }

        /**
         * Visits only the script metadata and never descends into the script body; a script
         * without metadata adds nothing.
         */
        @Override
        public Script visitScript(Script script) {
            if (script.getMeta() != null) {
                script.getMeta().visit(this);
            }
            return script;
        }

        @Override
        public ScriptMeta visitScriptMeta(ScriptMeta meta) {
            if (ScriptMetadataInspector.runConditionPresent(meta)) {
                runConditionPresent = true;
            }
            return meta;
        }
    }
}
