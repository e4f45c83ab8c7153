/*
 * Turns the packages a PackageSystem reports into parsed and transformed Package ASTs. The
 * constructor binds itself to the Transformer so that import resolution can call back into
 * parsePackage. parseCurrentPackage reuses the import visitor's map of parsed packages when there
 * is one. parsePackage registers each package in the given map before parsing its scripts, so each
 * id is parsed once per map.
 */
package com.quabevel.script.core.lang;

import com.quabevel.script.api.LanguageEnvironment;
import com.quabevel.script.api.PackageSystem;
import com.quabevel.script.core.lang.ast.ImportNodeVisitor;
import com.quabevel.script.core.lang.ast.Package;
import com.quabevel.script.core.lang.ast.QuabevelScriptParser;
import com.quabevel.script.core.lang.ast.Script;
import com.quabevel.script.core.lang.transform.Transformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Parses the packages of a package system into ASTs. */
public class QuabevelScriptLanguage {
    private final LanguageEnvironment environment;
    private final Transformer transformer;

    public QuabevelScriptLanguage(LanguageEnvironment environment, Transformer transformer) {
        this.environment = environment;
        this.transformer = transformer;
        // Hands this instance to the transformer; ImportNodeVisitor needs a bound language to
        // parse imported packages, and its language field stays null until then.
        transformer.bind(this);
    }

    /** The package of the current resource. */
    public Package parseCurrentPackage() {
        // Sharing the visitor's map means packages already parsed through imports are reused;
        // without a visitor a fresh map is used and nothing is shared.
        Map<String, Package> parsed = transformer.getImportNodeVisitor()
                .map(ImportNodeVisitor::getParsedUserPackages).orElseGet(HashMap::new);
        // Only the first id is parsed, and List.getFirst throws NoSuchElementException when the
        // package system reports no packages.
        return parsePackage(environment.packageSystem.currentPackageIds().getFirst(), parsed);
    }

    /** Every package of the current resource; packages already in the map are not parsed again. */
    public List<Package> parseCurrentProject(Map<String, Package> parsedUserPackages) {
        List<Package> packages = new ArrayList<>();
        for (String packageId : environment.packageSystem.currentPackageIds()) {
            packages.add(parsePackage(packageId, parsedUserPackages));
        }
        return packages;
    }

    /**
     * The package is put in the map before its scripts are parsed, so an import cycle gets the same package
     * object instead of parsing forever.
     */
    public Package parsePackage(String packageId, Map<String, Package> parsed) {
        Package existing = parsed.get(packageId);
        if (existing != null) {
            return existing;
        }
        PackageSystem packageSystem = environment.packageSystem;
        // An unknown id gives an empty package path rather than an error.
        String packagePath = packageSystem.packageById(packageId).map(PackageSystem.Package::path).orElse("");
        // One scope per package; each script's scope below is parented to it, so unqualified
        // lookups fall through to package-level names.
        Scope packageScope = new Scope(null);
        List<Script> scripts = new ArrayList<>();
        Package pack = new Package(packageId, scripts, packageScope);
        // Registering before parsing ends cycles: if A imports B and B imports A, the nested
        // parsePackage(A) finds this object in the map and returns it with only the scripts parsed
        // so far.
        parsed.put(packageId, pack);
        for (PackageSystem.Source source : packageSystem.sources(packageId)) {
            SourceCode sourceCode = new SourceCode(source.scheme(), source.id(), source.path(), packageId, packagePath, source.text());
            Script script = new QuabevelScriptParser(sourceCode, new Scope(packageScope), environment).parseScript();
            // Scripts are added one by one after transform, so a package reached through an import
            // cycle may still have a partly filled list.
            scripts.add(transformer.transform(script));
        }
        return pack;
    }
}
