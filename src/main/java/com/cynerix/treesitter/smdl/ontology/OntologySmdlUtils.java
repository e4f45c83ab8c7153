/*
 * Turns SMDL source into the ontology model. understandFile parses the text, walks the root's
 * direct blocks and dispatches on header type to readers for entities, domains and domain
 * templates. Each reader in turn reads its own nested blocks and attributes, and blocks of any
 * other type, at top level or nested, are skipped without notice. Every model object records the
 * file id, the start character of its name node (or of the whole block when the name is missing)
 * and that node. understand wraps one freshly parsed file in a project, while understandProject
 * only gathers files that are already read.
 */
package com.cynerix.treesitter.smdl.ontology;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslTextUtils;
import com.cynerix.treesitter.smdl.SmdlCstUtils;
import com.cynerix.treesitter.smdl.SmdlTemplatePlaceholderAnalyzer;
import com.cynerix.treesitter.smdl.TsSmdlParser;

import java.util.ArrayList;
import java.util.List;

public final class OntologySmdlUtils {
    private OntologySmdlUtils() {
    }

    /**
     * Single-file convenience: parses src and returns a new project holding only that file.
     */
    public static OntologySmdlProject understand(String id, String name, String src) {
        var file = understandFile(id, name, src);
        var project = new OntologySmdlProject();
        project.addFile(file);
        return project;
    }

    /**
     * Adds the given files as they are, without parsing them again. A file passed twice is added
     * twice.
     */
    public static OntologySmdlProject understandProject(List<OntologySmdlFile> files) {
        var project = new OntologySmdlProject();
        for (OntologySmdlFile file : files) {
            project.addFile(file);
        }
        return project;
    }

    /**
     * Parses src with TsSmdlParser and passes the root to the overload below, using the same src
     * so that names and values are read from the text the tree came from.
     */
    public static OntologySmdlFile understandFile(String id, String name, String src) {
        var root = TsSmdlParser.parseSmdl(src);
        var file = new OntologySmdlFile(id, name, root);
        return understandFile(src, root, file);
    }

    /**
     * Appends to the passed file's lists instead of replacing them, so calling this twice on one
     * file duplicates every entity, domain and template. src must be the text that root was parsed
     * from. Top-level blocks other than entity, domain and domain_template are ignored.
     */
    public static OntologySmdlFile understandFile(String src, CslNode root, OntologySmdlFile file) {
        for (CslNode block : SmdlCstUtils.directBlocks(root)) {
            var header = SmdlCstUtils.readBlockHeader(block, src);
            if ("entity".equals(header.type())) {
                file.entities.add(readEntity(block, header, src, file.id));
                continue;
            }

            if ("domain".equals(header.type())) {
                file.domains.add(readDomain(block, header, src, file.id));
                continue;
            }

            if ("domain_template".equals(header.type())) {
                file.domainTemplates.add(readDomainTemplate(block, header, src, file.id));
            }
        }

        return file;
    }

    /**
     * Reads the entity's own attributes, then sorts its nested blocks into dimensions, measures
     * and relationships. Nested blocks of other types, and anything nested inside those three
     * kinds, are not read.
     */
    private static OntologySmdlEntity readEntity(CslNode block, SmdlCstUtils.BlockHeader header, String src, String fileId) {
        var entity = new OntologySmdlEntity(header.name(), fileId, toSrcPosition(header.nameNodeOrBlock()), header.nameNodeOrBlock());
        collectAttributes(block, src, entity.attributes);

        for (CslNode nestedBlock : SmdlCstUtils.directBlocks(block)) {
            var nested = SmdlCstUtils.readBlockHeader(nestedBlock, src);
            if ("dimension".equals(nested.type())) {
                entity.dimensions.add(readDimension(nestedBlock, nested, src, fileId));
                continue;
            }

            if ("measure".equals(nested.type())) {
                entity.measures.add(readMeasure(nestedBlock, nested, src, fileId));
                continue;
            }

            if ("relationship".equals(nested.type())) {
                entity.relationships.add(readRelationship(nestedBlock, nested, src, fileId));
            }
        }

        return entity;
    }

    private static OntologySmdlDimension readDimension(CslNode block, SmdlCstUtils.BlockHeader header, String src, String fileId) {
        var dimension = new OntologySmdlDimension(header.name(), fileId, toSrcPosition(header.nameNodeOrBlock()), header.nameNodeOrBlock());
        collectAttributes(block, src, dimension.attributes);
        return dimension;
    }

    private static OntologySmdlMeasure readMeasure(CslNode block, SmdlCstUtils.BlockHeader header, String src, String fileId) {
        var measure = new OntologySmdlMeasure(header.name(), fileId, toSrcPosition(header.nameNodeOrBlock()), header.nameNodeOrBlock());
        collectAttributes(block, src, measure.attributes);
        return measure;
    }

    private static OntologySmdlRelationship readRelationship(CslNode block, SmdlCstUtils.BlockHeader header, String src, String fileId) {
        var relationship = new OntologySmdlRelationship(header.name(), fileId, toSrcPosition(header.nameNodeOrBlock()), header.nameNodeOrBlock());
        collectAttributes(block, src, relationship.attributes);
        return relationship;
    }

    /**
     * A domain keeps its own attributes plus nested entity and filter blocks. Any other nested
     * block, including a parameter block, is ignored here.
     */
    private static OntologySmdlDomain readDomain(CslNode block, SmdlCstUtils.BlockHeader header, String src, String fileId) {
        var domain = new OntologySmdlDomain(header.name(), fileId, toSrcPosition(header.nameNodeOrBlock()), header.nameNodeOrBlock());
        collectAttributes(block, src, domain.attributes);

        for (CslNode nestedBlock : SmdlCstUtils.directBlocks(block)) {
            var nested = SmdlCstUtils.readBlockHeader(nestedBlock, src);
            if ("entity".equals(nested.type())) {
                domain.entities.add(readDomainEntity(nestedBlock, nested, src, fileId));
                continue;
            }

            if ("filter".equals(nested.type())) {
                domain.filters.add(readFilter(nestedBlock, nested, src, fileId));
            }
        }

        return domain;
    }

    /**
     * Used for entities in both domains and domain templates. Only the block's attributes are
     * kept, and its nested blocks are ignored.
     */
    private static OntologySmdlDomainEntity readDomainEntity(CslNode block, SmdlCstUtils.BlockHeader header, String src, String fileId) {
        var entity = new OntologySmdlDomainEntity(header.name(), fileId, toSrcPosition(header.nameNodeOrBlock()), header.nameNodeOrBlock());
        collectAttributes(block, src, entity.attributes);
        return entity;
    }

    /**
     * Attributes are collected into a temporary list first, because the placeholder analysis has
     * to be passed to the constructor. If several attributes are named expr, the first one wins;
     * with none, the analyzer receives a null node. The node handed over is the expression node,
     * or the name node when the expr attribute has no value (see readAttribute).
     */
    private static OntologySmdlFilter readFilter(CslNode block, SmdlCstUtils.BlockHeader header, String src, String fileId) {
        var attributes = new ArrayList<OntologySmdlAttribute>();
        collectAttributes(block, src, attributes);

        var expr = attributes.stream()
            .filter(attr -> "expr".equals(attr.name))
            .findFirst()
            .orElse(null);
        var placeholderAnalysis = SmdlTemplatePlaceholderAnalyzer.analyze(expr == null ? null : expr.node, src);

        var filter = new OntologySmdlFilter(header.name(), fileId, toSrcPosition(header.nameNodeOrBlock()), header.nameNodeOrBlock(), placeholderAnalysis);
        filter.attributes.addAll(attributes);
        return filter;
    }

    /**
     * Unlike the other readers, this one does not collect the template's own attributes. Only
     * nested parameter, entity and filter blocks are read.
     */
    private static OntologySmdlDomainTemplate readDomainTemplate(CslNode block, SmdlCstUtils.BlockHeader header, String src, String fileId) {
        var template = new OntologySmdlDomainTemplate(header.name(), fileId, toSrcPosition(header.nameNodeOrBlock()), header.nameNodeOrBlock());

        for (CslNode nestedBlock : SmdlCstUtils.directBlocks(block)) {
            var nested = SmdlCstUtils.readBlockHeader(nestedBlock, src);
            if ("parameter".equals(nested.type())) {
                template.parameters.add(readParameter(nestedBlock, nested, src, fileId));
                continue;
            }

            if ("entity".equals(nested.type())) {
                template.entities.add(readDomainEntity(nestedBlock, nested, src, fileId));
                continue;
            }

            if ("filter".equals(nested.type())) {
                template.filters.add(readFilter(nestedBlock, nested, src, fileId));
            }
        }

        return template;
    }

    private static OntologySmdlParameter readParameter(CslNode block, SmdlCstUtils.BlockHeader header, String src, String fileId) {
        var parameter = new OntologySmdlParameter(header.name(), fileId, toSrcPosition(header.nameNodeOrBlock()), header.nameNodeOrBlock());
        collectAttributes(block, src, parameter.attributes);
        return parameter;
    }

    /**
     * Appends attributes in the order directAttributes yields them, keeps duplicate names and
     * drops any attribute without an identifier.
     */
    private static void collectAttributes(CslNode block, String src, List<OntologySmdlAttribute> target) {
        for (CslNode attribute : SmdlCstUtils.directAttributes(block)) {
            var attr = readAttribute(attribute, src);
            if (attr != null) {
                target.add(attr);
            }
        }
    }

    /**
     * srcPosition is always the start of the name, even when node points at the expression, so the
     * two can refer to different places. For example, an attribute with a value stores the name's
     * start as srcPosition and the value expression as node. Without a value, both refer to the
     * name and value is null.
     */
    private static OntologySmdlAttribute readAttribute(CslNode attribute, String src) {
        var nameNode = attribute.getFirstChildByType("identifier");
        if (nameNode == null) {
            return null;
        }

        var exprNode = attribute.getFirstChildByType("expression");
        var value = exprNode == null ? null : CslTextUtils.stripQuotes(exprNode.getText(src).trim());
        var node = exprNode == null ? nameNode : exprNode;
        return new OntologySmdlAttribute(nameNode.getText(src), value, toSrcPosition(nameNode), node);
    }

    /**
     * Every stored position comes from here: it is the start character of the given node, which
     * must be non-null.
     */
    private static int toSrcPosition(CslNode node) {
        return node.getStartChar();
    }
}
