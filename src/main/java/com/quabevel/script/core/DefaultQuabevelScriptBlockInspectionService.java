/*
 * Inspects one named block of a package by parsing it, and turns every outcome into either a
 * publication target or a typed violation. The package is first checked for existence and then
 * parsed, and the declaration bound to the name is looked up. Its location is built once and
 * attached to every later result. The declaration is then classified as unparsable, code block or
 * other kind. Code blocks go through checks on export status, language, publication metadata and
 * then the type, name and schema entries, and the first failing check decides which violation is
 * returned.
 */
package com.quabevel.script.core;

import com.quabevel.script.api.QuabevelScriptBlockInspectionService;
import com.quabevel.script.api.QuabevelScriptException;
import com.quabevel.script.api.LanguageEnvironment;
import com.quabevel.script.api.LanguageQueryProcessor;
import com.quabevel.script.api.PackageSystem;
import com.quabevel.script.api.ParametersContext;
import com.quabevel.script.core.lang.QuabevelScriptLanguage;
import com.quabevel.script.core.lang.ast.NameUtil;
import com.quabevel.script.core.lang.ast.declaration.BadDecl;
import com.quabevel.script.core.lang.ast.declaration.CodeBlock;
import com.quabevel.script.core.lang.ast.declaration.NamedDecl;
import com.quabevel.script.core.lang.runtime.meta.block.BlockMetadataInspector;
import com.quabevel.script.core.lang.runtime.meta.block.BlockMetadataInspector.MetaEntry;
import com.quabevel.script.core.lang.runtime.meta.block.publication.PublicationType;
import com.quabevel.script.core.lang.transform.Transformer;

import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class DefaultQuabevelScriptBlockInspectionService implements QuabevelScriptBlockInspectionService {
    private static final Logger log = LoggerFactory.getLogger(DefaultQuabevelScriptBlockInspectionService.class);

    @Override
    public BlockPublicationInspection inspectDbPublicationTarget(PackageSystem packageSystem, String packagePath, String blockName) {
        Optional<NamedDecl> decl;
        try {
            // Existence is checked before any package system is created for the path, so an
            // unknown path is reported as PACKAGE_NOT_FOUND without parsing anything.
            if (packageSystem.packageByPath(packagePath).isEmpty()) {
                return new Violation(ViolationKind.PACKAGE_NOT_FOUND, "package '%s' does not exist".formatted(packagePath));
            }
            decl = findDecl(packageSystem.createNewForPath(packagePath), blockName);
        } catch (QuabevelScriptException e) {
            log.warn("Failed to load package '{}' while inspecting block '{}'", packagePath, blockName, e);
            return new Violation(ViolationKind.PACKAGE_NOT_RESOLVABLE, e.getMessage());
        }

        if (decl.isEmpty()) {
            return new Violation(ViolationKind.BLOCK_NOT_FOUND,
                    "block '%s' is not declared in package '%s'".formatted(blockName, packagePath));
        }

        // The location is computed before the declaration is classified, so the invalid-source and
        // unsupported-type violations carry it as well.
        BlockLocation location = locationOf(packageSystem, decl.get());

        if (decl.get() instanceof BadDecl) {
            return new Violation(ViolationKind.BLOCK_SOURCE_INVALID, "block '%s' could not be parsed".formatted(blockName), location);
        }
        if (decl.get() instanceof CodeBlock block) {
            return inspect(block, blockName, location);
        }
        return new Violation(ViolationKind.BLOCK_TYPE_UNSUPPORTED,
                "'%s' is not a code block, only 'sql' and 'llm' blocks publish a table or a view".formatted(blockName), location);
    }

    private static Optional<NamedDecl> findDecl(PackageSystem packageSystem, String blockName) {
        // Parameters are disabled and code blocks without an explicit language are parsed as sql.
        LanguageEnvironment env = LanguageEnvironment.builder(packageSystem, LanguageQueryProcessor.getDefaultQueryProcessor())
                .parametersContext(ParametersContext.disabled())
                .defaultCodeBlockType("sql")
                .build();
        // A new environment, transformer and language are built on every call, so no parse state
        // is shared between inspections.
        QuabevelScriptLanguage lang = new QuabevelScriptLanguage(env, Transformer.create(env));

        return lang.parseCurrentPackage().findNamedBlock(null, blockName);
    }

    private static BlockLocation locationOf(PackageSystem packageSystem, NamedDecl decl) {
        String packageId = decl.getSourceCode().packageId();
        // The project id stays null when the package id is unknown to the package system; the
        // lookup is not inside the try above, so its exceptions are not turned into violations.
        String projectId = packageSystem.packageById(packageId)
                .map(PackageSystem.Package::projectId)
                .orElse(null);
        // Only code blocks supply a language; other declarations leave it null.
        String language = decl instanceof CodeBlock block ? block.type() : null;
        return new BlockLocation(decl.id(), projectId, packageId, decl.position(), language);
    }

    private static BlockPublicationInspection inspect(CodeBlock block, String blockName, BlockLocation location) {
        // The export check runs before the language check. For example, a block named "orders" of
        // type "sql" is reported as BLOCK_NOT_PUBLIC, even if it declares a valid publication.
        if (!NameUtil.isExported(blockName)) {
            return new Violation(ViolationKind.BLOCK_NOT_PUBLIC,
                    "block '%s' is not public: a public block name starts with an uppercase letter".formatted(blockName), location);
        }
        if (!"sql".equals(block.type()) && !"llm".equals(block.type())) {
            return new Violation(ViolationKind.BLOCK_TYPE_UNSUPPORTED,
                    "block '%s' is of type '%s', only 'sql' and 'llm' blocks publish a table or a view".formatted(blockName, block.type()), location);
        }
        // An empty result means the block declares no publication metadata at all.
        return BlockMetadataInspector.inspectPublicationMeta(block)
                .map(publication -> toTarget(publication, blockName, block.type(), location))
                .orElseGet(() -> new Violation(ViolationKind.BLOCK_NOT_DB_PUBLICATION,
                        "block '%s' declares no publication".formatted(blockName), location));
    }

    private static BlockPublicationInspection toTarget(
            BlockMetadataInspector.PublicationMeta publication, String blockName, String blockType, BlockLocation location
    ) {
        // Each entry is tested for Computed first and Literal second. Anything that is neither
        // counts as missing, so a computed type gives PUBLICATION_TARGET_DYNAMIC and an absent
        // type gives BLOCK_NOT_DB_PUBLICATION.
        if (publication.type() instanceof MetaEntry.Computed) {
            return computed(blockName, ":type", location);
        }
        if (!(publication.type() instanceof MetaEntry.Literal(String typeName))) {
            return missingKey(blockName, ":type", location);
        }
        PublicationType type = PublicationType.fromName(typeName).orElse(null);
        if (type == null) {
            return new Violation(ViolationKind.BLOCK_NOT_DB_PUBLICATION,
                    "publication of block '%s' has unknown type '%s'".formatted(blockName, typeName), location);
        }
        // File types are rejected before the llm and view rule, so an llm block with a file type
        // gets the file message.
        if (type.isFile()) {
            return new Violation(ViolationKind.BLOCK_NOT_DB_PUBLICATION,
                    "block '%s' publishes a '%s' file, not a table or a view".formatted(blockName, type.getName()), location);
        }
        // An llm block with type "view" stops here, while one with type "table" goes on to the
        // name and schema checks.
        if ("llm".equals(blockType) && type == PublicationType.VIEW) {
            return new Violation(ViolationKind.BLOCK_NOT_DB_PUBLICATION,
                    "block '%s' declares a 'view' publication, an 'llm' block can only publish a 'table'".formatted(blockName), location);
        }
        return toDbTarget(publication, blockName, objectType(type), location);
    }

    private static BlockPublicationInspection toDbTarget(
            BlockMetadataInspector.PublicationMeta publication, String blockName, DbObjectType objectType, BlockLocation location
    ) {
        if (publication.name() instanceof MetaEntry.Computed) {
            return computed(blockName, ":name", location);
        }
        if (!(publication.name() instanceof MetaEntry.Literal(String name))) {
            return missingKey(blockName, ":name", location);
        }
        // The schema is optional: only a computed schema is refused, and an absent one becomes
        // null in the target.
        if (publication.schema() instanceof MetaEntry.Computed) {
            return computed(blockName, ":schema", location);
        }
        String schema = publication.schema() instanceof MetaEntry.Literal(String value) ? value : null;
        return new DbPublicationTarget(objectType, name, schema, location);
    }

    /**
     * The key arrives with its leading colon, for example ":name", and is quoted in the message as
     * given.
     */
    private static Violation computed(String blockName, String key, BlockLocation location) {
        return new Violation(ViolationKind.PUBLICATION_TARGET_DYNAMIC,
                "publication of block '%s' has a computed '%s': the published object cannot be known without running the block"
                        .formatted(blockName, key), location);
    }

    private static Violation missingKey(String blockName, String key, BlockLocation location) {
        return new Violation(ViolationKind.BLOCK_NOT_DB_PUBLICATION,
                "publication of block '%s' declares no '%s'".formatted(blockName, key), location);
    }

    private static DbObjectType objectType(PublicationType type) {
        // Every type that reaches this point is neither unknown nor a file type; VIEW maps to VIEW
        // and any other type maps to TABLE.
        return type == PublicationType.VIEW ? DbObjectType.VIEW : DbObjectType.TABLE;
    }
}
