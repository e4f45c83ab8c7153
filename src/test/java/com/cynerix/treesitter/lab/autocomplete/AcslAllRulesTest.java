/*
 * Builds an in-memory CSL index and asks TsCompletePrompter for completions and hover text at
 * chosen offsets of a small source. One test imports a package from the personal space. The other
 * picks blocks from two versions of a hub project and checks that versions are ordered
 * numerically.
 */
package com.cynerix.treesitter.lab.autocomplete;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.lab.ontology.OntoAssetFile;
import com.cynerix.treesitter.lab.ontology.OntoCslIndex;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;
import com.cynerix.treesitter.lab.ontology.OntoDirectory;
import com.quabevel.amp.platformplugin.parsing.TsCompletePrompter;
import com.quabevel.pro.platform.commonapi.sql.parsing.PlatformDbObject;
import com.quabevel.pro.platform.commonapi.sql.parsing.PlatformDbObjectProvider;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Completion and hover of CSL packages and blocks, through the prompter the platforms hand out, over an index
 * that holds a package lib/utils in the personal space.
 */
class AcslAllRulesTest {

    /**
     * indexOf finds the cursor positions below by first occurrence, so "u.Ba", "Ba()" and
     * "lib/utils" must each appear only once in this text.
     */
    private static final String SRC = """
        #+import "lib/utils" as u
        #+src sql Orders()
        #+begin
        select * from {{ u.Ba() }}
        #+end
        """;

    /**
     * Every table and column list is empty, which keeps database object names out of the results.
     */
    private static final PlatformDbObjectProvider NO_TABLES = new PlatformDbObjectProvider() {
        @Override
        public List<PlatformDbObject> getTables() {
            return List.of();
        }

        @Override
        public List<PlatformDbObject> getColumns(String tableName) {
            return List.of();
        }
    };

    @Test
    void completesAndExplainsTheBlocksOfAnImportedPackage() {
        OntoCslIndex index = indexWithUtils();
        TsCompletePrompter prompter = new TsCompletePrompter(SqlDialect.POSTGRES);

        // After "u." only the public blocks of the package, called as a snippet.
        List<AcslCompletionItem> blocks = prompter.getCompletions("f1", SRC, SRC.indexOf("Ba()") + 1, NO_TABLES, index);
        assertEquals(List.of("Base($0) Base(since) CSL_BLOCK true"), blocks.stream()
            .map(i -> i.insertText() + " " + i.label() + " " + i.kind() + " " + i.snippet()).toList());

        // At the start of "u.Ba" the alias itself is offered, as a package.
        List<AcslCompletionItem> packages = prompter.getCompletions("f1", SRC, SRC.indexOf("u.Ba"), NO_TABLES, index);
        assertEquals(List.of("u CSL_PACKAGE"), packages.stream().map(i -> i.insertText() + " " + i.kind()).toList());

        // The hover names the package path and lists its blocks, again without the hidden one.
        String expected = "lib/utils\n\nAvailable blocks :\n* Base(since)";
        assertEquals(expected, prompter.getHover("f1", SRC, SRC.indexOf("u.Ba"), NO_TABLES, index));
        // Hovering the import path must give the same text as hovering the alias.
        assertEquals(expected, prompter.getHover("f1", SRC, SRC.indexOf("lib/utils"), NO_TABLES, index));
    }

    @Test
    void blocksComeFromTheNumericallyLatestVersionOfAHubProject() {
        OntoCslIndex index = new OntoCslIndex(true);
        // As strings "1.10" sorts before "1.9", but numerically 10 is above 9, so the expected
        // block is New from version 1.10.
        for (String version : List.of("1.9", "1.10")) {
            OntoDirectory dir = folder(index, index.getProjectHubRoot(), "acme-" + version);
            // Both directories declare the same project name, acme, and differ only in version.
            OntoCslUtils.understandProjectToml(dir, "[general]\nname = \"acme\"\nversion = \"" + version + "\"\n");
            index.putFile("f" + version, OntoCslUtils.understandFile("f" + version, "q.sql", SqlDialect.POSTGRES,
                "#+src sql " + (version.equals("1.10") ? "New" : "Old") + "(): recordset\n#+begin\nselect 1\n#+end\n"));
            dir.files.add("f" + version);
        }
        // 1.10 is newer than 1.9, both for the auto-import and for an imported package.
        String src = "#+src sql Q()\n#+begin\nselect * from {{ acme.Ne() }}\n#+end\n";
        // The first text gets the hub project without an import; the second imports it explicitly.
        for (String text : List.of(src, "#+import \"acme\"\n" + src)) {
            assertEquals(List.of("New()"), new TsCompletePrompter(SqlDialect.POSTGRES)
                .getCompletions("f1", text, text.indexOf("Ne()") + 1, NO_TABLES, index).stream().map(AcslCompletionItem::insertText).toList());
        }
    }

    /**
     * Lays out lib/utils in the personal space, holding base.sql under file id f2 with a
     * documented Base block and a hidden block.
     */
    private static OntoCslIndex indexWithUtils() {
        OntoCslIndex index = new OntoCslIndex(false);
        OntoDirectory lib = folder(index, index.getPersonalRoot(), "lib");
        OntoDirectory utils = folder(index, lib, "utils");
        OntoAssetFile file = OntoCslUtils.understandFile("f2", "base.sql", SqlDialect.POSTGRES, """
            #+meta {:doc "Base rows"}
            #+src sql Base(since): recordset
            #+begin
            select 1 as one
            #+end
            #+src sql hidden()
            #+begin
            select 2
            #+end
            """);
        index.putFile("f2", file);
        utils.files.add("f2");
        return index;
    }

    /**
     * Registers the directory in the index by id and adds it to its parent's folder list; the id
     * is the name plus "-id".
     */
    private static OntoDirectory folder(OntoCslIndex index, OntoDirectory parent, String name) {
        OntoDirectory dir = new OntoDirectory(name + "-id", name, parent);
        index.putDirectory(dir.id, dir);
        parent.folders.add(dir.id);
        return dir;
    }
}
