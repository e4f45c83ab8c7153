/*
 * Holds the metadata of one parsed block: name, language, parameters, return type, doc, flags,
 * body, schema columns, cache setting, publication fields and source position. Five shorter
 * constructors each forward to the full one, filling fixed defaults for the arguments they leave
 * out. The full constructor turns a null schema-column list into an empty one, so readers such as
 * the resolver and hover code can call isEmpty without a null check. effectiveReturnType and isLlm
 * derive values from the stored fields, and srcPosition is the only field that can change after
 * construction.
 */
package com.cynerix.treesitter.lab.ontology;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class OntoCslBlock {

  public final String name;
  public final String language;
  public final List<String> parameters;
  public final String returnType;
  public final String doc;
  public final boolean isTest;
  public final boolean isPublication;
  public final boolean isFilePublication;
  public final boolean isMacro;
  /**
   * Three states: TRUE, FALSE or null. Only the second constructor and the full constructor can
   * leave it null; every other constructor passes Boolean.FALSE.
   */
  @Nullable public final Boolean selectableSqlBody;
  public final String body; // optional block body; may be null
  /**
   * Never null after construction, because the full constructor swaps null for an empty list.
   */
  public final List<OntoCslSchemaColumn> schemaColumns;
  public final String cacheResults;

  public final Map<String, String> publicationFields;

  /**
   * Not final, unlike every other field, so it can be reassigned after the block is built.
   */
  public int srcPosition;

  /**
   * Plain block: no language, not a macro, no body, no schema columns, no cache setting, and
   * selectableSqlBody set to FALSE rather than null.
   */
  public OntoCslBlock(String name, List<String> parameters, String returnType, String doc,
                      boolean isTest, boolean isPublication, boolean isFilePublication,
                      Map<String, String> publicationFields, int srcPosition) {
    this(name, null, parameters, returnType, doc, isTest, isPublication, isFilePublication,
        false, null, List.of(), null, publicationFields, Boolean.FALSE, srcPosition);
  }

  /**
   * Same defaults as the constructor above, except that the caller's selectableSqlBody, which may
   * be null, is kept.
   */
  public OntoCslBlock(String name, List<String> parameters, String returnType, String doc,
                      boolean isTest, boolean isPublication, boolean isFilePublication,
                      Map<String, String> publicationFields, @Nullable Boolean selectableSqlBody,
                      int srcPosition) {
    this(name, null, parameters, returnType, doc, isTest, isPublication, isFilePublication,
        false, null, List.of(), null, publicationFields, selectableSqlBody, srcPosition);
  }

  /**
   * Language, body, schema and cache setting are supplied, but isMacro is forced to false and
   * selectableSqlBody to FALSE.
   */
  public OntoCslBlock(String name, String language, List<String> parameters, String returnType,
                      String doc, boolean isTest, boolean isPublication, boolean isFilePublication,
                      String body, List<OntoCslSchemaColumn> schemaColumns, String cacheResults,
                      Map<String, String> publicationFields, int srcPosition) {
    this(name, language, parameters, returnType, doc, isTest, isPublication, isFilePublication,
        false, body, schemaColumns, cacheResults, publicationFields, Boolean.FALSE, srcPosition);
  }

  /**
   * Macro variant: it carries isMacro and a body, with no language, no schema columns and no cache
   * setting.
   */
  public OntoCslBlock(String name, List<String> parameters, String returnType, String doc,
                      boolean isTest, boolean isPublication, boolean isFilePublication,
                      boolean isMacro, String body, Map<String, String> publicationFields,
                      int srcPosition) {
    this(name, null, parameters, returnType, doc, isTest, isPublication, isFilePublication,
        isMacro, body, List.of(), null, publicationFields, Boolean.FALSE, srcPosition);
  }

  public OntoCslBlock(String name, String language, List<String> parameters, String returnType,
                      String doc, boolean isTest, boolean isPublication, boolean isFilePublication,
                      boolean isMacro, String body, List<OntoCslSchemaColumn> schemaColumns,
                      String cacheResults, Map<String, String> publicationFields, int srcPosition) {
    this(name, language, parameters, returnType, doc, isTest, isPublication, isFilePublication,
        isMacro, body, schemaColumns, cacheResults, publicationFields, Boolean.FALSE, srcPosition);
  }

  /**
   * Canonical constructor that every other constructor delegates to. Apart from the schema list,
   * fields are stored as passed, including nulls.
   */
  public OntoCslBlock(String name, String language, List<String> parameters, String returnType,
                      String doc, boolean isTest, boolean isPublication, boolean isFilePublication,
                      boolean isMacro, String body, List<OntoCslSchemaColumn> schemaColumns,
                      String cacheResults, Map<String, String> publicationFields,
                      @Nullable Boolean selectableSqlBody, int srcPosition) {
    this.name = name;
    this.language = language;
    this.parameters = parameters;
    this.returnType = returnType;
    this.doc = doc;
    this.isTest = isTest;
    this.isPublication = isPublication;
    this.isFilePublication = isFilePublication;
    this.isMacro = isMacro;
    this.selectableSqlBody = selectableSqlBody;
    this.body = body;
    // Null becomes List.of(), so schemaColumns.isEmpty() is safe for all callers.
    this.schemaColumns = schemaColumns == null ? List.of() : schemaColumns;
    this.cacheResults = cacheResults;
    this.publicationFields = publicationFields;
    this.srcPosition = srcPosition;
  }

  /**
   * An explicit return type always wins. Without one, an llm block reports "recordset" and any
   * other block reports null. For example, an llm block with returnType null gives "recordset",
   * while a sql block with returnType null gives null.
   */
  public String effectiveReturnType() {
    if (returnType != null) {
      return returnType;
    }
    return isLlm() ? "recordset" : null;
  }

  /**
   * The comparison is made on the literal, so a null language gives false. The match ignores case,
   * so "LLM" and "Llm" both count.
   */
  public boolean isLlm() {
    return "llm".equalsIgnoreCase(language);
  }
}
