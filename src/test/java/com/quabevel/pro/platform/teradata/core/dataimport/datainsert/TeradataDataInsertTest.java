package com.quabevel.pro.platform.teradata.core.dataimport.datainsert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.pro.platform.api.dataimport.datainsert.DataInsertException;
import com.quabevel.pro.platform.api.model.Column;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.AdvancedQueryGeneratorOptions;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.DateTimeOptions;
import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformFieldRepresentation;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.teradata.core.dataimport.datainsert.sqlgenerator.TeradataDataInsertSqlGenerator;
import com.quabevel.pro.platform.teradata.core.datatype.TeradataPseudoDataTypes;
import com.quabevel.pro.platform.teradata.core.model.TeradataDatabase;
import com.quabevel.pro.platform.teradata.core.model.objectwithcolumns.TeradataColumn;
import com.quabevel.pro.platform.teradata.core.model.objectwithcolumns.TeradataTable;
import com.quabevel.pro.platform.teradata.core.model.objectwithcolumns.property.TeradataTableProperties;
import com.quabevel.pro.platform.teradata.infrastructure.inmemory.TeradataInMemoryMetadataReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TeradataDataInsertTest {

    private static PlatformFieldRepresentation field(String name, String type, boolean nullable) {
        var field = new PlatformFieldRepresentation();
        field.name = name;
        field.nullable = nullable;
        field.type = new PlatformFieldRepresentation.FieldType();
        field.type.name = type;
        return field;
    }

    private static final List<PlatformFieldRepresentation> CSV_SCHEMA = List.of(
            field("id", "INTEGER", false), field("Name", "VARCHAR", true), field("born", "DATE", true));

    @Test
    void importScriptForACsvWithAPrimaryIndex() {
        List<DbObjectName> primaryIndex = TeradataDataInsert.readPrimaryIndex(
                Map.of("primary_index_1", "ID", "primary_index_3", "name", "primary_index_2", " "), CSV_SCHEMA);
        assertEquals(List.of("ID", "name"), primaryIndex.stream().map(DbObjectName::getName).toList());

        DbObjectFqn tableFqn = TeradataTable.fqn(TeradataDatabase.fqn(new DbObjectName("sales")),
                new DbObjectName("people"));
        var reader = new TeradataInMemoryMetadataReader(TeradataTable.builder().withFqn(tableFqn)
                .withProperties(TeradataTableProperties.builder().primaryIndex(primaryIndex).build()).build());
        var varchar = new BaseDataType("VARCHAR", 200L, null);
        reader.add(new TeradataColumn(TeradataColumn.fqn(tableFqn, new DbObjectName("id")), null, 1,
                new BaseDataType("INTEGER"), false, null, null, null));
        reader.add(new TeradataColumn(TeradataColumn.fqn(tableFqn, new DbObjectName("Name")), null, 2, varchar, true,
                null, null, null));
        reader.add(new TeradataColumn(TeradataColumn.fqn(tableFqn, new DbObjectName("born")), null, 3,
                new BaseDataType("DATE"), true, null, null, null));
        var generator = new TeradataDataInsertSqlGenerator("UTF8");

        assertEquals("""
                CREATE MULTISET TABLE sales.people (
                    id INTEGER NOT NULL,
                    Name VARCHAR(200) CHARACTER SET UNICODE,
                    born DATE
                )
                PRIMARY INDEX (ID, name);""", generator.generateTableDdl(tableFqn, reader));

        List<Column> columns = reader.readComponentsByFqn(tableFqn,
                com.quabevel.pro.platform.commonapi.model.EntityCategory.TABLE_COLUMNS).stream()
                .map(Column.class::cast).toList();
        var statements = new ArrayList<String>();
        generator.getInsertIntoTableGenerator(tableFqn, columns,
                        new AdvancedQueryGeneratorOptions(new DateTimeOptions("DD.MM.YYYY", null)))
                .generate(List.of(List.of("1", "O'Brien", "01.02.1990"), List.of("2", "", "")).iterator(),
                        statements::add);
        // Teradata takes one row per INSERT
        assertEquals(List.of(
                "INSERT INTO sales.people (id, Name, born) VALUES\n"
                        + "(1, 'O''Brien', CAST('01.02.1990' AS DATE FORMAT 'DD.MM.YYYY'));",
                "INSERT INTO sales.people (id, Name, born) VALUES\n(2, '', NULL);"), statements);
        // an append copies from the auxiliary table by column name, whatever the target's column order
        assertEquals("INSERT INTO sales.people (id, Name, born)\nSELECT id, Name, born\nFROM sales.people_aux;",
                generator.generateInsertIntoSelectFrom(tableFqn, TeradataTable.fqn(TeradataDatabase.fqn(
                        new DbObjectName("sales")), new DbObjectName("people_aux")), columns, null));
    }

    @Test
    void primaryIndexColumnsMustBeInTheDataAndDistinct() {
        var missing = assertThrows(DataInsertException.class,
                () -> TeradataDataInsert.readPrimaryIndex(Map.of("primary_index_1", "email"), CSV_SCHEMA));
        assertTrue(missing.getMessage().contains("email"));
        var config = new HashMap<String, Object>(Map.of("primary_index_1", "id", "primary_index_2", "\"ID\""));
        assertThrows(DataInsertException.class, () -> TeradataDataInsert.readPrimaryIndex(config, CSV_SCHEMA));
        assertEquals(List.of(), TeradataDataInsert.readPrimaryIndex(null, CSV_SCHEMA));
    }

    @Test
    void volatileTableWithoutIndexAndPseudoTypes() {
        DbObjectFqn tableFqn = TeradataTable.tempFqn(new DbObjectName("staging"));
        var reader = new TeradataInMemoryMetadataReader(TeradataTable.builder().withFqn(tableFqn)
                .withProperties(TeradataTableProperties.builder().build()).build());
        var json = TeradataPseudoDataTypes.decompose("JSON STORAGE FORMAT BSON");
        reader.add(new TeradataColumn(TeradataColumn.fqn(tableFqn, new DbObjectName("doc")), null, 1,
                new BaseDataType(json.baseTypeName()), true, null, json.characterSet(), json.storageFormat()));
        assertEquals("""
                CREATE MULTISET VOLATILE TABLE staging (
                    doc JSON STORAGE FORMAT BSON
                )
                NO PRIMARY INDEX
                ON COMMIT PRESERVE ROWS;""", new TeradataDataInsertSqlGenerator("LATIN1").generateTableDdl(tableFqn,
                reader, true));
        assertEquals(new TeradataPseudoDataTypes.Decomposed("varchar", "LATIN", null),
                TeradataPseudoDataTypes.decompose("varchar character set latin"));
    }
}
