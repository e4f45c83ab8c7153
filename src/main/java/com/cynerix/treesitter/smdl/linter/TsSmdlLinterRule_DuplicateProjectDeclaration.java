/*
 * Reports SMDL entities, domains and domain_templates that are declared more than once across a
 * project, and domains and domain_templates that share a name. Names from every project file go
 * into a DuplicateTracker for each kind. The tracker reports at most one declaration per name and
 * prefers one in the file being linted. Template duplicates are counted either by the tracker or
 * from the local source model, never both, depending on whether a current file id is known. Name
 * conflicts are always checked, and local blocks are widened with project names when a project
 * exists.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_DuplicateProjectDeclaration extends TsSmdlLinterRule {
    public TsSmdlLinterRule_DuplicateProjectDeclaration() {
    }

    @Override
    public List<TsLinterReport> getReports(final CslNode node, final String src, final TsSmdlLintContext context) {
        if (!TsSmdlLinterSupport.isRoot(node, context)) {
            return List.of();
        }

        final var reports = new ArrayList<TsLinterReport>();
        final var project = context.project();
        final var currentFileId = context.currentFileId();
        // A known current file id lets the tracker place template duplicates inside this file;
        // without one, the tracker would not report them there.
        final var useProjectDomainTemplateDuplicates = currentFileId != null;

        // The local template check runs exactly when the project tracker will not handle
        // templates, so a repeated template is never reported twice.
        if (project == null || !useProjectDomainTemplateDuplicates) {
            reportLocalDomainTemplateDuplicates(context.sourceModel(), reports);
        }
        // This runs even with no project, and then compares only names found in this file.
        reportDomainTemplateNameConflicts(context.sourceModel(), project, reports);

        if (project == null) {
            return reports;
        }

        // Each kind has its own tracker, so an entity and a domain sharing a name are not
        // duplicates of each other.
        final var entityDuplicates = new DuplicateTracker(currentFileId);
        final var domainDuplicates = new DuplicateTracker(currentFileId);
        final var domainTemplateDuplicates = new DuplicateTracker(currentFileId);

        // Declarations from all files are gathered so that a name in the current file can match
        // one in another file; the tracker later decides which single declaration gets the report.
        for (final var file : project.files) {
            for (final var entity : file.entities) {
                entityDuplicates.add(
                    entity.name,
                    entity.fileId,
                    entity.node,
                    "Duplicate entity: " + entity.name);
            }

            for (final var domain : file.domains) {
                domainDuplicates.add(
                    domain.name,
                    domain.fileId,
                    domain.node,
                    "Duplicate domain: " + domain.name);
            }

            if (useProjectDomainTemplateDuplicates) {
                for (final var template : file.domainTemplates) {
                    // Unnamed templates are left out so they cannot be grouped together as a
                    // duplicate.
                    if (template.name != null) {
                        domainTemplateDuplicates.add(
                            template.name,
                            template.fileId,
                            template.node,
                            "Duplicate domain_template '" + template.name + "'");
                    }
                }
            }
        }

        entityDuplicates.reportDuplicates(this, reports);
        domainDuplicates.reportDuplicates(this, reports);
        if (useProjectDomainTemplateDuplicates) {
            domainTemplateDuplicates.reportDuplicates(this, reports);
        }

        return reports;
    }

    private void reportDomainTemplateNameConflicts(
        final TsSmdlSourceModel model,
        final OntologySmdlProject project,
        final List<TsLinterReport> reports
    ) {
        // putIfAbsent keeps the first block for each name, so a name repeated locally yields at
        // most one conflict report. The linked maps keep source order for the reports.
        final var localDomains = new LinkedHashMap<String, TsSmdlSourceModel.Block>();
        final var localTemplates = new LinkedHashMap<String, TsSmdlSourceModel.Block>();
        final var domainNames = new HashSet<String>();
        final var templateNames = new HashSet<String>();

        for (final var block : model.topLevelBlocks()) {
            if (block.name() == null) {
                continue;
            }
            if ("domain".equals(block.type())) {
                localDomains.putIfAbsent(block.name(), block);
                domainNames.add(block.name());
            } else if ("domain_template".equals(block.type())) {
                localTemplates.putIfAbsent(block.name(), block);
                templateNames.add(block.name());
            }
        }

        // Project names only widen what counts as a conflict; the reported blocks always come from
        // this file's source model.
        if (project != null) {
            for (final var file : project.files) {
                file.domains.stream()
                    .map(domain -> domain.name)
                    .filter(java.util.Objects::nonNull)
                    .forEach(domainNames::add);
                file.domainTemplates.stream()
                    .map(template -> template.name)
                    .filter(java.util.Objects::nonNull)
                    .forEach(templateNames::add);
            }
        }

        final var reported = new HashSet<String>();

        // When a name is both a local domain and a local template, only the domain is reported;
        // the reported set stops the template loop from flagging the same name again.
        for (final var domain : localDomains.entrySet()) {
            if (templateNames.contains(domain.getKey())) {
                reports.add(new TsLinterReport(this,
                    "domain '" + domain.getKey() + "' conflicts with a domain_template of the same name",
                    domain.getValue().nameNodeOrBlock(), null));
                reported.add(domain.getKey());
            }
        }

        for (final var template : localTemplates.entrySet()) {
            if (reported.contains(template.getKey())) {
                continue;
            }

            if (domainNames.contains(template.getKey())) {
                reports.add(new TsLinterReport(this,
                    "domain_template '" + template.getKey() + "' conflicts with a domain of the same name",
                    template.getValue().nameNodeOrBlock(), null));
            }
        }
    }

    private void reportLocalDomainTemplateDuplicates(
        final TsSmdlSourceModel model,
        final List<TsLinterReport> reports
    ) {
        final var seen = new HashSet<String>();

        for (final var block : model.topLevelBlocks()) {
            if (!"domain_template".equals(block.type()) || block.name() == null) {
                continue;
            }
            // The first template with a name is kept and each later one is reported at its name
            // node.
            if (!seen.add(block.name())) {
                reports.add(new TsLinterReport(this,
                    "Duplicate domain_template '" + block.name() + "'", block.nameNodeOrBlock(), null));
            }
        }
    }

    /**
     * Groups declarations by name in insertion order, which is project file order, and reports at
     * most one declaration per name.
     */
    private static final class DuplicateTracker {
        private final String currentFileId;
        private final Map<String, List<Declaration>> declarations = new LinkedHashMap<>();

        private DuplicateTracker(final String currentFileId) {
            this.currentFileId = currentFileId;
        }

        private void add(final String name, final String fileId, final CslNode node, final String message) {
            declarations.computeIfAbsent(name, ignored -> new ArrayList<>())
                .add(new Declaration(fileId, node, message));
        }

        private void reportDuplicates(final TsSmdlLinterRule rule, final List<TsLinterReport> reports) {
            for (final var candidates : declarations.values()) {
                // A null target means the name has no reportable duplicate under the current-file
                // rules.
                final var target = findReportTarget(candidates);
                if (target != null) {
                    reports.add(new TsLinterReport(rule, target.message, target.node, null));
                }
            }
        }

        // Picks the one declaration of a duplicated name to report, preferring the current file when known.
        private Declaration findReportTarget(final List<Declaration> candidates) {
            // A single declaration is not a duplicate.
            if (candidates.size() < 2) {
                return null;
            }

            // Without a current file, a duplicate counts only when a later candidate shares the
            // first candidate's file id, and that later candidate is reported; for example, files
            // [f1, f2, f1] report the third. A name that is repeated only across different files
            // yields nothing.
            if (currentFileId == null) {
                final var first = candidates.getFirst();
                for (var i = 1; i < candidates.size(); i++) {
                    final var candidate = candidates.get(i);
                    if (first.fileId != null && first.fileId.equals(candidate.fileId)) {
                        return candidate;
                    }
                }
                return null;
            }

            // Only declarations located in the current file can be reported, since reports must
            // point into the file being linted.
            final var local = new ArrayList<Declaration>();
            for (final var candidate : candidates) {
                if (currentFileId.equals(candidate.fileId)) {
                    local.add(candidate);
                }
            }

            if (local.isEmpty()) {
                return null;
            }

            // Worked cases with current file c. [a, c] reports the declaration in c. [a, b]
            // reports nothing, because nothing is local. [c1, c2] reports c2, so the first local
            // declaration stays unflagged when all copies are local.
            final var hasSibling = local.size() < candidates.size();
            if (hasSibling) {
                return local.getFirst();
            }

            return local.size() > 1 ? local.get(1) : null;
        }

        private record Declaration(String fileId, CslNode node, String message) {
        }
    }
}
